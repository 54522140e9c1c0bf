/*
 * Lists attendance for a class subject: row 0 is the tab bar, and each later row is an entry of
 * the subject's display list, shifted by one. When the subject's view type is 0, rows are timebox
 * headers followed by one presence row per student; otherwise they are student headers followed by
 * one presence row per timebox. Each presence row shows one option for each presence status.
 * Touching an option sets that status on the record, and on the all-students row it also copies
 * the status to every presence in the same timebox. refresh re-reads the display list and redraws
 * the list.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEClassDiaryPresenceStatus;
import com.zalrato.school.models.DEClassDiaryStudentPresence;
import com.zalrato.school.models.DEClassDiaryTimebox;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.views.DEClassDiaryDetailView;

import java.util.ArrayList;

public class DEClassDiaryPresenceAdapter extends DEClassDiaryTabsAdapter {

	DEClassDiaryClassSubject classSubject;
	/**
	 * Read only in the constructor and in refresh(); the row count and positions come from this
	 * list.
	 */
	ArrayList <?> displayList;
	
	/**
	 * Values 1 to 5 stay below the getViewTypeCount() of 6, as ListView requires view types in the
	 * range 0 to count - 1.
	 */
	private final static int VIEW_TABS = 1;
	private final static int VIEW_STUDENT_HEADER = 2;
	private final static int VIEW_TIMEBOX_HEADER = 3;
	private final static int VIEW_TIMEBOX_PRESENCE = 4;
	private final static int VIEW_STUDENT_PRESENCE = 5;
	
	public void refresh() {
		displayList = classSubject.getDisplayList();
		notifyDataSetChanged();
	}
	
	public DEClassDiaryPresenceAdapter(DEClassDiaryClassSubject classSubject) {
		super();
		this.classSubject = classSubject;
		displayList = classSubject.getDisplayList();
	}

	@Override
	public int getCount() {
		// Adds one for the tab row, so an empty display list still gives one row.
		return displayList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 3, for example, maps to displayList index 2.
		if (position == 0)
			return new Object();
		else
			return displayList.get(position-1);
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
		else if (classSubject.getViewType() == 0) {
			if (item instanceof DEClassDiaryStudentPresence)
				return VIEW_STUDENT_PRESENCE;
			else if (item instanceof DEClassDiaryTimebox)
				return VIEW_TIMEBOX_HEADER;
		} else {
			if (item instanceof DEClassDiaryStudentPresence)
				return VIEW_TIMEBOX_PRESENCE;
			else if (item instanceof DEStudent)
				return VIEW_STUDENT_HEADER;
		}
		// Any item that none of the checks above match gets the superclass's view type.
		return super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item  = getItem(position);
		int viewType = getItemViewType(position);
		LayoutInflater inflater =
		        (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			switch (viewType) {
			case VIEW_TABS:
				convertView = inflater.inflate(R.layout.row_class_diary_tabs, parent, false);
				break;
				
			case VIEW_STUDENT_HEADER:
				convertView = inflater.inflate(R.layout.row_class_diary_student_header, parent, false);
				break;
				
			case VIEW_TIMEBOX_HEADER:
				convertView = inflater.inflate(R.layout.row_class_diary_timebox_header, parent, false);
				break;
				
			case VIEW_TIMEBOX_PRESENCE:
				convertView = inflater.inflate(R.layout.row_class_diary_timebox_presence, parent, false);
				break;
				
			case VIEW_STUDENT_PRESENCE:
				convertView = inflater.inflate(R.layout.row_class_diary_student_presence, parent, false);
				break;
			}
		}
		
		switch (viewType) {
		case VIEW_TABS:
			prepareTabs(convertView, inflater);
			break;
			
		case VIEW_STUDENT_HEADER:
			fillStudentView(convertView, (DEStudent) item);
			break;
			
		case VIEW_TIMEBOX_HEADER:
			fillTimeBoxName(convertView, (DEClassDiaryTimebox) item);
			break;
			
		case VIEW_TIMEBOX_PRESENCE:
			DEClassDiaryStudentPresence timeboxPresence = (DEClassDiaryStudentPresence) item; 
			fillTimeBoxName(convertView, timeboxPresence.getTimeBox());
			fillPresenceOptions(convertView, inflater, timeboxPresence);
			// Both branches set the background, so a recycled row loses the all-students highlight
			// it may carry.
			if (timeboxPresence.getStudent().isAllStudents())
				convertView.setBackgroundResource(R.color.classdiary_listitem_background);
			else
				convertView.setBackgroundResource(0);
			break;
			
		case VIEW_STUDENT_PRESENCE:
			DEClassDiaryStudentPresence studentPresence = (DEClassDiaryStudentPresence) item; 
			fillStudentView(convertView, studentPresence.getStudent());
			fillPresenceOptions(convertView, inflater, studentPresence);
			break;
		}
		
        return convertView;
	}
	
	private void prepareTabs(View itemView, LayoutInflater inflater) {
		LinearLayout optionsLayout = (LinearLayout) itemView.findViewById(R.id.options_layout);
		clearViewChildren(optionsLayout);
		final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView) itemView.getContext();

	    // Presence tab		
		addTabOption(inflater, optionsLayout, R.string.tab_presence, R.drawable.ic_frequency, true, true,
				new View.OnClickListener() {

					// Left empty because this adapter is already the presence view.
					@Override
					public void onClick(View v) {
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
		addTabOption(inflater, optionsLayout, R.string.tab_evaluation, R.drawable.ic_evaluation, false, false,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainView.toEvaluationView();
					}
				});
	}

	/**
	 * Rebuilds the options on every bind: one view per status, with separators between them.
	 * statusDisplays collects this row's option backgrounds so a touch can move the highlight
	 * without rebinding.
	 */
	private void fillPresenceOptions(final View itemView, final LayoutInflater inflater, final DEClassDiaryStudentPresence studentPresence) {
		LinearLayout optionsLayout = (LinearLayout) itemView.findViewById(R.id.options_layout);
		clearViewChildren(optionsLayout);
		int i, count;
		count = classSubject.getPresenceStatuses().size();
		final ArrayList <LinearLayout> statusDisplays = new ArrayList<LinearLayout>();
		
		for (i = 0; i < count; i++) {
			final DEClassDiaryPresenceStatus status = classSubject.getPresenceStatuses().get(i);
			View rowPresenceOption = inflater.inflate(R.layout.row_class_diary_presence_option, optionsLayout, false);
			LinearLayout statusDisplay = (LinearLayout) rowPresenceOption.findViewById(R.id.status_display);

			// Only the status whose id matches the record's current status gets the selected
			// background.
			if (status.getId() == studentPresence.getIdPresenceStatus())
				statusDisplay.setBackgroundResource(R.drawable.classdiary_detail_selected);
			statusDisplays.add(statusDisplay);
			// The status id is stored as the tag so the touch handler can read it back as an
			// Integer.
			rowPresenceOption.setTag(status.getId());
			rowPresenceOption.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts on ACTION_DOWN only and returns false, so the touch event is not
					// consumed.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int cPresence = ((Integer) v.getTag()).intValue();
						studentPresence.setIdPresenceStatus(cPresence);
						
						// For the all-students row, the status is copied to every presence whose
						// timebox is the same object. For example, choosing a status on the
						// apply-to-all row of one period sets it for each student in that period.
						// refresh then rebinds all rows so they show the change.
						if (studentPresence.getStudent().isAllStudents()) {
							for (DEClassDiaryStudentPresence pres:classSubject.getStudentPresences()) {
								if (pres.getTimeBox() == studentPresence.getTimeBox())
									pres.setIdPresenceStatus(cPresence);
							}
							refresh();
						} else {
							// For a single student, only this row's highlights change: the touched
							// option is selected and all the others are cleared.
							LinearLayout cDisplay = (LinearLayout) v.findViewById(R.id.status_display);
							for (LinearLayout lDisplay:statusDisplays) {
								if (lDisplay == cDisplay)
									lDisplay.setBackgroundResource(R.drawable.classdiary_detail_selected);
								else
									lDisplay.setBackgroundResource(0);
							}
						}

					}
					return false;
				}
			});
			ImageView statusImage = (ImageView) rowPresenceOption.findViewById(R.id.status_image);
			statusImage.setImageResource(status.isPresence() ? R.drawable.ic_done : R.drawable.ic_not_done);
			DETextView statusText = (DETextView) rowPresenceOption.findViewById(R.id.status_text);
			statusText.setText(status.getName());
			optionsLayout.addView(rowPresenceOption);
			
			// A separator goes only between options, so three statuses give two separators.
			if (i < count-1) {
				View rowPresenceSeparator = inflater.inflate(R.layout.row_class_diary_presence_separator, optionsLayout, false);
				optionsLayout.addView(rowPresenceSeparator);
			}
		}
	}
	
	private void fillTimeBoxName(View itemView, DEClassDiaryTimebox timebox) {
		DETextView timeBoxName = (DETextView) itemView.findViewById(R.id.period_name);
		timeBoxName.setText(timebox.getName());
	}

	/**
	 * The all-students entry shows the apply-to-all text in place of a name. Both branches set the
	 * background, so a recycled view is always reset.
	 */
	private void fillStudentView(View itemView, DEStudent student) {
		DETextView studentName = (DETextView) itemView.findViewById(R.id.student_name);

		if (!student.isAllStudents()) {
			itemView.setBackgroundResource(R.color.classdiary_listitem_default);
			studentName.setText(student.getName());
		} else {
			itemView.setBackgroundResource(R.color.classdiary_listitem_background);
			studentName.setText(R.string.apply_to_all);
		}
	}
}
