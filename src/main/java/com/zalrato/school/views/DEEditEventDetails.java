/*
 * Inline editor for one calendar event's name, date, start time and finish time, hosted in a
 * DECalendarView activity. setEvent copies the event's date and times into the tmp fields, the
 * pickers change only those copies, and the copies are written back to the event only on OK. The
 * name is copied to the event on each focused edit, on focus loss and on Done. Confirming moves
 * the event between the date buckets of its owning list when the date changed, sends it through a
 * DECalendarEventRecorder and refreshes the adapters; cancelling removes a new event from its list
 * and refreshes the calendar. The controls exist only after inflation inside an Activity, so
 * setEvent needs onFinishInflate to have run.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DECalendarAdapter;
import com.zalrato.school.adapters.DECalendarEventsAdapter;
import com.zalrato.school.controlers.DECalendarEventRecorder;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarEventList;
import com.zalrato.school.models.DEClass;

public class DEEditEventDetails extends LinearLayout
{
    private DECalendarEvent event       = null;
    private EditText        editName    = null;
    private EditText        editDate    = null;
    private EditText        editStart   = null;
    private EditText        editFinish  = null;
    /**
     * Working copies edited by the pickers; tmpFinish is checked against tmpStart whenever the
     * finish time is picked.
     */
    private DEDate          tmpDate     = new DEDate();
    private DETime          tmpStart    = new DETime();
    private DETime          tmpFinish   = new DETime();
    private boolean         focused;

    public DEEditEventDetails(Context context)
    {
        super(context);
    }

    public DEEditEventDetails(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DEEditEventDetails(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        Context ctx = getContext();

        if ( ctx != null )
        {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if ( li != null )
            {
                li.inflate(R.layout.view_event_details, this);
                // Controls are looked up and wired only when the Context is an Activity; otherwise
                // the edit fields stay null.
                if ( ctx instanceof Activity )
                    doInitControls();
            }
        }
    }

    private void doInitControls()
    {
        editName    = (EditText)findViewById(R.id.event_name);
        editDate    = (EditText)findViewById(R.id.event_date);
        editStart   = (EditText)findViewById(R.id.event_start);
        editFinish  = (EditText)findViewById(R.id.event_finish);

        initTextHandlers();

        editDate.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showDatePicker();
                }
            });

        editStart.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Both time fields share showTimePicker, and the object passed in tells it
                    // which of the two is being set.
                    showTimePicker(tmpStart);
                }
            });

        editFinish.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showTimePicker(tmpFinish);
                }
            });

        ImageButton cancelBtn = (ImageButton)findViewById(R.id.event_cancel);
        cancelBtn.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        cancelEventUpdate();
                    }
                });

        ImageButton okBtn = (ImageButton)findViewById(R.id.event_confirm);
        okBtn.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        confirmEventUpdate();
                    }
                });
    }

    public void initTextHandlers()
    {
        editName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focus)
            {
                // Name changes made before an event is set are ignored.
                if ( event != null )
                {
                    if ( !focus )
                    {
                        event.setName(editName.getText().toString());
                        focused = false;
                    }
                    else
                    {
                        focused = true;
                    }
                }
            }
        });

        editName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Only text changed while the name field has focus is copied, so text set by code
                // in setEvent is not copied back through this path.
                if (focused && event != null )
                {
                    event.setName(editName.getText().toString());
                }
            }
        });

        editName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE && event != null )
                    event.setName(editName.getText().toString());

                return false;
            }
        });

    }

    private DECalendarAdapter getCalendarAdapter()
    {
        // Returns null when the host is not a DECalendarView, and callers then skip the refresh.
        Activity ctx = (Activity)getContext();
        if ( ctx instanceof DECalendarView )
        {
            return ((DECalendarView)ctx).getCalendarAdapter();
        }
        return null;
    }

    private DECalendarEventsAdapter getEventsAdapter()
    {
        Activity ctx = (Activity)getContext();
        if ( ctx instanceof DECalendarView )
        {
            return ((DECalendarView)ctx).getEventsAdapter();
        }
        return null;
    }

    private void cancelEventUpdate()
    {
        // Undoes only the edit mode and, for a new event, its list entry under its start-date key;
        // a name already copied into the event by the name handlers stays.
        event.setEditMode(false);
        if ( event.isNew() )
            event.getOwner().removeEvent(event.getStartDate().toString(),event);

        Activity ctx = (Activity)getContext();

        if ( ctx instanceof  DECalendarView )
            ((DECalendarView)ctx).refreshCalendar();
    }

    private void confirmEventUpdate()
    {
        // An empty name shows an error on the field and stops the confirm before anything is
        // written.
        if ( editName.getText().toString().isEmpty())
        {
            editName.setError(getContext().getString(R.string.msg_err_name_empty));
            return;
        }
        else
        {
            editName.setError(null);
        }

        // Dates are compared by their string form, the same key the owner list is given. The event
        // is removed under the old key before its start date changes, so it leaves the old bucket
        // and joins the new one.
        if ( !tmpDate.toString().equals(event.getStartDate().toString()))
        {
            String oldDate = event.getStartDate().toString();
            String newDate = tmpDate.toString();
            DECalendarEventList owner = event.getOwner();

            owner.removeEvent(oldDate, event);
            owner.addEvent(newDate, event);

            // A new DEDate, so the event does not share tmpDate, which later picks keep changing.
            event.setStartDate(new DEDate(tmpDate.toCalendar()));

            DECalendarAdapter adapter = getCalendarAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }

        event.setName(editName.getText().toString());
        event.setStartTime(new DETime(tmpStart.toCalendar()));
        event.setFinishTime(new DETime(tmpFinish.toCalendar()));
        event.setEditMode(false);

        // Assumes the host Context is a DECalendarView.
        DECalendarView calView = (DECalendarView)getContext();
        DECalendarEventRecorder recOrder = new DECalendarEventRecorder(calView);

        // The recorder gets the class id when the selected calendar is a DEClass, and 0 otherwise.
        if ( calView.getSelectedCalendar() instanceof DEClass )
            recOrder.setIdClass(((DEClass)calView.getSelectedCalendar()).getClassId());
        else
            recOrder.setIdClass(0);

        // The event is marked EXCECUTING before the recorder starts, so the events list shows it
        // as pending when the adapter refreshes below.
        event.setServiceStatus(DEServiceStatus.EXCECUTING);
        recOrder.setEvent(event);
        recOrder.doExecute();

        DECalendarEventsAdapter evAdapter = getEventsAdapter();
        if ( evAdapter != null )
            evAdapter.notifyDataSetChanged();
    }

    private void showTimePicker(final DETime tmpTime)
    {
        TimePickerDialog time=new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute)
            {
                tmpTime.setHour(hour);
                tmpTime.setMinute(minute);

                // A finish time that is not after the start time becomes one hour after the start,
                // with the same minute. For example, start 10:30 and finish picked as 10:15 gives
                // 11:30. Changing the start time does not re-check the finish.
                if ( tmpTime == tmpFinish  )
                {
                    if ( tmpStart.getHour() > tmpFinish.getHour() || ( tmpStart.getHour() == tmpFinish.getHour() && tmpFinish.getMinute() <= tmpStart.getMinute() ))
                    {
                        tmpFinish.setHour(tmpStart.getHour() + 1);
                        tmpFinish.setMinute(tmpStart.getMinute());
                    }
                }

                refreshTimeDisplay();

            }
        },tmpTime.getHour(),tmpTime.getMinute(),true);

        time.show();
    }

    private void refreshTimeDisplay()
    {
        editStart.setText(tmpStart.getStringFormat());
        editFinish.setText(tmpFinish.getStringFormat());
    }

    private void showDatePicker()
    {
        DatePickerDialog.OnDateSetListener listener =
                new DatePickerDialog.OnDateSetListener()
                {
                    public void onDateSet(final DatePicker view, int year, int month, int day)
                    {
                        // The picker's month is stored unchanged, and the dialog is seeded with
                        // getMonth, so both directions use the same base. The event itself changes
                        // only on OK.
                        tmpDate.setYear(year);
                        tmpDate.setMonth(month);
                        tmpDate.setDay(day);

                        editDate.setText(tmpDate.getDateFormatLocale(view.getContext()));
                    }
                };

        DatePickerDialog pdate = new DatePickerDialog(getContext(),
                listener,
                tmpDate.getYear(),
                tmpDate.getMonth(),
                tmpDate.getDay());
        pdate.show();
    }

    public DECalendarEvent getEvent()
    {
        return event;
    }

    public void setEvent(DECalendarEvent event)
    {
        this.event = event;

        if ( event != null )
        {
            // Copies are taken so picker edits reach the event only through confirmEventUpdate.
            tmpDate     = new DEDate(event.getStartDate().toCalendar());
            tmpStart    = new DETime(event.getStartTime().toCalendar());
            tmpFinish   = new DETime(event.getFinishTime().toCalendar());

            editName.setText(event.getName());
            editDate.setText(tmpDate.getDateFormatLocale(getContext()));
            editStart.setText(tmpStart.getStringFormat());
            editFinish.setText(tmpFinish.getStringFormat());

            // A new event gets focus on its name field, which sets focused through the focus
            // listener so typed text is copied.
            if ( event.isNew() )
                editName.requestFocus();
        }
    }
}
