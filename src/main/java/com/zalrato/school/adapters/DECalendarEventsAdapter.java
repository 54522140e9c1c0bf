/*
 * Shows one day's events as 24 hour groups in an expandable list. Each event row sits inside the
 * group for the hour its start time falls in, and the group's children list the selected event's
 * confirmed and absent students side by side. Group position equals hour of day, so click handlers
 * expand or collapse a group by the event's start hour. Only one event is selected at a time, and
 * every group's child count is derived from it. The list view is captured on the first group
 * render, and until then the expand and collapse actions are skipped.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DECalendarEventRemover;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.views.DEEditEventDetails;
import com.zalrato.school.views.DEServiceFeedback;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Expandable adapter whose groups are the hours of a day and whose children are student attendance
 * rows for the one selected event.
 */
public class DECalendarEventsAdapter extends BaseExpandableListAdapter {
	/**
	 * Holds the 24 hour labels built in the constructor; index i is hour i, which the handlers
	 * rely on when using getHour() as a group position.
	 */
	private ArrayList<Object> objects = new ArrayList<Object>();
	/**
	 * Events of the displayed day; null until setEvents is called, in which case hour groups
	 * render empty.
	 */
	private ArrayList<DECalendarEvent> events = null;

	/**
	 * Set from the parent in getGroupView, so it stays null until the first group is drawn.
	 */
	private ExpandableListView mainView = null;

    /**
     * The event whose students are listed as children; null means every group reports zero
     * children.
     */
    private DECalendarEvent selectedEvent = null;
    /**
     * When true, the edit and remove actions show for events of any scope, not only "Class" ones.
     */
    private boolean editSchoolEvents = false;

    public DECalendarEventsAdapter()
	{
		this.buildHours();
	}

	/**
	 * Starts at 00:00 and steps one hour per pass, adding 24 labels 00:00 through 23:00. The label
	 * is added before stepping, so 00:00 is included and the final 24:00 step is built but not
	 * added.
	 */
	private void buildHours()
	{
		DETime time = new DETime("00:00");
		Calendar calendar = time.toCalendar();

		for(int i=0;i<24;i++)
		{
			objects.add(time);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			time = new DETime(calendar);
		}

	}

	/**
	 * Uses a half-open range from the hour up to one hour later. For hour 09:00, a start of 09:30
	 * matches and a start of 10:00 does not, so each event lands in exactly one hour group.
	 */
	private boolean eventInHour(DECalendarEvent event, DETime hour)
    {
        Calendar lower = hour.toCalendar();
        Calendar top = hour.toCalendar();
        top.add(Calendar.HOUR_OF_DAY, 1);

        Calendar eventTime = event.getStartTime().toCalendar();

        return  eventTime.compareTo(lower)>=0 &&
            eventTime.compareTo(top)<0;
    }

