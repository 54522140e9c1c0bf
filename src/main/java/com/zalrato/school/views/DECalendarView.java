/*
 * Shows a month grid and a day's event list, grouped by hour, for a school or for one of its
 * classes, and lets the user add events. DECalendarLoader fetches the school, and onServiceFinish
 * stores it in school and reselects the calendar that was chosen. setSelectedCalendar hands that
 * calendar's event list to calendarAdapter, and onCurrentDateChanged turns the chosen day's events
 * into the rows of eventsAdapter. Date changes from the adapter, the date picker and push
 * notifications call doCallLoader again. A rotation saves the school as JSON together with the
 * selected class id and both dates, and onCreate rebuilds from them without a service call.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DECalendarAdapter;
import com.zalrato.school.adapters.DECalendarEventsAdapter;
import com.zalrato.school.controlers.DECalendarEventRecorder;
import com.zalrato.school.controlers.DECalendarEventRemover;
import com.zalrato.school.controlers.DECalendarLoader;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarEventList;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class DECalendarView extends Activity implements DEServiceFragment.ServiceCallback,
        DECalendarAdapter.DEDateChangeListener, DEPushCallback {
    /**
     * Pattern for the month header, read by android.text.format.DateFormat: the full month name
     * followed by a four-digit year.
     */
    private static final String dateTemplate = "MMMM yyyy";
    private TextView currentMonth = null;
    private TextView currentDay = null;
    private ExpandableListView eventsListView = null;
    private ProgressDialog progressDialog;
    private Button calendarSelectButton = null;
    private DECalendarAdapter calendarAdapter = null;
    private DECalendarEventsAdapter eventsAdapter = null;
    private DESchool school = null;
    private DECalendarLoader calendarLoader = null;
    /**
     * Holds either the DESchool or a DEClass, or null before the first selection; refreshCalendar,
     * reselectCalendar and onSaveInstanceState all read it.
     */
    Object selectedCalendar = null;
    /**
     * In portrait the home button opens and closes this pane, and tapping a day closes it; in
     * landscape neither happens.
     */
    private SlidingPaneLayout pannel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DELogger.infoBegin(getClass().getName(), "onCreate");
        DEFileManager.setContext(DECalendarView.this);
        setContentView(R.layout.view_calendar);
        // The controls must exist before anything below, because both the restore path and
        // doCallLoader read calendarAdapter.
        try {
            doInitControls();
            this.calendarLoader = new DECalendarLoader(this);
            // Restored state is rebuilt from the saved JSON and does not call the loader. A fresh
            // start, or a saved state without a calendar, loads from the service.
            if (savedInstanceState != null) {
                String jsonCalendar = savedInstanceState.getString("jsonCalendar");
                if (jsonCalendar != null) {
                    school = new DESchool();
                    JSONObject calendar = new JSONObject(jsonCalendar);
                    school.loadCalendar(calendar);

                    String displayDate = savedInstanceState.getString("displayDate");
                    String currentDate = savedInstanceState.getString("currentDate");

                    calendarAdapter.setDisplayDate(new DEDate(displayDate));
                    calendarAdapter.setCurrentDate(new DEDate(currentDate));
                    // The saved id is -1 when nothing was selected, 0 for the school and positive
                    // for a class, so -1 restores the data but selects nothing.
                    int classID = savedInstanceState.getInt("classID");
                    if (classID == 0) {
                        setSelectedCalendar(school);
                    }
                    else if(classID > 0) {
                        setSelectedCalendar(school.getClassById(classID));
                    }
                }
                else {
                    doCallLoader();
                }
            }
            else {
                doCallLoader();
            }
        }
        catch (Exception ex) {
            // Any failure here, including a saved JSON string that does not parse, is only
            // reported, so the screen may be left empty.
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
        }
    }

    // Loads from the first day four months before the displayed month to the last day of the following month.
    private void doCallLoader() {
        // Example: with June displayed, the start is moved back to February and set to February 1.
        // Moving forward five months from there gives July, and the end becomes July 31.
        Calendar dateFrom = calendarAdapter.getDisplayDate().toCalendar();
        dateFrom.add(Calendar.MONTH, -4);
        // The day is set to 1 before the end date is worked out, so month lengths cannot shift the
        // range; May 31 minus four months gives January 31, which becomes January 1.
        dateFrom.set(Calendar.DAY_OF_MONTH, 1);
        DEDate dateFrom_ = new DEDate(dateFrom);

        // dateTo is the same Calendar object as dateFrom, so the end date is counted on from the
        // start date, which is already stored in dateFrom_.
        Calendar dateTo = dateFrom;
        dateTo.add(Calendar.MONTH, +5);
        dateTo.set(Calendar.DAY_OF_MONTH, dateTo.getActualMaximum(Calendar.DAY_OF_MONTH));
        DEDate dateTo_ = new DEDate(dateTo);

        calendarLoader.setParameters(dateFrom_, dateTo_);
        calendarLoader.doExecute();
    }

    /**
     * The orientation decides whether the sliding pane is managed by this screen or left as it is.
     */
    private boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void doInitControls() {
        Typeface fontCalendar = Typeface.createFromAsset(DECalendarView.this.getAssets(), "GothamRnd-Book.otf");

        ActionBar action = getActionBar();
        action.setDisplayHomeAsUpEnabled(true);

        // In portrait the up arrow is replaced by a logo, and the home button then toggles the
        // pane (see onOptionsItemSelected).
        if(!isLandscape()) {
            action.setLogo(R.drawable.ic_action_pane_toolbar);
            action.setDisplayUseLogoEnabled(true);
            action.setDisplayHomeAsUpEnabled(false);
        }

        pannel = (SlidingPaneLayout)findViewById(R.id.calendar_sliding_panel);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        GridView gridViewCalendar = (GridView) findViewById(R.id.gridViewCalendar);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        currentMonth.setTypeface(fontCalendar);

        currentDay = (TextView) findViewById(R.id.calendar_day_text);
        currentDay.setTypeface(fontCalendar);

        eventsListView = (ExpandableListView) findViewById(R.id.calendar_events_list);

        calendarSelectButton = (Button) findViewById(R.id.select_calendar);
        calendarSelectButton.setTypeface(fontCalendar);

        calendarAdapter = new DECalendarAdapter(this);
        calendarAdapter.setDateChangeListener(this);

        eventsAdapter = new DECalendarEventsAdapter();
        eventsListView.setAdapter(eventsAdapter);
        // The list first scrolls to group 7. onCurrentDateChanged uses the same default for a day
        // without events.
        eventsListView.setSelection(7);

        eventsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group position is used as the hour of a new event. Returning true consumes the
                // click, so the group does not expand or collapse.
                eventsAdapter.clearSelectedEvent();
                askToCreateEvent(groupPosition);
                return true;
            }
        });

        // The header starts from the current date; after this, onDisplayDateChanged sets it from
        // the display date.
        currentMonth.setText(DateFormat.format(dateTemplate, calendarAdapter.getCurrentDate().toCalendar().getTime()));
        currentDay.setText(calendarAdapter.getCurrentDate().getDateFormatLocale(DECalendarView.this));
        gridViewCalendar.setAdapter(calendarAdapter);

        currentDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        gridViewCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                calendarAdapter.selectDayByPosition(position);
                if(!isLandscape()) {
                    if(pannel.isOpen()) {
                        pannel.closePane();
                    }
                }
            }
        });

        Button nextMonth = (Button) findViewById(R.id.nextMonth);
        nextMonth.setTypeface(fontCalendar);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarAdapter.nextMonth();
            }
        });

        Button prevMonth = (Button) findViewById(R.id.prevMonth);
        prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarAdapter.prevMonth();
            }
        });

        calendarSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarSelection();
            }
        });
    }

    /**
     * tmpHour is the group position that was tapped, and it becomes the event's start hour. The
     * negative button does nothing.
     */
    private void askToCreateEvent(final int tmpHour) {
        DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_create_event_question),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createNewEvent(tmpHour);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
    }

    protected void pickDate() {
        // A separate DEDate is built from the current date's text, so the adapter keeps its own
        // date object until the user confirms.
        final DEDate tmpDate = new DEDate(calendarAdapter.getCurrentDate().toString());

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
            {
                // DatePickerDialog months are zero-based. The value passes to and from DEDate
                // unchanged, so DEDate must use the same base.
                tmpDate.setYear(selectedYear);
                tmpDate.setMonth(selectedMonth);
                tmpDate.setDay(selectedDay);

                calendarAdapter.setCurrentDate(tmpDate);
                currentDay.setText(tmpDate.getDateFormatLocale(view.getContext()));
                onCurrentDateChanged(tmpDate);

                // The reload uses the adapter's display date, not tmpDate directly.
                doCallLoader();
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                datePickerListener,
                tmpDate.getYear(),
                tmpDate.getMonth(),
                tmpDate.getDay());
        dialog.show();
    }

    private void showCalendarSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Before the first load finishes there is no school, and tapping the button does nothing.
        if(school == null)
            return;

        String[] items = null;
        // With school-level events, item 0 is the school and class i is item i+1. Example: with
        // three classes there are four items, and tapping item 2 selects class 1 through which - 1
        // in the listener.
        if(school.isSchoolLevelEnabled()) {
            items = new String[school.getClasses().size() + 1];
            items[0] = school.getSchoolName();
            for(int i=0; i<school.getClasses().size(); i++) {
                items[i+1] = school.getClasses().get(i).getName();
            }
        }
        else {
            items = new String[school.getClasses().size()];
            for(int i=0; i<school.getClasses().size(); i++) {
                items[i] = school.getClasses().get(i).getName();
            }
        }

        if(items != null) {
            builder.setTitle(R.string.select_class).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (school.isSchoolLevelEnabled()) {
                        if (which == 0) {
                            setSelectedCalendar(school);
                        } else {
                            setSelectedCalendar(school.getClasses().get(which - 1));
                        }
                    } else {
                        setSelectedCalendar(school.getClasses().get(which));
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Uses the theme-aware getDrawable overload from API 21 on, and the older overload before
     * that.
     */
    private Drawable safeGetDrawable(int idDrawable) {
        Resources.Theme theme = getTheme();
        Drawable drawable = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(idDrawable, theme);
        }
        else {
            drawable = getResources().getDrawable(idDrawable);
        }
        return drawable;
    }

    /**
     * value must be a DESchool or a DEClass; anything else fails the cast to DEClass.
     */
    private void setSelectedCalendar(Object value) {
        Drawable icon;
        if(value instanceof DESchool) {
            // The check reads the school field, not value. When school-level events are off,
            // choosing the school picks the first class, and selectedCalendar then holds that
            // class.
            if (school.isSchoolLevelEnabled()) {
                icon = safeGetDrawable(R.drawable.ic_school_action);
                calendarSelectButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                calendarSelectButton.setText(school.getSchoolName());
                calendarAdapter.setEventList(school.getSchoolEvents());
                onCurrentDateChanged(calendarAdapter.getCurrentDate());
                selectedCalendar = value;
            }
            else {
                if (school.getClasses().size() > 0) {
                    setSelectedCalendar(school.getClasses().get(0));
                }
                else {
                    // If there are no classes to fall back to, the user can only confirm, and the
                    // activity then finishes with RESULT_OK.
                    DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_calendar_no_classes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        }
        else {
            DEClass classObj = (DEClass)value;
            selectedCalendar = value;
            icon = safeGetDrawable(R.drawable.ic_class_action);
            calendarSelectButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            calendarSelectButton.setText(classObj.getName());
            calendarAdapter.setEventList(classObj.getEvents());
            onCurrentDateChanged(calendarAdapter.getCurrentDate());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.event_new:
                    // The new event starts at the hour of the first visible group.
                    createNewEvent();
                    break;
                case android.R.id.home:
                    // In landscape the home button leaves the screen. In portrait it only toggles
                    // the pane.
                    if(isLandscape()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        if (pannel.isOpen()) {
                            pannel.closePane();
                        } else {
                            pannel.openPane();
                        }
                    }
                    break;
            }
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // Every item counts as handled, even after an exception.
        return true;
    }

    private void createNewEvent() {
        // The first visible group position is used as the start hour, and that group is then
        // selected so the new event stays in view.
        int tmpHour = eventsListView.getFirstVisiblePosition();
        createNewEvent(tmpHour);
        eventsListView.setSelectedGroup(tmpHour);
    }

    private void createNewEvent(int tmpHour) {
        // The slot always lasts one hour on the hour; for example, tmpHour 9 gives 9:00 to 10:00.
        DETime startTime = new DETime();
        startTime.setHour(tmpHour);
        startTime.setMinute(0);
        DETime finishTime = new DETime();
        finishTime.setHour(tmpHour + 1);
        finishTime.setMinute(0);

        // The event goes into whichever list the adapter holds now, the school's or a class's, on
        // the current date.
        DEDate date = new DEDate(calendarAdapter.getCurrentDate().toCalendar());
        DECalendarEventList eventList = calendarAdapter.getEventList();
        DECalendarEvent event = new DECalendarEvent(eventList);
        event.setStartDate(date);
        event.setStartTime(startTime);
        event.setFinishTime(finishTime);
        event.setEditMode(true);
        event.setNew(true);

        // The event is stored under the date's text form and marked as new and in edit mode. No
        // service call is made here.
        eventList.addEvent(date.toString(), event);

        // School events stay in front of a class's events, as in onCurrentDateChanged.
        ArrayList<DECalendarEvent> events = new ArrayList<>(eventList.getEventsOnDate(date));
        if (eventList != school.getSchoolEvents() && school.getSchoolEvents() != null
                && school.getSchoolEvents().getEventsOnDate(date) != null)
            events.addAll(0, school.getSchoolEvents().getEventsOnDate(date));
        eventsAdapter.setEvents(events, school.isSchoolLevelEnabled());
        // Redraws the month grid as well, since its event list has changed.
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Reapplies the current selection, so both adapters are rebuilt from the event lists held now.
     */
    public void refreshCalendar() {
        setSelectedCalendar(selectedCalendar);
    }

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {
        // Only the calendar load shows the progress dialog. Saving, removing and image calls run
        // without it.
        if(serviceCaller instanceof DECalendarLoader) {
            try {
                progressDialog.setMessage(getString(R.string.msg_calendar_loading));
                // Checking first keeps a load started while another is still running from opening
                // a second dialog.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                new DEBug(getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            }
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {
        // A cancelled call goes through the same path as a failed one.
        onServiceResponseError(serviceCaller);
    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        DEServiceResponse response = serviceCaller.getServiceResponse();
        if(response.isResponseOk()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (serviceCaller instanceof DECalendarLoader) {
                calendarLoader = (DECalendarLoader) serviceCaller;
                // The freshly loaded school replaces the old one. The selection is then found
                // again by id, because the DEClass held before belongs to the old school object.
                school = calendarLoader.getSchool();
                reselectCalendar();
            } else if(serviceCaller instanceof DEServiceCallerURLImageGet) {
                DEServiceCallerURLImageGet imageGet = (DEServiceCallerURLImageGet)serviceCaller;
                // The downloaded image is saved first, so the list can show it when it redraws.
                imageGet.getImage().saveImage();
                eventsAdapter.notifyDataSetChanged();
            } else if(serviceCaller instanceof DECalendarEventRemover) {
                calendarAdapter.notifyDataSetChanged();
                // After a removal both the grid and the day's list are rebuilt from the event
                // lists.
                onCurrentDateChanged(calendarAdapter.getCurrentDate());
            } else if(serviceCaller instanceof DECalendarEventRecorder) {
                eventsAdapter.notifyDataSetChanged();
            }
        }
        else {
            onServiceResponseError(serviceCaller);
        }
    }

    /**
     * A class id of 0 maps to the school, and a negative id leaves the selection unchanged. When
     * nothing is selected yet, or the school was selected, the school is selected again.
     */
    private void reselectCalendar() {
        if(selectedCalendar instanceof DEClass) {
            DEClass tmpClass = (DEClass) selectedCalendar;
            int classId = tmpClass.getClassId();
            if (classId==0) {
                setSelectedCalendar(school);
            } else if (classId>0) {
                DEClass newClassObj = school.getClassById(classId);
                setSelectedCalendar(newClassObj);
            }
        }
        else {
            setSelectedCalendar(school);
        }
    }

    private void onServiceResponseError(DEServiceCaller serviceCaller) {
        DEServiceResponse response = null;
        DEServiceError error = null;

        // The response and the error are read only when present, so this also runs with a null
        // caller.
        if(serviceCaller != null)
            response = serviceCaller.getServiceResponse();

        if(response != null)
            error = response.getServiceError();

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(serviceCaller instanceof DECalendarLoader) {
            // When showMappedErrorMessage returns false for a failed load, the user is offered a
            // retry instead.
            if(!DEWindowHelper.showMappedErrorMessage(error, this, true)) {
                retryLoadCalendar();
            }
        }
        else if(serviceCaller instanceof DECalendarEventRemover) {
            DECalendarEventRemover removerCaller = (DECalendarEventRemover)serviceCaller;
            DECalendarEvent event = removerCaller.getEvent();
            // The event that failed is marked ERROR, so the list can show it after the redraw; an
            // error message is also shown.
            event.setServiceStatus(DEServiceStatus.ERROR);
            eventsAdapter.notifyDataSetChanged();
            DEWindowHelper.showMappedErrorMessage(error, this, false);
        }
        else if(serviceCaller instanceof DECalendarEventRecorder) {
            DECalendarEventRecorder recorderCaller = (DECalendarEventRecorder)serviceCaller;
            DECalendarEvent event = recorderCaller.getEvent();
            event.setServiceStatus(DEServiceStatus.ERROR);
            eventsAdapter.notifyDataSetChanged();
            DEWindowHelper.showMappedErrorMessage(error, this, false);
        }
    }

    private void retryLoadCalendar() {
        DEWindowHelper.showDialogConfirm(this,
                getResources().getString(R.string.msg_err_calendar_load),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying runs the loader again with the date range from the last
                        // doCallLoader.
                        calendarLoader.doExecute();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
        );
    }

    @Override
    public void onCurrentDateChanged(DEDate newDate) {
        currentDay.setText(newDate.getDateFormatLocale(this));
        // Until the school is loaded, only the day label changes.
        if(school != null) {
            DECalendarEventList eventList = calendarAdapter.getEventList();
            ArrayList<DECalendarEvent> events = new ArrayList<>();

            if (eventList.getEventsOnDate(newDate) != null) {
                events.addAll(0, eventList.getEventsOnDate(newDate));
            }
            DECalendarEventList schoolEventList = school.getSchoolEvents();
            if(eventList != schoolEventList && schoolEventList != null) {
                if (schoolEventList.getEventsOnDate(newDate) != null) {
                    // The school's events go in at index 0, in front of the class events already
                    // added. Example: class events at 10:00 and 14:00 and a school event at 8:00
                    // give 8, 10, 14, and the list scrolls to group 8.
                    events.addAll(0, school.getSchoolEvents().getEventsOnDate(newDate));
                }
            }
            eventsAdapter.setEvents(events, school.isSchoolLevelEnabled());
            if (events.size() > 0) {
                // The list scrolls to the start hour of the first entry, which is the first school
                // event if there is one.
                int tmpHour = events.get(0).getStartTime().getHour();
                eventsListView.setSelection(tmpHour);
            }
            else {
                eventsListView.setSelection(7);
            }
        }
    }

    @Override
    public void onDisplayDateChanged(DEDate newDate) {
        // The header follows the display date, and the reload covers the range around the new
        // month.
        currentMonth.setText(DateFormat.format(dateTemplate, calendarAdapter.getDisplayDate().toCalendar().getTime()));
        doCallLoader();
    }

    public DECalendarEventsAdapter getEventsAdapter() {
        return eventsAdapter;
    }

    public DECalendarAdapter getCalendarAdapter() {
        return calendarAdapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_calendar, menu);
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // The base result is returned even when inflating the menu failed.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the DESchool, a DEClass or null, as described for the field.
     */
    public Object getSelectedCalendar() {
        return selectedCalendar;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JSONObject calendar = new JSONObject();
        try {
            // If no school has loaded yet, this call throws and the catch reports it. No calendar
            // is saved, so onCreate loads again from the service.
            school.saveCalendar(calendar);
            outState.putString("jsonCalendar", calendar.toString());
            // The id encoding, -1 for none, 0 for the school and the class id otherwise, must
            // match what onCreate expects.
            int classId = -1;
            if(selectedCalendar != null) {
                if(selectedCalendar instanceof DEClass) {
                    DEClass tmpClass = (DEClass) selectedCalendar;
                    classId = tmpClass.getClassId();
                }
                else {
                    classId = 0;
                }

            }

            outState.putInt("classID", classId);
            outState.putString("displayDate", calendarAdapter.getDisplayDate().toString());
            outState.putString("currentDate", calendarAdapter.getCurrentDate().toString());
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
        }
    }
    public DESchool getSchool() {
        return school;
    }

    @Override
    public void onPushNotification(int command, JSONObject parameters) {
        // Other commands are ignored. The reload is posted to the UI thread because doCallLoader
        // reads the adapter and starts the loader, which can show the progress dialog.
        if (command == DEPushCallback.COMMAND_CALENDAR) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCallLoader();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // The receiver is cleared only if it is still this activity, so another receiver that
        // registered since then is left alone.
        if(this == DEMessagingService.currentReceiver) {
            DEMessagingService.currentReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push notifications reach this screen only while it is resumed.
        DEMessagingService.currentReceiver = this;
    }
}
