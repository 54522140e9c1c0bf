/*
 * Shows a two-row list for editing one evaluation item: row 0 is the tab bar and row 1 is a form
 * bound to the evaluationItem field. getView inflates a layout for each view type and then rebinds
 * it on every call, so each bind reads the current item and attaches new listeners that write
 * straight back into it. Choosing students in the dialog appends DEEvaluationItemStudent entries
 * to the item and calls notifyDataSetChanged, which rebinds the form and redraws the student
 * tokens. The save button adds the item to the class subject's evaluation items and switches the
 * host context to its evaluation view. Call newEvaluationItem or setEvaluationItem before the form
 * is shown, because the form binds whatever item the field holds at that moment.
 */
package com.zalrato.school.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEEvaluationCategory;
import com.zalrato.school.models.DEEvaluationItem;
import com.zalrato.school.models.DEEvaluationItemStudent;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.DETimeFrameItem;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.views.DEClassDiaryDetailView;
import com.zalrato.school.views.DEDateSelectButton;
import com.zalrato.school.views.DEStudentsSelectFilterView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class DEClassDiaryMaintainEvaluationAdapter extends DEClassDiaryTabsAdapter {

	/**
	 * Supplies the evaluation categories and time frames for the popups and receives the item when
	 * it is saved.
	 */
	DEClassDiaryClassSubject classSubject;
	
	/**
	 * The view types are 0 and 1, which stay inside the range 0 to getViewTypeCount() - 1 that
	 * ListView requires.
	 */
	private final static int VIEW_TABS = 0;
	private final static int VIEW_CREATE_ACTIVITY = 1;

	public DEClassDiaryMaintainEvaluationAdapter(DEClassDiaryClassSubject classSubject) {
		super();
		this.classSubject = classSubject;
	}
	
	/**
	 * The item the form edits. Listeners capture the instance that is current at bind time, so
	 * replacing it takes effect on the next getView.
	 */
	DEEvaluationItem evaluationItem = new DEEvaluationItem();
	/**
	 * Keeps the last watcher so the next bind can detach it first. Otherwise a recycled text field
	 * would pile up watchers, and each one would write into an older item.
	 */
	private TextWatcher nameWatcher;

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Always replaces the item, even when it returns false. It returns true only when the subject
	 * has at least one category and a time frame for today; the new item then gets the first
	 * category and today's time frame. For example, with no categories it returns false and leaves
	 * an item with no category and no time frame.
	 */
	public boolean newEvaluationItem() {
		evaluationItem = new DEEvaluationItem();
		
		if ((classSubject.getEvaluationCategories().size() > 0) &&
				(classSubject.getTimeFrameItemForToday() != null)) {
			evaluationItem.setTimeFrame(classSubject.getTimeFrameItemForToday());
			evaluationItem.setEvaluationCategory(classSubject.getEvaluationCategories().get(0));
			return true;
		}
		return false;
	}
	
	public void setEvaluationItem(DEEvaluationItem evaluationItem) {
		this.evaluationItem = evaluationItem;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data, so both branches return a placeholder and the row type comes from
		// the position alone.
		if (position == 0)
			return new Object();
		else
			return new Object();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		
		if (position == 0)
			return VIEW_TABS;
		else
			return VIEW_CREATE_ACTIVITY;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item  = getItem(position);
		int viewType = getItemViewType(position);
		LayoutInflater inflater =
		        (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates only when ListView has no recycled view. ListView recycles by view type, so a
		// reused view already has the right layout.
		if (convertView == null) {
			switch (viewType) {
			case VIEW_TABS:
				convertView = inflater.inflate(R.layout.row_class_diary_tabs, parent, false);
				break;
				
			case VIEW_CREATE_ACTIVITY:
				convertView = inflater.inflate(R.layout.row_class_diary_create_activity, parent, false);
				break;
				
			}
		}
		
		// Binding also runs for recycled views, so values and listeners are reset to the current
		// item each time.
		switch (viewType) {
		case VIEW_TABS:
			prepareTabs(convertView, inflater);
			break;
			
		case VIEW_CREATE_ACTIVITY:
			prepareEditEvaluationItem(convertView, evaluationItem);
			break;
		}
		
        return convertView;
	}
	
	/**
	 * Lists the class's students in a dialog. Cancel changes nothing, the neutral button adds
	 * every listed student and OK adds only the checked ones. Each student becomes a
	 * DEEvaluationItemStudent linked back to the item. Entries are appended without checking
	 * whether a student is already in the list.
	 */
	private void showDestinationsFilter(final Context context, final DEEvaluationItem evaluationItem) {
		// Create context and views
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final DEStudentsSelectFilterView view = (DEStudentsSelectFilterView) inflater.inflate(R.layout.view_filter_class_diary_event_students, null);
        view.setIdClass(classSubject.getIdClass());
        
	    // Build alert
        builder.setTitle(context.getResources().getString(R.string.select_calendar_destination));
        builder.setView(view);
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Cancel
	        }
	    });
	    builder.setNeutralButton(R.string.select_all_students, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Select All
			    ArrayList<iDEFilterItem> items = view.getItems();
			    int i;
			    DEStudent student;
				DEEvaluationItemStudent evaluationItemStudent;
			    
			    for (i = 0; i < items.size(); i++) {
			    	// The filter view's items must be DEStudent objects; any other iDEFilterItem
			    	// type would throw ClassCastException here.
			    	student = (DEStudent) items.get(i);
			    	evaluationItemStudent = new DEEvaluationItemStudent();
			    	evaluationItemStudent.setStudent(student);
			    	evaluationItemStudent.setEvaluationItem(evaluationItem);
			    	evaluationItem.getStudents().add(evaluationItemStudent);
			    }
			    // Rebinding through getView runs fillDestinationTokens, so the new students appear
			    // as tokens.
			    notifyDataSetChanged();
	        }
	    });
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
			    ArrayList<iDEFilterItem> items = view.getSelectedItems();
			    int i;
			    DEStudent student;
			    DEEvaluationItemStudent evaluationItemStudent;
			    
			    for (i = 0; i < items.size(); i++) {
			    	student = (DEStudent) items.get(i);
			    	evaluationItemStudent = new DEEvaluationItemStudent();
			    	evaluationItemStudent.setStudent(student);
			    	evaluationItemStudent.setEvaluationItem(evaluationItem);
			    	evaluationItem.getStudents().add(evaluationItemStudent);
			    }
			    notifyDataSetChanged();
            }
        });
        // Create the alert
        Dialog dialog = builder.create();
        dialog.show();
	}
	/**
	 * Each listener writes its value into the captured item as soon as it changes. Nothing is
	 * copied back when saving; the save button only adds the item to the subject.
	 */
	private void prepareEditEvaluationItem(final View itemView, final DEEvaluationItem evaluationItem) {
		DEButton addStudent = (DEButton) itemView.findViewById(R.id.add_student);
		
		// Only the add button is checked for null. The views found below are used without a check,
		// so the layout must contain them.
		if (addStudent != null) {
			addStudent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDestinationsFilter(itemView.getContext(), evaluationItem);
				}
			});
		}
		
		DEEditText name = (DEEditText) itemView.findViewById(R.id.activity_name);
		// On the first bind nameWatcher is still null. After that, the previous watcher is removed
		// before the new one is added.
		name.removeTextChangedListener(nameWatcher);
		name.addTextChangedListener(nameWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Updates the name on every keystroke.
				evaluationItem.setName(s.toString());
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		DEDateSelectButton dueDate = (DEDateSelectButton) itemView.findViewById(R.id.dueDate);
		dueDate.setDate(evaluationItem.getDueDate());
		dueDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener() {
			
			@Override
			public void onDateSelect(DEDate date) {
				evaluationItem.setDueDate(date);
			}
		});
		
		DEPopupSelect evaluationCategories = (DEPopupSelect) itemView.findViewById(R.id.evaluationCategorySelect);
		evaluationCategories.setItems(classSubject.getEvaluationCategories());
		// Preselects a category only when the item has one; otherwise the popup keeps its default
		// selection.
		if (evaluationItem.getEvaluationCategory() != null)
			evaluationCategories.setSelectedItem(evaluationItem.getEvaluationCategory());
		evaluationCategories.setListener(new DEPopupSelect.SelectItemListener() {
			
			@Override
			public void OnSelectItem(int index) {
				// The index refers to the list passed to setItems above. The two stay aligned only
				// while the subject's category list is unchanged between bind and selection.
				evaluationItem.setEvaluationCategory(classSubject.getEvaluationCategories().get(index));
			}
		});
		
		DEPopupSelect timeFrameItems = (DEPopupSelect) itemView.findViewById(R.id.periodSelect);
		timeFrameItems.setItems(classSubject.getTimeFrameItems());
		timeFrameItems.setSelectedItem(evaluationItem.getTimeFrameItem());
		timeFrameItems.setListener(new DEPopupSelect.SelectItemListener() {
			
			@Override
			public void OnSelectItem(int index) {
				// The same index alignment applies to the time frame list.
				evaluationItem.setTimeFrame(classSubject.getTimeFrameItems().get(index));
			}
		});
		
		
		FlowLayout destinationTokens = (FlowLayout) itemView.findViewById(R.id.destination_tokens);
		// Stores the tokens adapter as the FlowLayout's tag so that fillDestinationTokens can get
		// it back. It reads the item's student list live, so its count always matches that list.
		destinationTokens.setTag(new DETokensAdapter() {
			
			@Override
			public int getCount() {
				return evaluationItem.getStudents().size();
			}

			@Override
			public Object getItem(int position) {
				return evaluationItem.getStudents().get(position);
			}

			@Override
			public String getTokenName(int position) {
				return evaluationItem.getStudents().get(position).getName();
			}
			
			@Override
			public void onRemoveToken(int tokenIndex) {
				// Removes by index and then rebuilds the tokens, so the positions of the remaining
				// tokens move up by one.
				evaluationItem.getStudents().remove(tokenIndex);
				fillDestinationTokens(itemView, evaluationItem);
			}
		});
		// Must run after the tag is set above, because fillDestinationTokens reads it.
		fillDestinationTokens(itemView, evaluationItem);
		
		DEButton saveActivity = (DEButton) itemView.findViewById(R.id.saveActivity);
		saveActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's context must be the DEClassDiaryDetailView host; any other context
				// throws ClassCastException.
				DEClassDiaryDetailView mainView = (DEClassDiaryDetailView) v.getContext();
				
				// Adds this same instance, so later edits to evaluationItem are also visible in
				// the subject's list.
				classSubject.getEvaluationItems().add(evaluationItem);
				mainView.toEvaluationView();
			}
		});
	}
	

	/**
	 * Rebuilds every token: it clears the FlowLayout, then adds one view per student with that
	 * student's avatar made visible. Index j is valid for both the adapter and the student list
	 * because the adapter reads that same list.
	 */
	private void fillDestinationTokens(View itemView, DEEvaluationItem evaluationItem) {
		FlowLayout destinationTokens = (FlowLayout) itemView.findViewById(R.id.destination_tokens);
		DETokensAdapter tokensAdapter = (DETokensAdapter) destinationTokens.getTag();
		destinationTokens.removeAllViews();

		for (int j = 0; j < tokensAdapter.getCount(); j++) {
			View tokenView = tokensAdapter.getView(j, null, destinationTokens);
			ImageView tokenAvatar;
			tokenAvatar = (ImageView) tokenView.findViewById(R.id.token_avatar);
			tokenAvatar.setVisibility(View.VISIBLE);
			DEStudent student = evaluationItem.getStudents().get(j).getStudent();
			student.putInImageView(tokenAvatar);
			destinationTokens.addView(tokenView);
		}
	}
	
	/**
	 * Clears the options layout first so that a recycled tab row does not gain duplicate tabs. The
	 * evaluation tab is the one passed different flags; every tab sends the host to its view.
	 */
	private void prepareTabs(View itemView, LayoutInflater inflater) {
		LinearLayout optionsLayout = (LinearLayout) itemView.findViewById(R.id.options_layout);
		clearViewChildren(optionsLayout);
		final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView) itemView.getContext();

	    // Presence tab		
		addTabOption(inflater, optionsLayout, R.string.tab_presence, R.drawable.ic_frequency, false, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainView.toPresenceView();
					}
				});
		
	    // Program tab		
		addTabOption(inflater, optionsLayout, R.string.tab_program, R.drawable.ic_contents, false, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainView.toProgramView();
					}
				});
		
	    // Events tab		
		addTabOption(inflater, optionsLayout, R.string.tab_events, R.drawable.ic_event, false, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainView.toEventsView();
					}
				});
		
	    // Evaluation tab		
		addTabOption(inflater, optionsLayout, R.string.tab_evaluation, R.drawable.ic_evaluation, true, false,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainView.toEvaluationView();
					}
				});
	}
}
