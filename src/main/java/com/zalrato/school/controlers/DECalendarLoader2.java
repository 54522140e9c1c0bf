/*
 * Loads calendar events from the calendar service and arranges them in the DESchool it was given,
 * either as week blocks or, for a search, as a search list. Each public loading method stores a
 * date range and a LoadMode in fields and then calls doExecute. getInputServiceParameter and
 * onServiceFinished both read those same fields, so they must not change until the response is
 * handled. The school's week list is the shared state: RESET replaces it, NEXT appends to its end,
 * PREVIOUS puts new weeks in front, and SEARCH leaves it alone.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarWeek;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarLoader2 extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }

    private DESchool school;

    private DEDate fromDate;
    private DEDate toDate;
    private DEDate referenceDate;

    private String searchTerm = null;
    /**
     * When true and the school has no selected destinations, requests in any mode carry
     * resetFilter.
     */
    private boolean useReset = true;

    public enum LoadMode{
        RESET,
        PREVIOUS,
        NEXT,
        SEARCH
    }

    LoadMode mode;

    public LoadMode getMode() {
        return mode;
    }

    public DECalendarLoader2(Activity activity, DESchool school, boolean useReset){
        super(activity, "calendarService", "searchEvents");
        this.school = school;
        this.useReset = useReset;
    }

    /**
     * Covers seven whole months, from the first day of the month two before the reference to the
     * last day of the month four after it. For example, 15 May gives 1 Mar to 30 Sep.
     */
    public void loadReferenceDate(DEDate referenceDate){
        this.referenceDate = referenceDate;

        Calendar calendar1 = referenceDate.toCalendar();
        calendar1.add(Calendar.MONTH, -2);
        calendar1.set(Calendar.DAY_OF_MONTH, 1);
        DEDate fromDate = new DEDate(calendar1);

        // Adding 6 months to the 1st of a month never clamps the day, so getActualMaximum reads
        // the length of the target month.
        calendar1.add(Calendar.MONTH, 6);
        calendar1.set(Calendar.DAY_OF_MONTH, calendar1.getActualMaximum(Calendar.DAY_OF_MONTH));
        DEDate toDate = new DEDate(calendar1);

        this.fromDate = fromDate;
        this.toDate = toDate;
        mode = LoadMode.RESET;
        doExecute();
    }

    /**
     * Re-requests exactly the span already loaded, from the first week's start to the last week's
     * end, as a RESET. With no loaded weeks it does nothing and sends no request.
     */
    public void reload(DEDate referenceDate){
        this.referenceDate = referenceDate;
        ArrayList<DECalendarWeek> weeks = school.getCalendarWeeks();
        int count = weeks.size();
        if(count > 0) {
            fromDate = weeks.get(0).getFromDate();
            toDate = weeks.get(count - 1).getToDate();
            mode = LoadMode.RESET;
            doExecute();
        }
    }

    public void search(String searchTerm, DEDate fromDate, DEDate toDate){
        this.searchTerm = searchTerm;
        this.fromDate = fromDate;
        this.toDate = toDate;
        mode = LoadMode.SEARCH;
        doExecute();
    }

    // 14 weeks, in days
    private int getWeeksOffset(){
        return 14 * 7;
    }

    /**
     * Needs at least one loaded week. The new range starts the day after the last week ends and
     * runs 98 days further, extended to the end of the block that day falls in. For example, a
     * last week ending 30 Sep gives 1 Oct to 7 Jan.
     * referenceDate ends up equal to the new fromDate.
     */
    public void loadNextDates(){
        DECalendarWeek lastWeek = school.getCalendarWeeks().get(school.getCalendarWeeks().size() - 1);
        this.referenceDate = lastWeek.getFromDate();
        Calendar calendar1 = lastWeek.getToDate().toCalendar();
        // Adding to DAY_OF_WEEK moves by whole days like DAY_OF_MONTH and rolls into the next
        // month when needed.
        calendar1.add(Calendar.DAY_OF_WEEK, 1);
        fromDate = new DEDate(calendar1);
        referenceDate = fromDate;
        calendar1.add(Calendar.DAY_OF_MONTH, getWeeksOffset());
        int endDay = calendar1.get(Calendar.DAY_OF_MONTH);
        // Rounds the end day up to a multiple of 7 (days 1 to 7 end on the 7th, days 8 to 14 on
        // the 14th), or to the month's last day once past 28. These are the same 1–7, 8–14, 15–21,
        // 22–28 and 29–end blocks that buildCalendarWeeks cuts when it starts on the 1st. For
        // example, an end on the 10th becomes the 14th.
        calendar1.set(Calendar.DAY_OF_MONTH, endDay > 28 ? calendar1.getActualMaximum(Calendar.DAY_OF_MONTH) : ((endDay + 6) / 7) * 7);
        toDate = new DEDate(calendar1);
        mode = LoadMode.NEXT;
        doExecute();
    }

    /**
     * Needs at least one loaded week. Requests the 98 days that end the day before the first
     * loaded week begins. For example, a first week starting 1 Mar in a non-leap year gives 23 Nov
     * to 28 Feb.
     */
    public void loadPreviousDates(){
        DECalendarWeek firstWeek = school.getCalendarWeeks().get(0);
        Calendar calendar0 = firstWeek.getFromDate().toCalendar();
        calendar0.add(Calendar.DAY_OF_MONTH, -getWeeksOffset());
        fromDate = new DEDate(calendar0);
        calendar0.add(Calendar.DAY_OF_MONTH, getWeeksOffset()-1);
        toDate = new DEDate(calendar0);
        mode = LoadMode.PREVIOUS;
        doExecute();
        // The new referenceDate lies two days before the former first week, inside the newly
        // requested span. It is assigned only after doExecute has been called.
        Calendar calendar = firstWeek.getFromDate().toCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        referenceDate = new DEDate(calendar);
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception{
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        // searchTerm stays set after a search, so it is sent only while the current mode is
        // SEARCH.
        if((mode == LoadMode.SEARCH)&&(searchTerm != null)){
            input.put("searchTerm", searchTerm);
        }
        input.put("startDate", fromDate.toString());
        input.put("endDate", toDate.toString());

        if((useReset)&&(school.getCalendarSelectedDestinations().size() == 0)) {
            input.put("resetFilter", true);
        }
        // Non-search requests always send the current selection, even an empty one, and tell the
        // service to ignore its stored filter. Searches send neither.
        if(mode != LoadMode.SEARCH) {
            input.put("destinations", getJSONDestinations());
            input.put("ignoreSavedFilter", true);
        }
        return input;
    }

    /**
     * Builds one {id, scope} object per selected destination, in the school's order. The array is
     * empty when nothing is selected.
     */
    private JSONArray getJSONDestinations() throws JSONException {
        JSONArray array = new JSONArray();
        for(DECalendarDestination destination : school.getCalendarSelectedDestinations()){
            JSONObject object = new JSONObject();
            object.put("id", destination.getIdDestination());
            object.put("scope", destination.getScope());
            array.put(object);
        }
        return array;
    }

    /**
     * Parses each element with load2, in array order. An element that is not an object makes
     * getJSONObject throw.
     */
    private ArrayList<DECalendarEvent> loadEvents(JSONArray array) throws Exception{
        ArrayList<DECalendarEvent> events = new ArrayList<>();
        int count = array.length();
        for(int i = 0; i < count; i++){
            JSONObject object = array.getJSONObject(i);
            DECalendarEvent event = new DECalendarEvent();
            event.load2(object);
            events.add(event);
        }
        return events;
    }

    /**
     * SEARCH hands the events to the school's search list. Other modes cut the range into blocks,
     * merge them into the week list and then rebuild the school's calendar list.
     */
    private void buildCalendarWeeks(ArrayList<DECalendarEvent> events){
        Calendar calendar = fromDate.toCalendar();
        if(mode == LoadMode.SEARCH) {
            school.buildSearchList(events);
        }else{
            if(mode == LoadMode.RESET){
                school.getCalendarWeeks().clear();
                // RESET starts on the 1st of fromDate's month, so its blocks line up with day 1
                // even when fromDate falls mid-month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            Calendar toCalendar = toDate.toCalendar();
            int insertPosition = 0;
            // Split the range into blocks of up to 7 days that never cross a month end
            while(calendar.compareTo(toCalendar) < 0) {
                DEDate dateFrom = new DEDate(calendar);
                // A block ends 6 days later unless that passes the month end, in which case it
                // ends on the last day; from the 1st of a 31-day month this gives 1–7, 8–14,
                // 15–21, 22–28 and 29–31. A new block starts whenever its first day is before
                // toDate, so the last block may end after toDate.
                if (calendar.get(Calendar.DAY_OF_MONTH) + 6 > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    calendar.add(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, 6);
                }
                DEDate dateTo = new DEDate(calendar);
                // Moves to the day after the block, so the next block starts with no gap or
                // overlap.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                DECalendarWeek week = new DECalendarWeek(dateFrom, dateTo);
                // Every week is offered every event, and checkAndAddEvent decides which ones the
                // week keeps.
                Iterator<DECalendarEvent> it = events.iterator();
                while (it.hasNext()) {
                    DECalendarEvent event = it.next();
                    week.checkAndAddEvent(event);
                }

                switch (mode) {
                    case RESET:
                    case NEXT:
                        school.getCalendarWeeks().add(week);
                        break;
                    case PREVIOUS:
                        // PREVIOUS inserts at a rising index, so the new blocks stay in ascending
                        // order ahead of the existing weeks.
                        school.getCalendarWeeks().add(insertPosition, week);
                        insertPosition++;
                        break;
                }
            }
            school.buildCalendarList();
        }
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        // events starts empty, so a failed response, or one without data, still rebuilds the
        // weeks; in RESET mode that leaves the list filled with empty blocks.
        ArrayList<DECalendarEvent> events = new ArrayList<>();
        if(response.isResponseOk()) {
            if(responseObject.has("data")){
                JSONObject data = responseObject.getJSONObject("data");
                events = loadEvents(data.getJSONArray("events"));
                // The service's saved destination filter is applied to the school only on RESET
                // responses.
                if((mode == LoadMode.RESET)&&(data.has("filter"))){
                    JSONObject filter = data.getJSONObject("filter");
                    if(filter.has("destinations")) {
                        JSONArray array = filter.getJSONArray("destinations");
                        school.loadSelectedDestinations(array);
                    }
                }
            }
        }
        buildCalendarWeeks(events);
    }

    public DESchool getSchool(){
        return school;
    }

    public DEDate getReferenceDate(){
        return referenceDate;
    }
}
