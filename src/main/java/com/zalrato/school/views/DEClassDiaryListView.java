/*
 * Lists the teacher's class and subject pairs in a grid backed by a DEClassDiaryMain model shared
 * with the grid's adapter. A DEClassDiaryListLoader fills the model, and onServiceFinish notifies
 * the adapter to redraw. Tapping a cell starts DEClassDiaryDetailView with that pair's ids, names
 * and date as intent extras. The search bar writes a filter into the model and redraws the grid.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEClassDiaryListAdapter;
import com.zalrato.school.controlers.DEClassDiaryListLoader;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEClassDiaryMain;

public class DEClassDiaryListView extends Activity implements DEServiceFragment.ServiceCallback {
	
    DESearchButton searchButton;	
	/**
	 * Declared before the adapter because field initializers run in textual order; the adapter
	 * reads this same instance on every redraw.
	 */
	private DEClassDiaryMain classDiary = new DEClassDiaryMain();
	private DEClassDiaryListAdapter adapter = new DEClassDiaryListAdapter(classDiary);

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		DEFileManager.setContext(this);
		setContentView(R.layout.view_class_diary_list);

		// Prepara o Adapter e Layout do GridView
		GridView theClassDiaryListView = (GridView) findViewById(R.id.gridViewClassDiary);		
		theClassDiaryListView.setAdapter(adapter);
		theClassDiaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The grid position is used as a direct index into the model's class-subject list.
				DEClassDiaryClassSubject classSubject = classDiary.getClassSubjects().get(position);
				// Levanta uma nova tela
				Intent intent = new Intent(DEClassDiaryListView.this, DEClassDiaryDetailView.class);
				intent.putExtra("idClass", classSubject.getIdClass());
				intent.putExtra("idSubject", classSubject.getIdSubject());
				// The date travels as its toString form, and the detail screen parses it back with
				// the DEDate(String) constructor.
				intent.putExtra("currentDate", classSubject.getDate().toString());
				intent.putExtra("className", classSubject.getClassName());				
				intent.putExtra("subjectName", classSubject.getSubjectName());								
				startActivity(intent);						
			}
		});	
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }				

		// Carrega os dados da operação através do Loader
		DEClassDiaryListLoader loader = new DEClassDiaryListLoader(this, classDiary);
		// The loader starts after the adapter is attached, so its onServiceFinish can notify an
		// adapter that is already in place.
		loader.doExecute();	
        searchButton = (DESearchButton) findViewById(R.id.search_button);
        searchButton.setSearchListener(new DESearchButton.SearchListener() {
			@Override
			public void onSearch(String text) {
				// The filter lives on the model, so notifying the adapter is enough to redraw the
				// grid; cancelling resets it to an empty string.
				classDiary.setSearchFilter(text);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onCancelSearch() {
				classDiary.setSearchFilter("");
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDeactivateSearch() {
			}

			@Override
			public void onActivateSearch() {
			}		
        });
	}
	
	@Override
	public void onServiceStart(DEServiceCaller p_caller) {
		
	}

	@Override
	public void onServiceCancel(DEServiceCaller p_caller) {
		// The progress bar is hidden on both cancel and finish, so it disappears whether the load
		// succeeds or not.
		findViewById(R.id.loading_progress).setVisibility(View.GONE);
	}

	@Override
	public void onServiceFinish(DEServiceCaller p_caller) {
		findViewById(R.id.loading_progress).setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}	
	
	/**
	 * Shows and activates a hidden search bar; otherwise cancels the search and hides the bar.
	 */
	private void toggleSearchBar() {
		if (searchButton.getVisibility() == View.GONE) {
			searchButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
			searchButton.activateSearch();
		} else {
			searchButton.cancelSearch();
			searchButton.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			onBackPressed();
			break; 				
		case R.id.menu_search: 
			toggleSearchBar();
			break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}	
	
	public boolean onCreateOptionsMenu(Menu p_menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_classdiary_list, p_menu);
		} catch (Exception e) {
			DEBug bug = new DEBug(
					this.getClass().getSimpleName(),
					"onCreateOptionsMenu", e);
			bug.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(
					this, e);
		}
	    return super.onCreateOptionsMenu(p_menu);
	}	
	
}
