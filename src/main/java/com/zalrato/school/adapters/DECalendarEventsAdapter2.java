/*
 * Renders the school's calendar as one flat list mixing week, day, month, loading and no-result
 * rows, inflating a layout per object type and filling week, day and month rows. A week row's tap
 * asks whether to create an event and opens the event screen for that week, and a day row lists
 * its events, each opening for editing or viewing. An event whose conference status is "CREATING"
 * starts a poll that refetches it one second later, repeating until it is "READY" or four requests
 * have been made, then redraws the list on the UI thread. The school must be set before the list
 * asks for a count, since the list is read through it with no check.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DECalendarDay;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarMonth;
import com.zalrato.school.models.DECalendarWeek;
import com.zalrato.school.models.DELoadingBlock;
import com.zalrato.school.models.DENoSearchResult;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.views.DEAttachmentDownloadAndView;
import com.zalrato.school.views.DECalendarView2;
import com.zalrato.school.views.DEEventMaintain;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////

public class DECalendarEventsAdapter2 extends BaseAdapter
{
    /**
     * Source of every row; getCount and getItem read its calendar list on each call.
     */
    private DESchool school;

    ///////////////////////////////////////
    public DESchool getSchool()
    {
        return school;
    }

    public void setSchool(DESchool value)
    {
        this.school = value;
    }

    ///////////////////////////////////////
    @Override
    public int getCount()
    {
        return this.school.getCalendarList().size();
    }

    @Override
    public Object getItem(int index)
    {
        return this.school.getCalendarList().get(index);
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @Override
    public int getViewTypeCount()
    {
        // Lets the list keep a separate recycle pool per row kind, so a reused convertView always
        // has the layout matching the item's type.
        return 6;
    }

    @Override
    public int getItemViewType(int index)
    {
        int retVal = 0;

        Object obj = this.getItem(index);

        if (obj instanceof DECalendarWeek)
            retVal = 0;
        else if (obj instanceof DECalendarDay)
            retVal = 1;
        else if (obj instanceof DECalendarMonth)
            retVal = 2;
        else if (obj instanceof DELoadingBlock)
            retVal = 3;
        else if (obj instanceof DENoSearchResult)
            retVal = 4;
        else
            retVal = 55;

        return retVal;
    }

    ///////////////////////////////////////
    @Override
    public View getView(int i, View convertView, ViewGroup parent)
    {
        // locale...
        final Context context = parent.getContext();
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        final Locale loc = config.locale;

        // inflater...
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // current obj
        Object obj = this.getItem(i);

        // A layout is inflated only when no recycled view is given; the per-type pools make a
        // recycled view of the same kind. Loading and no-result rows need nothing more than their
        // layout.
        if (convertView == null)
        {
            if (obj instanceof DECalendarWeek)
            {
                convertView = inflater.inflate(R.layout.row_calendar_week, parent, false);
            }
            else if (obj instanceof DECalendarDay)
            {
                convertView = inflater.inflate(R.layout.row_calendar_day2, parent, false);
            }
            else if (obj instanceof DECalendarMonth)
            {
                convertView = inflater.inflate(R.layout.row_calendar_month, parent, false);
            }
            else if (obj instanceof DELoadingBlock)
            {
                convertView = inflater.inflate(R.layout.row_loading_posts, parent, false);
            }
            else if (obj instanceof DENoSearchResult)
            {
                convertView = inflater.inflate(R.layout.row_no_search_result, parent, false);
            }
            else
                convertView = null;
        }

        if (convertView != null)
        {
            if (obj instanceof DECalendarWeek)
            {
                final DECalendarWeek calendarWeek = (DECalendarWeek) obj;
                DETextView txtCalendarWeek = (DETextView) convertView.findViewById(R.id.calendar_week);
                txtCalendarWeek.setText(calendarWeek.getFormatedText(loc));
                convertView.setTag(calendarWeek);

                // Tapping a week row asks for confirmation, then opens the event screen in create
                // mode with the week's first date as the reference; the result code lets the
                // calendar screen react when it returns. The context must be an Activity.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        String messageQuestion = context.getResources().getString(R.string.msg_create_event_question);

                        DEWindowHelper.showDialogConfirm(context, messageQuestion, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(context, DEEventMaintain.class);
                                intent.putExtra("action", "newEvent");
                                intent.putExtra("referenceDate", calendarWeek.getFromDate().toString());

                                Activity activity = (Activity)context;
                                activity.startActivityForResult(intent, DECalendarView2.REQUEST_MAINTAIN_EVENT);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                    }
                });
            }
            else if (obj instanceof DECalendarDay)
            {
                DECalendarDay calendarDay = (DECalendarDay) obj;
                fillCalendarDay(context, loc, inflater, convertView, calendarDay);
            }
            else if (obj instanceof DECalendarMonth)
            {
                DECalendarMonth calendarMonth = (DECalendarMonth) obj;
                fillCalendarMonth(loc, calendarMonth, convertView);
            }
        }

        return convertView;
    }

    ///////////////////////////////////////
    private void fillCalendarMonth(Locale loc, DECalendarMonth obj, View convertView)
    {
        DETextView textCalendarMonth = (DETextView) convertView.findViewById(R.id.calendar_month);
        textCalendarMonth.setText(obj.getMonthName(loc));
        ImageView imageViewCalendarMonth = (ImageView) convertView.findViewById(R.id.calendar_month_image);
        imageViewCalendarMonth.setImageResource(obj.getMonthResourceId());
    }

    ///////////////////////////////////////
    private void clearViewChildren(ViewGroup g) {
        if (g != null) {
            int i = g.getChildCount() - 1;
            for (; i >= 0; i--)
                g.removeViewAt(i);
        }
    }

    ///////////////////////////////////////
    private void schedulePendingConferenceEvent(DECalendarEvent event, Activity activity, int attempt)
    {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                reloadPendingConferenceEvent(event, activity, attempt);
            }
        };
        timer.schedule(task, 1000);    //one second later...
    }

    ///////////////////////////////////////
    private void reloadPendingConferenceEvent(DECalendarEvent event, Activity activity, int attempt)
    {
        new DEServiceGenericSchool(activity) {
            @Override
            public void onResponseOk(JSONObject jResult) throws JSONException {

                try {
                    JSONObject jUpdatedEvent = jResult.getJSONObject("data").getJSONObject("event");
                    event.load2(jUpdatedEvent);

                    if (event.getGoogleCalendarStatus().equals("READY")){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        // N times...
                        if (attempt < 4)
                            schedulePendingConferenceEvent(event, activity, attempt + 1);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void fillServiceParameters() throws JSONException {
                this.serviceClassName = "calendarService";
                this.serviceMethodName = "getEvent";
                serviceParameters.put("idCalendarEvent",event.getIdEvent());
            }

            @Override
            protected String getServiceAddress(){

                return "https://school-services.example/services/calendar/calendarService.php";

            }

        }.doExecute();
    }

    ///////////////////////////////////////
    private void fillCalendarDay(final Context context, Locale loc, LayoutInflater inflater, View convertView, DECalendarDay obj)
    {
        DETextView textDayMonth = (DETextView) convertView.findViewById(R.id.day_month);
        DETextView textDayNumber = (DETextView) convertView.findViewById(R.id.day_number);
        DETextView textDayText = (DETextView) convertView.findViewById(R.id.day_text);

        textDayMonth.setText(obj.getShortMonth(loc));
        textDayNumber.setText(obj.getDayNum(loc));
        textDayText.setText(obj.getShortDay(loc));

        LinearLayout layoutEvents = (LinearLayout) convertView.findViewById(R.id.day_events);
        clearViewChildren(layoutEvents);

        for (DECalendarEvent event : obj.getEvents()) {
            View eventView = inflater.inflate(R.layout.row_calendar_event2, layoutEvents, false);
            eventView.setTag(event);

            // Opens the event screen by id, in edit mode when the event is editable and view mode
            // otherwise.
            eventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DECalendarEvent event = (DECalendarEvent) view.getTag();

                    Intent intent = new Intent(context, DEEventMaintain.class);
                    intent.putExtra("action", event.isEditable() ? "editEvent" : "viewEvent");
                    intent.putExtra("idEvent", event.getIdEvent());

                    Activity activity = (Activity)context;
                    activity.startActivityForResult(intent, DECalendarView2.REQUEST_MAINTAIN_EVENT);
                }
            });


            // The conference button appears only once the status is "READY" and a link exists, and
            // tapping it hands the link to any app that views that URI.
            RelativeLayout googleMeetButton = (RelativeLayout) eventView.findViewById(R.id.google_meet_button);
            googleMeetButton.setTag(event);
            googleMeetButton.setVisibility(
                    event.getGoogleCalendarStatus().equals("READY") && !event.getConferenceLink().isEmpty() ? View.VISIBLE : View.GONE
            );

            googleMeetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DECalendarEvent event = (DECalendarEvent) view.getTag();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getConferenceLink()));
                    Activity activity = (Activity)context;
                    activity.startActivity(intent);
                }
            });

            // Runs on every bind of this row, so each redraw while an event is still being created
            // starts another polling chain for it.
            if (event.getGoogleCalendarStatus().equals("CREATING"))
                this.schedulePendingConferenceEvent(event, (Activity)context, 1);

            // event type icon
            ImageView calendarImage = (ImageView) eventView.findViewById(R.id.event_type_icon);
            event.iconToView(calendarImage);

            // turma
            DETextView calendarName = (DETextView) eventView.findViewById(R.id.calendar_name);

            // Shows the first destination's name plus the count of the rest; three destinations
            // give the first name followed by "(+2)". With none, the layout's default text
            // remains.
            if(event.getDestinations().size()>0)
            {
                String namesStr = event.getDestinations().get(0).getName();
                if(event.getDestinations().size()>1)
                    namesStr = namesStr + "(+" + Integer.toString(event.getDestinations().size() - 1) + ")";

                calendarName.setText(namesStr);
            }

            // event name
            DETextView usernameTextView = (DETextView) eventView.findViewById(R.id.event_name);
            usernameTextView.setText(event.getName());

            // attachment
            final ImageView calendarAttachment = (ImageView) eventView.findViewById(R.id.calendar_attachment);
            final ProgressBar attachmentProgress = (ProgressBar) eventView.findViewById(R.id.attachment_progress);

            calendarAttachment.setVisibility(event.hasAttachment() ? View.VISIBLE : View.GONE);
            calendarAttachment.setTag(event);
            event.putInImageView(calendarAttachment);

            calendarAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DECalendarEvent event = (DECalendarEvent) view.getTag();
                    DEAttachmentDownloadAndView attachView = new DEAttachmentDownloadAndView(
                            (Activity)context, event.getMimeType(), event.getMediaURL(), event.getIdMedia(), "EventImage");

                    attachView.setListener(new DEAttachmentDownloadAndView.Listener() {
                        @Override
                        public void onStartDownload() {
                            calendarAttachment.setVisibility(View.GONE);
                            attachmentProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinishDownload() {
                            calendarAttachment.setVisibility(View.VISIBLE);
                            attachmentProgress.setVisibility(View.GONE);
                        }
                    });

                    attachView.doExecute();
                }
            });

            // event description
            DETextView txtEventDescription = (DETextView) eventView.findViewById(R.id.event_description);
            String description = event.getDescription();
            // Hidden when absent, empty or the literal text "null"; the location below uses the
            // same rule.
            if(description==null || description.isEmpty() || description.equals("null"))
                txtEventDescription.setVisibility(View.GONE);
            else
            {
                txtEventDescription.setVisibility(View.VISIBLE);
                txtEventDescription.setText(description);
            }

            DETextView txtEventLocation = (DETextView) eventView.findViewById(R.id.event_location);
            String location = event.getLocation();
            if(location==null || location.isEmpty() || location.equals("null"))
                txtEventLocation.setVisibility(View.GONE);
            else
            {
                txtEventLocation.setVisibility(View.VISIBLE);
                txtEventLocation.setText(location);
            }

            // hour-description
            DETextView eventHour = (DETextView)eventView.findViewById(R.id.event_hour);
            // All-day events hide the time; others show the localized "from" label, start time,
            // "till" label and finish time, joined by spaces.
            if(event.isAllDay())
            {
                eventHour.setVisibility(View.GONE);
            }
            else
            {
                eventHour.setVisibility(View.VISIBLE);
                String desc_start_time = context.getString(R.string.time_from);
                String desc_finish_time = context.getString(R.string.time_till);
                eventHour.setText(String.format("%s %s %s %s",
                        desc_start_time, event.getStartTime().toString(),
                        desc_finish_time, event.getFinishTime().toString()));
            }
            
            // add here
            layoutEvents.addView(eventView);
        }
    }
}

////////////////////////////////////////////////////////////////////////////////
