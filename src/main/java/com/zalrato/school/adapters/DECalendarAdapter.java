/*
 * Builds the cells of a one-month calendar grid: seven weekday headers, greyed-out days from the
 * previous month, the days of the displayed month, then days of the next month until the last row
 * is full. displayDate chooses the month shown, while currentDate is the selected day that gets
 * highlighted. Selecting a cell, setting a date or stepping a month updates these dates. Month
 * changes rebuild the cell list and tell the registered listener. Each cell shows a dot when it
 * has events, counted from the adapter's event list plus the school events of a hosting
 * DECalendarView.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.common.util.DEDate;
import com.zalrato.school.R;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarEventList;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.views.DECalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DECalendarAdapter extends BaseAdapter
{
    /**
     * Day number of a month's first day. It is used both when building the calendar for the 1st
     * and when numbering the previous month's cells.
     */
    private static final int DAY_OFFSET = 1;
    /**
     * Indexed by month 0 to 11, with February at 28; buildMonthDaysList adds the leap day itself.
     */
    private final int[] DAYS_OF_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public interface DEDateChangeListener
    {
        void onCurrentDateChanged(DEDate currentDate);
        void onDisplayDateChanged(DEDate displayDate);
    }

    /**
     * One grid cell. As an inner class it reads the adapter's displayDate, context and eventList
     * at call time, so its date follows whatever month is displayed.
     */
    public class CalendarDay
    {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_DAY = 1;
        public static final int TYPE_INVALID = 2;

        private int dayType = TYPE_HEADER;
        private String value = "";
        public CalendarDay(int dayType, String value)
        {
            this.dayType = dayType;
            this.value = value;
        }

        public CalendarDay(String value)
        {
            this.dayType = TYPE_HEADER;
            this.value = value;
        }

        public final String getValue()
        {
            return value;
        }

        /**
         * Only real day cells have a date: the displayed month and year with this cell's day
         * number. Header and padding cells return null, which makes them report no events.
         */
        public final DEDate getDate()
        {
            if( dayType == TYPE_DAY )
            {
                DEDate date = new DEDate(displayDate.toCalendar());
                date.setDay(Integer.valueOf(value));
                return date;
            }
            return null;
        }


        public final void setValue(String value)
        {
            this.value = value;
        }

        /**
         * School events are available only when the adapter lives in a DECalendarView that has a
         * school; otherwise this returns null.
         */
        public final ArrayList<DECalendarEvent> getSchoolEvents()
        {
            if( context instanceof DECalendarView )
            {
                DESchool school = ((DECalendarView)context).getSchool();
                if( school != null )
                {
                    DECalendarEventList events = school.getSchoolEvents();
                    DEDate date = getDate();
                    if( date != null && events != null && events.getEventsOnDate(date)  != null )
                        return events.getEventsOnDate(date);
                }
            }
            return null;
        }

        public final ArrayList<DECalendarEvent> getEvents()
        {
            DEDate date = getDate();
            if( date != null && eventList != null && eventList.getEventsOnDate(date)  != null )
                return eventList.getEventsOnDate(date);
            return null;
        }

        /**
         * Both sources are added, but when both return the same list object it is counted once.
         * For example, 2 own events plus 1 separate school event give 3.
         */
        public final Integer getNumEvents()
        {
            int total=0;
            ArrayList<DECalendarEvent> list = getEvents();
            if( list != null )
                total += list.size();

            ArrayList<DECalendarEvent> schoolList = getSchoolEvents();
            if( ( schoolList != null ) && ( schoolList != list ) )
                total += schoolList.size();

            return total;
        }

        public int getDayType()
        {
            return dayType;
        }

        public void setDayType(int dayType)
        {
            this.dayType = dayType;
        }
    }

    private DEDateChangeListener dateChangeListener = null;
    private DEDate currentDate = new DEDate();
    private DEDate displayDate = new DEDate();
    private final List<CalendarDay> list;
    private final Context context;
    private DECalendarEventList eventList = null;

    /**
     * The displayed month starts at its 1st before the first grid is built.
     */
    public DECalendarAdapter(Context context)
    {
        this.context = context;
        this.list = new ArrayList<CalendarDay>();
        this.displayDate.setDay(1);
        buildMonthDaysList();
    }

    /**
     * Positions outside the list and cells that are not real days are ignored. The selected date
     * is written into the existing currentDate object, and the listener receives that same object.
     */
    public void selectDayByPosition(int pos)
    {
        if( (pos < 0) || (pos >= list.size()))
            return;

        CalendarDay d = list.get(pos);
        if( d.getDayType() == CalendarDay.TYPE_DAY)
        {
            currentDate.setDay(Integer.valueOf(d.getValue()));
            currentDate.setMonth(displayDate.getMonth());
            currentDate.setYear(displayDate.getYear());
            if( dateChangeListener != null )
                dateChangeListener.onCurrentDateChanged(currentDate);
            notifyDataSetChanged();
        }
    }

    /**
     * The month is 0-based and the value ignores leap years; an index outside 0 to 11 throws.
     */
    public int getNumberOfDaysOfMonth(int month)
    {
        return DAYS_OF_MONTH[month];
    }

    @Override
    public CalendarDay getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    private void buildMonthDaysList()
    {
        // month is 1-based from here on, so month - 1 indexes the day table.
        int month = displayDate.getMonth() + 1;
        int year = displayDate.getYear();

        list.clear();
        int daysOfCurrentMonth = getNumberOfDaysOfMonth(month - 1);
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, DAY_OFFSET);
        int daysOfPreviousMonth;

        // The previous month's length pads the first row. January wraps to December (index 11);
        // every other month, December included, uses month - 2.
        if (month - 1 == 11) { // If the month is December
            daysOfPreviousMonth = getNumberOfDaysOfMonth(month - 2);
        } else if (month - 1 == 0) { // If the month is January
            daysOfPreviousMonth = getNumberOfDaysOfMonth(11);
        } else {
            daysOfPreviousMonth = getNumberOfDaysOfMonth(month - 2);
        }

        // Calendar.SUNDAY is 1, so a month starting on Sunday needs no leading cells. This matches
        // the headers, which start with Sunday.
        int offset = cal.get(Calendar.DAY_OF_WEEK) - 1;

        // In a leap year, February gets 29 days when it is displayed, and it also counts 29 when
        // it pads the start of March.
        if (cal.isLeapYear(cal.get(Calendar.YEAR)))
        {
            if (month == 2) // If the month is February
                ++daysOfCurrentMonth;
            else if (month == 3) // If the month is March
                ++daysOfPreviousMonth;
        }

        list.add(new CalendarDay(context.getString(R.string.sunday)));
        list.add(new CalendarDay(context.getString(R.string.monday)));
        list.add(new CalendarDay(context.getString(R.string.tuesday)));
        list.add(new CalendarDay(context.getString(R.string.wednesday)));
        list.add(new CalendarDay(context.getString(R.string.thursday)));
        list.add(new CalendarDay(context.getString(R.string.friday)));
        list.add(new CalendarDay(context.getString(R.string.saturday)));

        // The leading cells count up to the previous month's last day. For example, with an offset
        // of 5 and a 29-day February, they read 25 to 29.
        for (int i = 0; i < offset; i++)
        {
            list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf((daysOfPreviousMonth - offset) + i + DAY_OFFSET)));
        }

        for (int i = 1; i <= daysOfCurrentMonth; i++)
        {
            CalendarDay d = new CalendarDay(CalendarDay.TYPE_DAY, String.valueOf(i));
            list.add(d);
        }

        // list.size() is re-read on each pass, so the loop keeps adding next-month cells, numbered
        // from 1, until the size reaches a multiple of 7. For example, 33 cells get 2 more.
        for (int i = 0; i < list.size() % 7; i++)
        {
            list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf(i + 1)));
        }

    }

    /**
     * From API 23 on, the color is resolved against the context's theme; older versions use the
     * single-argument lookup.
     */
    private int getColor(int color, Context context)
    {
        int colorResource;
        Resources resources = context.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorResource = resources.getColor(color, context.getTheme());
        } else {
            colorResource = resources.getColor(color);
        }

        return colorResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CalendarDay d = list.get(position);

        // The layout is chosen only when inflating. getItemViewType splits headers from all other
        // cells, so a recycled view always has the right layout.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (d.getDayType() == CalendarDay.TYPE_HEADER) {
                convertView = inflater.inflate(R.layout.row_calendar_header, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_calendar_day, parent, false);
            }
        }

        TextView dayTextView = (TextView) convertView.findViewById(R.id.textViewDay);
        dayTextView.setText(d.getValue());

        switch (d.getDayType()) {
            case CalendarDay.TYPE_HEADER: {
                dayTextView.setVisibility(View.VISIBLE);
                break;
            }

            case CalendarDay.TYPE_DAY: {

                final Context context = dayTextView.getContext();
                dayTextView.setVisibility(View.VISIBLE);

                // A day is highlighted only when day, month and year all match currentDate, so the
                // same day number in another month stays plain.
                if( (Integer.valueOf(d.getValue()) == currentDate.getDay()) && (displayDate.getMonth() == currentDate.getMonth())  && (displayDate.getYear() == currentDate.getYear())) {
                    dayTextView.setTextColor(getColor(R.color.calendar_Day_Selected, context));
                    dayTextView.setBackgroundResource(R.drawable.round_white_shape);
                } else {
                    dayTextView.setTextColor(getColor(R.color.calendar_Day, context));
                    dayTextView.setBackgroundResource(0);
                }

                break;
            }

            // The padding cells keep their place in the grid but hide their number.
            case CalendarDay.TYPE_INVALID: {
                convertView.setBackgroundResource(0);
                dayTextView.setVisibility(View.INVISIBLE);
                break;
            }

            default:
                break;
        }

        // Header rows may lack the event marker, hence the null check; padding cells always report
        // zero events.
        View viewEvents = convertView.findViewById(R.id.viewEvents);
        if( viewEvents != null )
            viewEvents.setVisibility( d.getNumEvents() == 0 ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        CalendarDay day = getItem(position);
        if( day.getDayType() == CalendarDay.TYPE_HEADER )
            return 0;

        return 1;
    }

    public DEDateChangeListener getDateChangeListener()
    {
        return dateChangeListener;
    }

    public void setDateChangeListener(DEDateChangeListener dateChangeLister)
    {
        this.dateChangeListener = dateChangeLister;
    }

    public DEDate getCurrentDate()
    {
        return currentDate;
    }

    /**
     * The given object is kept as is, so a later selection writes into it. A date in another month
     * moves the display to the 1st of that month, which rebuilds the grid.
     */
    public void setCurrentDate(DEDate date)
    {
        this.currentDate = date;
        if( date.getMonth() == displayDate.getMonth() && date.getYear() == displayDate.getYear() )
        {
            notifyDataSetChanged();
        }
        else {
            Calendar calendar = date.toCalendar();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            DEDate newDate = new DEDate(calendar);
            setDisplayDate(newDate);
        }
    }

    public DEDate getDisplayDate()
    {
        return displayDate;
    }

    /**
     * The cell list is rebuilt before the adapter and then the listener are notified, so both see
     * the new month's cells.
     */
    public void setDisplayDate(DEDate date)
    {
        this.displayDate = date;
        buildMonthDaysList();
        notifyDataSetChanged();

        if( dateChangeListener != null )
            dateChangeListener.onDisplayDateChanged(date);

    }

    /**
     * The month is 0-based, so stepping past December (11) wraps to January (0) of the next year.
     * displayDate is changed in place before being passed on.
     */
    public void nextMonth()
    {
        if( displayDate.getMonth() + 1 >= 12 )
        {
            displayDate.setMonth(0);
            displayDate.setYear(displayDate.getYear()+1);
        }
        else
        {
            displayDate.setMonth(displayDate.getMonth()+1);
        }

        setDisplayDate(displayDate);
    }

    /**
     * Stepping back from January wraps to December of the previous year.
     */
    public void prevMonth()
    {
        int previousMonth = displayDate.getMonth() - 1;
        if( previousMonth >= 0 )
        {
            displayDate.setMonth(previousMonth< 0 ? 0 : previousMonth);
        }
        else
        {
            displayDate.setMonth(11);
            displayDate.setYear(displayDate.getYear()-1);
        }

        setDisplayDate(displayDate);
    }

    public DECalendarEventList getEventList() {
        return eventList;
    }

    /**
     * Redraws so the event markers reflect the new list.
     */
    public void setEventList(DECalendarEventList eventList)
    {
        this.eventList = eventList;
        notifyDataSetChanged();
    }

}
