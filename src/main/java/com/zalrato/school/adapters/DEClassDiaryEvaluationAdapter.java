/*
 * Builds the list for one class subject: a tab strip row first, then one row per active evaluation
 * item. buildDisplayList flattens the data into displayList, and each row's type comes from the
 * class of its item. Clicks on tabs, rows and remove buttons call methods on the
 * DEClassDiaryDetailView that must be the row's context. Later changes to the items show only
 * after buildDisplayList runs again, and it does not notify the list itself.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEEvaluationItem;
import com.zalrato.school.views.DEClassDiaryDetailView;

import java.util.ArrayList;

public class DEClassDiaryEvaluationAdapter extends DEClassDiaryTabsAdapter {
	
	private static final int VIEW_TABS = 0;
	private static final int VIEW_EVALUATION = 1;
	
	/**
	 * After a build, index 0 holds the header placeholder and every later index a
	 * DEEvaluationItem.
	 */
	private ArrayList<Object> displayList = new ArrayList<Object>();

	// Main data object
    DEClassDiaryClassSubject classSubject;
	
	public DEClassDiaryEvaluationAdapter(DEClassDiaryClassSubject classSubject) {
		this.classSubject = classSubject;
		buildDisplayList();
	}
	
	/*
	 * Builds the display list with the adapter items to display in the listview
	 */
	
	public void buildDisplayList() {
		// Cleared first so repeated builds do not duplicate rows.
		displayList.clear();
		// header
		displayList.add(new Object());
		// adds the active evaluation items
		for (DEEvaluationItem item : classSubject.getEvaluationItems()) {
			// Only items whose flag is exactly 1 are shown; items flagged 1, 0, 1 give three rows
			// including the header.
			if (item.getIsActive() == 1) {
				displayList.add(item);
			}
		}
	}
	
	@Override
	public int getCount() {
		return displayList.size();
	}

	@Override
	public Object getItem(int position) {
		return displayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The placeholder object is not a DEEvaluationItem, so position 0 gets the tabs layout.
		if (getItem(position) instanceof DEEvaluationItem) {
			return VIEW_EVALUATION;
		}
		else {
			return VIEW_TABS;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup imageview) {
		Object theObject = getItem(position);
		int rowType = getItemViewType(position);
		LayoutInflater rowInflater = (LayoutInflater)((imageview.getContext())).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (row == null) {
			switch (rowType) {
			case VIEW_TABS: {
				row = rowInflater.inflate(R.layout.row_class_diary_tabs, imageview,false);
				break;
			}
			case VIEW_EVALUATION: {
				row = rowInflater.inflate(R.layout.row_class_diary_evaluation_header, imageview, false);
				break;
			}
		    }
		}
		switch (rowType) {
		case VIEW_TABS: {
			prepareTabs(row, rowInflater);
			break;
		}
		case VIEW_EVALUATION: {
			prepareEvaluation(row, (DEEvaluationItem)theObject);
			break;
		}
		}
		return row;
	}
	
	private void prepareEvaluation(View row, final DEEvaluationItem evaluationItem) {
		DETextView txtEventName = (DETextView)row.findViewById(R.id.headerText);
		// Shown as "category: name", e.g. "Tests: Final exam".
		txtEventName.setText(String.format("%s: %s", evaluationItem.getEvaluationCategory().getName(),evaluationItem.getName()));
		final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView)row.getContext();
		// Remove button
		ImageView imgRemove = (ImageView)row.findViewById(R.id.remove_button);
		// Removal is left to the detail view, which gets the item to confirm.
		imgRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.confirmRemoveEvaluationItem(evaluationItem);
			}
		});
		// Click
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.toEvaluationItemView(evaluationItem);
			}
		});
	}

	private void prepareTabs(View row, LayoutInflater rowInflater) {
		LinearLayout optionsLayout = (LinearLayout)row.findViewById(R.id.options_layout);
		// Emptied before the four options are added so a recycled tab row does not pile up
		// duplicate tabs.
		clearViewChildren(optionsLayout);
		
		final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView)row.getContext();
        addTabOption(rowInflater,optionsLayout,R.string.tab_presence,R.drawable.ic_frequency,false,true,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.toPresenceView();	
			}
		});
        addTabOption(rowInflater,optionsLayout,R.string.tab_program,R.drawable.ic_contents,false,true,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.toProgramView();
			}
		});
        addTabOption(rowInflater,optionsLayout,R.string.tab_events,R.drawable.ic_event,false,true,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.toEventsView();
			}
		});
        // The evaluation tab takes the reverse flags and a listener that does nothing, so clicking
        // it stays on this screen.
        addTabOption(rowInflater,optionsLayout,R.string.tab_evaluation,R.drawable.ic_evaluation,true,false,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

}