    /**
     * Builds either the inline editor (edit mode) or the read-only row with counts and actions;
     * the event is stored as each button's tag so the listeners act on the row's own event.
     */
    private View createEventView(DECalendarEvent event, ViewGroup parentView, LayoutInflater inflater)
    {
    	View eventView = inflater.inflate(R.layout.row_calendar_event, parentView, false);
    	DEEditEventDetails lay_edit = (DEEditEventDetails) eventView.findViewById(R.id.edit_layout);
    	LinearLayout lay_display = (LinearLayout) eventView.findViewById(R.id.display_layout);

    	if(event.isEditMode())
    	{
    		lay_edit.setVisibility(View.VISIBLE);
    		lay_display.setVisibility(View.GONE);
    		lay_edit.setEvent(event);
    	}
    	else
    	{
    		lay_edit.setVisibility(View.GONE);
    		lay_display.setVisibility(View.VISIBLE);

    		LinearLayout lay_event_actions = (LinearLayout) eventView.findViewById(R.id.event_actions);

    		// show the button for the event manager
    		if(!event.getScope().equals("Class") && !this.editSchoolEvents)
    			lay_event_actions.setVisibility(View.INVISIBLE);
    		else
    			lay_event_actions.setVisibility(View.VISIBLE);

    		TextView txt_name = (TextView) eventView.findViewById(R.id.event_name);
    		txt_name.setText(event.getName());

        	TextView txt_hours = (TextView) eventView.findViewById(R.id.event_hour);
        	txt_hours.setText(event.getStartTime().toString().concat(" - ").concat(event.getFinishTime().toString()));

        	TextView txt_confirmed = (TextView) eventView.findViewById(R.id.event_confirmed_count);
        	txt_confirmed.setText(Integer.toString(event.getConfirmed().size()));

        	TextView txt_absence = (TextView) eventView.findViewById(R.id.event_absent_count);
        	txt_absence.setText(Integer.toString(event.getAbsent().size()));

    		ImageButton btn_prs_edit = (ImageButton) eventView.findViewById(R.id.event_edit);
    		btn_prs_edit.setTag(event);
    		btn_prs_edit.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				DECalendarEvent event = (DECalendarEvent) v.getTag();
    				showEventDetails(event);
    			}
    		});

    		ImageButton btn_prs_remove = (ImageButton) eventView.findViewById(R.id.event_remove);
    		btn_prs_remove.setTag(event);
    		btn_prs_remove.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				DECalendarEvent event = (DECalendarEvent) v.getTag();
    				confirmEventRemove(event, v.getContext());
    			}
    		});

    		DEServiceFeedback serviceFeedback = (DEServiceFeedback)eventView.findViewById(R.id.service_feedback);
    		serviceFeedback.setStatus(event.getServiceStatus());

    		// toggle the student list of the selected event
    		lay_display.setTag(event);
    		lay_display.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Tapping an event toggles its hour group: collapsing ends the selection,
    				// while expanding first collapses every group and clears the selection, so
    				// only one event's students are shown at once.
    				selectedEvent = (DECalendarEvent)v.getTag();
    				int hour = selectedEvent.getStartTime().getHour();


    				if(mainView!=null)
    				{
    					if(!mainView.isGroupExpanded(hour))
    					{
    						clearSelectedEvent();
    						// Set again because clearSelectedEvent has just nulled it; without
    						// this the expanded group would have no children.
    						selectedEvent = (DECalendarEvent)v.getTag();
    						mainView.expandGroup(hour);
    					}
    					else
    					{
    						selectedEvent = null;
    						mainView.collapseGroup(hour);
    					}
    				}
    			}
    		});
    	}

    	return eventView;
    }

    /**
     * Walks all 24 groups because the expanded one is not tracked; safe to call before the list
     * view exists, in which case only the selection is cleared.
     */
    public void clearSelectedEvent()
    {
    	if(mainView!=null)
    	{
    		for(int i=0;i<objects.size();i++)
    		{
    			if(mainView.isGroupExpanded(i))
    				mainView.collapseGroup(i);
    		}
    	}

    	this.selectedEvent = null;
    }

    protected void confirmEventRemove(DECalendarEvent pEvent, Context pContext)
    {
    	// Final copies let the anonymous dialog listener capture the arguments.
    	final DECalendarEvent tmpEvent = pEvent;
    	final Context tmpContext = pContext;

    	DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int id) {
    			removeEvent(tmpEvent, tmpContext);
    		}
    	};

    	// Declining closes the dialog without changing anything.
    	DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int id) {

    		}
    	};

    	DEWindowHelper.showDialogConfirm(pContext, pContext.getString(R.string.msg_confirm_event_remove), yesClickListener, noClickListener);
    }

    /**
     * A positive id means the event is stored on the server, so a remover job is started with the
     * status set to executing for the row's feedback view. Otherwise the event exists only locally
     * and is dropped from its owner's events, keyed by start date text. The context must be an
     * Activity.
     */
    protected void removeEvent(DECalendarEvent pEvent, Context pContext)
    {
    	if(pEvent.getIdEvent()>0)
    	{
    		Activity activity = (Activity)pContext;
    		DECalendarEventRemover worker = new DECalendarEventRemover(activity);
    		pEvent.setServiceStatus(DEServiceStatus.EXCECUTING);
    		worker.setEvent(pEvent);
    		worker.doExecute();

    		int hour = pEvent.getStartTime().getHour();
    	    // Collapses the event's group so the student rows of a removed event stop showing.
    	    if(mainView.isGroupExpanded(hour))
            {
	    	    selectedEvent = null;
	    		mainView.collapseGroup(hour);
            }
    	}
    	else
    		pEvent.getOwner().removeEvent(pEvent.getStartDate().toString(), pEvent);

    	notifyDataSetChanged();
    }

    /**
     * Switches the event row to its inline editor and collapses its hour group, so no student rows
     * remain under a row being edited; the redraw rebuilds the row in edit mode.
     */
    private void showEventDetails(DECalendarEvent pEvent)
    {
    	pEvent.setEditMode(true);

        int hour = pEvent.getStartTime().getHour();
        if(mainView!=null && mainView.isGroupExpanded(hour))
        {
            selectedEvent = null;
            mainView.collapseGroup(hour);
        }

        notifyDataSetChanged();
    }

    /**
     * Recycled group views still hold the previous rows, so they are removed before adding the
     * matching events; each call scans the whole event list.
     */
    private void createHourEvents(DETime pHour, LinearLayout pHourEventsLayout, LayoutInflater pInflater)
    {
        // clear it
    	pHourEventsLayout.removeAllViews();

    	if(events==null)
    		return;

        // populate with events
        for(DECalendarEvent event : events)
        {
            if(eventInHour(event, pHour))
            {
                View eventView = createEventView(event, pHourEventsLayout, pInflater);
                pHourEventsLayout.addView(eventView);
            }
        }
    }

	public ArrayList<DECalendarEvent> getEvents() {
		return events;
	}

	/**
	 * Replaces the event list and the action flag together and redraws every hour group.
	 */
	public void setEvents(ArrayList<DECalendarEvent> p_events, boolean pEditSchoolEvents) {
		this.editSchoolEvents = pEditSchoolEvents;
		this.events = p_events;
		notifyDataSetChanged();
	}

    @Override
    public int getGroupCount() {
        return objects.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(selectedEvent!=null)
        {
            return (selectedEvent.getConfirmed().size()>selectedEvent.getAbsent().size()) ?
                    selectedEvent.getConfirmed().size() : selectedEvent.getAbsent().size();
        }
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return objects.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Keeps the parent list so click handlers can expand and collapse groups by hour.
        mainView = (ExpandableListView)parent;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null)
            convertView = inflater.inflate(R.layout.row_calendar_hour, parent, false);

        TextView txt_hour = (TextView)convertView.findViewById(R.id.calendar_hour);
        LinearLayout lay_hour_events = (LinearLayout)convertView.findViewById(R.id.calendar_hour_events);

        DETime hour = (DETime)getGroup(groupPosition);
        // fill the events of this hour and its label
        createHourEvents(hour, lay_hour_events, inflater);
        txt_hour.setText(hour.toString());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // create the list of items
        if(selectedEvent!=null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null)
                convertView = inflater.inflate(R.layout.row_calendar_student_confirmation, parent, false);

            LinearLayout lay_confirmed = (LinearLayout)convertView.findViewById(R.id.confirmed_layout);
            LinearLayout lay_absent = (LinearLayout)convertView.findViewById(R.id.absent_layout);

            // set the confirmed students
            if(childPosition<selectedEvent.getConfirmed().size())
            {
                lay_confirmed.setVisibility(View.VISIBLE);

                TextView txt_name = (TextView)lay_confirmed.findViewById(R.id.confirmed_student_name);
                DEStudent student = selectedEvent.getConfirmed().get(childPosition);
                txt_name.setText(student.getName());

                // profile photo
                ImageView img_student = (ImageView) lay_confirmed.findViewById(R.id.confirmed_student_image);
                student.putInImageView(img_student);
            }
            else
                lay_confirmed.setVisibility(View.GONE);

            // set the absent students
            if(childPosition<selectedEvent.getAbsent().size())
            {
                lay_absent.setVisibility(View.VISIBLE);
                TextView txt_name = (TextView)lay_absent.findViewById(R.id.absent_student_name);
                DEStudent student = selectedEvent.getAbsent().get(childPosition);
                txt_name.setText(student.getName());

                // profile photo
                ImageView img_student = (ImageView) lay_absent.findViewById(R.id.absent_student_image);
                student.putInImageView(img_student);
            }
            else
                lay_absent.setVisibility(View.GONE);

            return convertView;
        }
        else
            return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

	public boolean isEditSchoolEvents() {
		return editSchoolEvents;
	}

	/**
	 * Unlike setEvents this does not redraw, so the flag takes effect on the next render.
	 */
	public void setEditSchoolEvents(boolean editSchoolEvents) {
		this.editSchoolEvents = editSchoolEvents;
	}
}
