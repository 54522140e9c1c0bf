/*
 * Activity that loads a report card through a chain of three service callers and lets the user
 * save edits. onCreate starts the parameters loader, and onServiceFinish reacts to each successful
 * finish by caller type. Loaded parameters go to the adapter and start the report card loader, the
 * loaded card goes to the adapter, and a recorder finish confirms the save. The adapter holds the
 * shared state (parameters, report card, focused input), while exitOnSave decides whether a
 * finished save also leaves the screen.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEReportCardAdapter;
import com.zalrato.school.controlers.DEReportCardLoader;
import com.zalrato.school.controlers.DEReportCardParamsLoader;
import com.zalrato.school.controlers.DEReportCardRecorder;
import com.zalrato.school.models.DEReportCard;

/**
 * Activity that shows and edits a report card 
 */
public class DEReportCardView extends Activity implements DEServiceFragment.ServiceCallback{
	
	/**
	 * Shown when any service call starts and hidden when it is cancelled or finishes.
	 */
	ProgressBar progressBar;
	DEReportCardAdapter adapter = new DEReportCardAdapter();
	/**
	 * Set true only by the "save and exit" dialog choice and reset by a menu save, so the
	 * recorder's finish knows whether to close the activity.
	 */
	private boolean exitOnSave = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_report_card);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		ListView listView = (ListView) findViewById(R.id.report_card_list);
		listView.setAdapter(adapter);
		
		// Starts the load chain; the report card itself is requested only once the parameters
		// arrive in onServiceFinish.
		new DEReportCardParamsLoader(this).doExecute();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	try{
    		// Inflate the menu; this adds items to the action bar if it is present.
    		getMenuInflater().inflate(R.menu.menu_school_data, menu);
    	}catch(Exception e){
    		(new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e)).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
        // If inflating fails, the error is reported and shown, but the menu is still handed to
        // super.
        return super.onCreateOptionsMenu(menu);
    }
    
    public void saveReportCard() {
		// A menu save keeps the user on the screen and clears any earlier request to exit.
		exitOnSave = false;
		new DEReportCardRecorder(this, adapter.getParameters(), adapter.getReportCard()).doExecute();
    }
    
    public void checkChangesAndExit() {
    	DEReportCard reportCard = adapter.getReportCard();
		// With no loaded card or no pending changes, the activity exits at once without asking.
		if (reportCard == null || !reportCard.checkChanges()) {
    		onBackPressed();
    	} else {
    		DEWindowHelper.showDialog(
    			this,
    			getResources().getString(R.string.report_card_save_changes_title),
    			getResources().getString(R.string.report_card_save_changes),
    			getResources().getString(R.string.report_card_save_and_exit),
    			getResources().getString(R.string.report_card_exit_without_save),
    			android.R.drawable.ic_input_get,
                new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before starting the recorder, so the activity closes only after this
						// save finishes with an OK response.
						exitOnSave = true;
						new DEReportCardRecorder(DEReportCardView.this, adapter.getParameters(), adapter.getReportCard()).doExecute();
					}
				},
                new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				}
        	);
    	}
    }
    
    /**
     * This method dispatch all events that finish the cycle (save or cancel events).
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Exceptions from either action are reported and shown instead of propagating.
    	try{
	    	// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				checkChangesAndExit();
				break;
			case R.id.menu_confirm:
				saveReportCard();
				break;
			}
    	}catch(Exception e){
    		(new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e)).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
		
		// Returns true for every item, including ids not handled above.
		return true;
	}

    @Override
    public void onServiceStart(DEServiceCaller service) {
    	progressBar.setVisibility(View.VISIBLE);
    }

	@Override
	public void onServiceCancel(DEServiceCaller service) {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onServiceFinish(DEServiceCaller service) {
		progressBar.setVisibility(View.GONE);
		// A non-OK response only hides the progress bar; no caller-specific step runs.
		if (service.getServiceResponse().isResponseOk()){
			if (service instanceof DEReportCardParamsLoader){
				DEReportCardParamsLoader paramsService = (DEReportCardParamsLoader)service;
				adapter.setParameters(paramsService.getParameters());
				// The same parameters are stored in the adapter and passed to the card loader, so
				// a later save sends what the card was loaded with.
				new DEReportCardLoader(this, paramsService.getParameters()).doExecute();
			} else if (service instanceof DEReportCardLoader){
				DEReportCardLoader reportService = (DEReportCardLoader)service;
				adapter.setReportCard(reportService.getReportCard());
			} else if (service instanceof DEReportCardRecorder){
				Toast.makeText(this, R.string.msg_report_card_saved, Toast.LENGTH_SHORT).show();
				// Hides the keyboard and clears focus from the field being edited before the rows
				// are rebuilt.
				if (adapter.getCurrentInput() != null){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(adapter.getCurrentInput().getWindowToken(), 0);
					adapter.getCurrentInput().clearFocus();
				}
				// Invalidating makes the list rebuild its rows from the adapter's current data.
				adapter.notifyDataSetInvalidated();
				
				if (exitOnSave){
					onBackPressed();
				}
			}
		}
	}
}
