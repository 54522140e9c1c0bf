/*
 * List component for editing a calendar event's reminders, one row per reminder with a
 * DEPopupSelect of reminder times. Picking an entry sets the reminder's minutes through the
 * index-to-minutes mapping in DECalendarReminder. New reminders from the add button start with the
 * new flag set, which makes refreshView open the picker once and then clear the flag. isEnabled
 * decides whether the picker can be clicked and which background it uses.
 */
package com.zalrato.school.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.school.R;
import com.zalrato.school.models.DECalendarReminder;

public class DECalendarReminderPick extends DEObjectListComponent<DECalendarReminder> {

	public DECalendarReminderPick(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DECalendarReminderPick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DECalendarReminderPick(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setAddButtonText(R.string.add_reminder);
	}
	
	@Override
	protected DECalendarReminder getNewInstance() {
		DECalendarReminder reminder = new DECalendarReminder();
        reminder.setDefault(false);
        reminder.setNew(true);
        return reminder;
	}

	@Override
	protected View getView(final DECalendarReminder reminder, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View reminderRow = inflater.inflate(R.layout.row_reminder, parent);
			refreshView(reminder, reminderRow);
			return reminderRow;
		}
		return null;
	}
	
	@Override
	protected void refreshView(final DECalendarReminder reminder, View view) {
		DEPopupSelect popSelect = (DEPopupSelect) view.findViewById(R.id.reminder_popper);

		//redefine the behavior according to the enabled flag.
		popSelect.setClickable(isEnabled);
		popSelect.setBackgroundResource(isEnabled ? R.drawable.calendar_edit_shape : R.drawable.calendar_view_shape);

		// The options are rebuilt and the current minutes text is set again on each refresh, so
		// the row shows the reminder's current value.
		popSelect.setItems(DECalendarReminder.getRemindersTextList(view.getContext()));
		popSelect.setText(reminder.getMinutesTextId());

		popSelect.setListener(new DEPopupSelect.SelectItemListener() {
			@Override
			public void OnSelectItem(int itemIndex) {
				reminder.setMinutes(DECalendarReminder.getMinutesByIndex(itemIndex));
			}
		});

		//open the picker right away for a newly added reminder.
		if (reminder.isNew()) {
			// The flag is cleared before showing the popup, so later refreshes of the same row do
			// not open it again.
			reminder.setNew(false);
			popSelect.showPopup();
		}
	}
}
