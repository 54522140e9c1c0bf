/*
 * Backs a month calendar grid. It turns the display date into a flat list of cells: seven weekday
 * headers, filler days from the previous month, the month's own days, then trailing fillers. It
 * then renders each cell, marking the current date and any day that has events. The display date
 * picks the month shown and the current date is the selected day. selectDayByPosition,
 * setCurrentDate, nextMonth and prevMonth change them, each ending in a rebuild or redraw and,
 * when a listener is set, a callback.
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

public class DECalendarAdapter2 extends BaseAdapter {
    /**
     * Subtracted from Calendar.DAY_OF_WEEK, where Sunday is 1, so a month starting on Sunday gets
     * no leading fillers and its first day sits under the Sunday header.
     */
    private static final int DAY_OFFSET = 1;
    /**
     * Days per month, indexed 0 to 11; February is stored as 28 and buildMonthDaysList adds the
     * leap day itself.
     */
    private final int[] DAYS_OF_MONTH = {31,28,31,30,31,30,31,31,30,31,30,31};
    /**
     * Callbacks fired after the shown month changes in setDisplayDate or a day is picked in
     * selectDayByPosition.
     */
    public interface DEDateChangeListener{
        void onDisplayDateChanged(DEDate date);
        void onCurrentDateChanged(DEDate date);
    }
    /**
     * One grid cell; it is an inner class so it can read the adapter's displayDate, eventList and
     * context. value holds a weekday name for headers and a day number as text for the other
     * types.
     */
    public class CalendarDay{
        private int dayType;
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_DAY = 1;
        public static final int TYPE_INVALID = 2;
        private String value;
        public CalendarDay(int type, String value){
            this.dayType = type;
            this.value = value;
        }
        public CalendarDay(String value){
            this.dayType = TYPE_HEADER;
            this.value = value;
        }
        public final String getValue(){
            return this.value;
        }
        /**
         * Only day cells have a date: a copy of the display date's calendar with the day replaced
         * by this cell's number, so year and month always follow the month currently shown.
         * Headers and fillers give null.
         */
        public final DEDate getDate(){
            if (dayType == TYPE_DAY) {
                DEDate date = new DEDate(displayDate.toCalendar());
                date.setDay(Integer.valueOf(this.value));
                return date;
            }
            return null;
        }
        public final void setValue(String value){
            this.value = value;
        }
        /**
         * Looks up the school's events for this cell's date. It only finds them when the adapter
         * was built with a DECalendarView as context; otherwise, or if the school, date or event
         * list is missing, it returns null.
         */
        public final ArrayList<DECalendarEvent> getSchoolEvents(){
            if (context instanceof DECalendarView) {
                DECalendarView calendarView = (DECalendarView) context;
                DESchool school = calendarView.getSchool();
                if (school != null) {
                    DECalendarEventList calendarEventList = school.getSchoolEvents();
                    DEDate date = getDate();
                    if (date != null){
                        if (calendarEventList != null){
                            if (calendarEventList.getEventsOnDate(date) != null){
                                return calendarEventList.getEventsOnDate(date);
                            }
                        }
                    }
                }
            }
            return null;
        }
        public final ArrayList<DECalendarEvent> getEvents(){
            DEDate date = getDate();
            if (date != null){
                if (eventList != null){
                    if (eventList.getEventsOnDate(date) != null){
                        return eventList.getEventsOnDate(date);
                    }
                }
            }
            return null;
        }
        /**
         * Adds both event sources. The reference check skips the school list when both lookups
         * hand back the same list object, so it is not counted twice. Null lists count as zero, so
         * the result is never null.
         */
        public final Integer getNumEvents(){
            ArrayList<DECalendarEvent> events = getEvents();
            int numEvents = 0;
            if (events != null){
                numEvents = events.size();
            }
            ArrayList<DECalendarEvent> schoolEvents = getSchoolEvents();
            if (schoolEvents != null && schoolEvents != events){
                numEvents += schoolEvents.size();
            }
            return numEvents;
        }

        public int getDayType() {
            return dayType;
        }

        public void setDayType(int dayType) {
            this.dayType = dayType;
        }
    }
    private DEDateChangeListener dateChangeListener = null;
    private final List<CalendarDay> list;
    /**
     * Month shown; its month is 0-based, since buildMonthDaysList adds 1 to get the calendar
     * month. nextMonth and prevMonth change it in place.
     */
    private DEDate displayDate = new DEDate();
    /**
     * Selected day; getView highlights it only while its month and year match displayDate.
     */
    private DEDate currentDate = new DEDate();
    private DECalendarEventList eventList = null;

    private final Context context;
    /**
     * The context must resolve the weekday string resources, because the first grid is built here;
     * the display date is set to day 1 before that.
     */
    public DECalendarAdapter2(Context context) {

        this.context = context;
        list = new ArrayList<>();
        this.displayDate.setDay(1);
        this.buildMonthDaysList();
    }


    /**
     * Ignores positions outside the list as well as header and filler cells. The chosen day is
     * written into the existing currentDate object together with the displayed month and year. The
     * listener is then told and the grid redrawn so the highlight moves.
     */
    public void selectDayByPosition(int mPosition) {
        if (mPosition < 0 || mPosition >= list.size()) { return; }
        CalendarDay day = list.get(mPosition);
        if (day.getDayType() != CalendarDay.TYPE_DAY) { return; }

            this.currentDate.setDay(Integer.valueOf(day.getValue()));
            this.currentDate.setMonth(this.displayDate.getMonth());
            this.currentDate.setYear(this.displayDate.getYear());
            if (this.dateChangeListener != null) {
                this.dateChangeListener.onCurrentDateChanged(this.currentDate);
            }
            this.notifyDataSetChanged();

    }


    /**
     * No leap-year adjustment; monthIndex must be 0 to 11 or the array lookup throws.
     */
    public int getNumberOfDaysOfMonth(int monthIndex) {
        return DAYS_OF_MONTH[monthIndex];
    }

    @Override
    public CalendarDay getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    private void buildMonthDaysList(){
        int month = displayDate.getMonth() + 1; //1-based month number
        int year = displayDate.getYear();
        list.clear();
        int numberOfDaysOfMonth = getNumberOfDaysOfMonth(month - 1);
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, 1);
        int prevDayOfMonth;
        // The previous month's length feeds the leading fillers. January wraps to December at
        // index 11, and other months use index month - 2; for example March (month 3) reads
        // February at index 1.
        if(month - 1 == 11){
            prevDayOfMonth = getNumberOfDaysOfMonth(month - 2);
        }else if(month - 1 == 0){
            prevDayOfMonth = getNumberOfDaysOfMonth(11);
        }else{
            prevDayOfMonth = getNumberOfDaysOfMonth(month - 2);
        }
        // Number of leading filler cells: if the 1st falls on a Wednesday, DAY_OF_WEEK is 4 and
        // three fillers come before it.
        int dayInWeek = cal.get(Calendar.DAY_OF_WEEK) - DAY_OFFSET;


        // In a leap year February itself gains a day. For March the previous month, February,
        // gains it, so March's fillers end at 29.
        if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
            if (month == 2) {
                numberOfDaysOfMonth++;
            } else if (month-1 == 2) {
                prevDayOfMonth++;
            }
        }
        //add weekday headers
        list.add(new CalendarDay(context.getString(R.string.sunday)));
        list.add(new CalendarDay(context.getString(R.string.monday)));
        list.add(new CalendarDay(context.getString(R.string.tuesday)));
        list.add(new CalendarDay(context.getString(R.string.wednesday)));
        list.add(new CalendarDay(context.getString(R.string.thursday)));
        list.add(new CalendarDay(context.getString(R.string.friday)));
        list.add(new CalendarDay(context.getString(R.string.saturday)));

        // Filler numbers count up to the previous month's last day: with prevDayOfMonth 31 and
        // dayInWeek 3 they are 29, 30 and 31.
        for(int i = 0; i < dayInWeek; i++) {
            list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf(prevDayOfMonth - dayInWeek + 1 + i)));
        }



        for(int i = 1; i <= numberOfDaysOfMonth; i++) {
            CalendarDay day = new CalendarDay(CalendarDay.TYPE_DAY, String.valueOf(i));
            list.add(day);
        }
        for (int i = 0; i < list.size() % 7; i++) {
            list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf(i + 1)));
        }

    }
    /**
     * Resources.getColor(int, Theme) exists only from API 23 (M); older releases use the
     * single-argument form.
     */
    private int getColor(int colorID, Context context) {
        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorID, context.getTheme());
        } else {
            return resources.getColor(colorID);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarDay day = list.get(position);

        // Views are inflated only when there is none to reuse. The recycled view comes from the
        // same getItemViewType, so headers get the header layout while day and filler cells share
        // the day layout.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch(day.getDayType()){
                case CalendarDay.TYPE_HEADER:{
                    convertView = inflater.inflate(R.layout.row_calendar_header, parent, false);
                    break;
                }
                default:{
                    convertView = inflater.inflate(R.layout.row_calendar_day, parent, false);
                }
            }
        }

        TextView txtDay = convertView.findViewById(R.id.textViewDay);
        txtDay.setText(day.getValue());
        // Day and filler cells share recycled views, so these branches reset visibility, and for
        // days also text colour and background, so no state carries over from the cell the view
        // showed before.
        switch(day.getDayType()) {
            case CalendarDay.TYPE_DAY: {
                Context context = txtDay.getContext();
                txtDay.setVisibility(View.VISIBLE);
                // Highlights only the current date: the day number must match, and the displayed
                // month and year must equal the current date's.
                if (Integer.valueOf(day.getValue()).intValue() == currentDate.getDay() &&
                    (displayDate.getMonth() == currentDate.getMonth() &&
                     displayDate.getYear() == currentDate.getYear() )){
                    txtDay.setTextColor(getColor(R.color.calendar_Day,context));
                    txtDay.setBackgroundResource(R.drawable.round_calendar_day_shape);
                }else{
                    txtDay.setTextColor(getColor(R.color.calendar_Day2,context));
                    txtDay.setBackgroundResource(0);
                }
                break;
            }
            case CalendarDay.TYPE_INVALID: {
                convertView.setBackgroundResource(0);
                txtDay.setVisibility(View.INVISIBLE);
                break;
            }
            case CalendarDay.TYPE_HEADER: {
                txtDay.setVisibility(View.VISIBLE);
                break;
            }
        }
        // The event marker exists only in the day layout. getNumEvents returns 0 for filler cells,
        // whose getDate is null, so their marker stays hidden.
        View viewEvents = convertView.findViewById(R.id.viewEvents);
        if (viewEvents != null){
            viewEvents.setVisibility(day.getNumEvents() == 0?View.INVISIBLE:View.VISIBLE);
        }
        return convertView;
    }
    /**
     * Two view types, matching the two layouts inflated in getView: 0 for headers, 1 for day and
     * filler cells.
     */
    @Override
    public int getViewTypeCount() {return 2;}

    @Override
    public int getItemViewType(int position) {
        CalendarDay calDay = this.getItem(position);
        return calDay.getDayType() == CalendarDay.TYPE_HEADER?0:1;
    }

    public DEDateChangeListener getDateChangeListener() {
        return dateChangeListener;
    }

    public void setDateChangeListener(DEDateChangeListener dateChangeLister) {
        this.dateChangeListener = dateChangeLister;
    }

    public DEDate getCurrentDate() {
        return currentDate;
    }

    /**
     * Stores the given object itself. If it lies in another month or year, the display jumps to
     * day 1 of that month through setDisplayDate, which rebuilds, redraws and notifies; otherwise
     * a redraw alone moves the highlight.
     */
    public void setCurrentDate(DEDate currentDate) {
        this.currentDate = currentDate;
        if (currentDate.getMonth() != displayDate.getMonth() || currentDate.getYear() != displayDate.getYear()){
            Calendar calendar = currentDate.toCalendar();
            calendar.set(Calendar.DATE, 1);
            setDisplayDate(new DEDate(calendar));
        }
        else{
            this.notifyDataSetChanged();
        }
    }

    public DEDate getDisplayDate() {
        return displayDate;
    }

    /**
     * Rebuilds the cell list before notifying so the view reads the new month, then reports the
     * change to the listener. nextMonth and prevMonth pass in the same object they have just
     * changed.
     */
    public void setDisplayDate(DEDate displayDate) {
        this.displayDate = displayDate;
        this.buildMonthDaysList();
        this.notifyDataSetChanged();

        if (this.dateChangeListener != null) {
            this.dateChangeListener.onDisplayDateChanged(displayDate);
        }
    }

    /**
     * Advances the 0-based month, rolling December (11) over to January (0) of the next year; the
     * day part of displayDate is left unchanged.
     */
    public void nextMonth(){
        if (this.displayDate.getMonth() + 1 >= 12){
            this.displayDate.setMonth(0);
            this.displayDate.setYear(this.displayDate.getYear() + 1);
        }
        else{
            this.displayDate.setMonth(this.displayDate.getMonth() + 1);
        }
        this.setDisplayDate(this.displayDate);
    }

    /**
     * Steps back one month; from January (0) it wraps to December (11) of the previous year.
     */
    public void prevMonth(){
        int month = this.displayDate.getMonth() - 1;
        if (month >= 0){
            if (month < 0) {
                month = 0;
            }
            this.displayDate.setMonth(month);
        }
        else{
            this.displayDate.setMonth(11);
            this.displayDate.setYear(this.displayDate.getYear() - 1);
        }
        this.setDisplayDate(this.displayDate);
    }

    public DECalendarEventList getEventList() {
        return eventList;
    }

    /**
     * Replacing the list redraws the grid so the event markers follow the new events.
     */
    public void setEventList(DECalendarEventList eventList) {
        this.eventList = eventList;
        this.notifyDataSetChanged();
    }
}
