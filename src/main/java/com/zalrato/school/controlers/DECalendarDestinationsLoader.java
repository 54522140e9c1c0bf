package com.zalrato.school.controlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of calendar destinations into the school's destination list. load and search
 * replace the list once the reply arrives; nextPage appends to it. The list status is
 * STATUS_LOADING while the request runs and STATUS_NONE once it ends.
 */
public class DECalendarDestinationsLoader extends DEServiceCaller {

    private static final int PAGE_SIZE = 30;

    private DESchool school;
    private String searchTerm = null;
    private int pageOffset = 0;

    public DECalendarDestinationsLoader(Activity activity, DESchool school) {
        super(activity, "calendarService", "getDestinations");
        this.school = school;
    }

    /**
     * First page, without a search term.
     */
    public void load() {
        searchTerm = null;
        pageOffset = 0;
        start();
    }

    /**
     * The page after the destinations already held.
     */
    public void nextPage() {
        pageOffset = school.getCalendarDestinations().size();
        start();
    }

    /**
     * First page of the destinations matching term.
     */
    public void search(String term) {
        searchTerm = term;
        pageOffset = 0;
        start();
    }

    private void start() {
        school.getCalendarDestinations().setStatus(DECalendarDestination.STATUS_LOADING);
        doExecute();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("pageSize", PAGE_SIZE);
        input.put("pageOffset", pageOffset);
        // An empty search term sends no key.
        if ((searchTerm != null) && (!searchTerm.isEmpty())) {
            input.put("searchTerm", searchTerm);
        }
        return input;
    }

    @Override
    public void onServiceFinished(final DEServiceResponse response, JSONObject responseObject) throws Exception {
        final ArrayList<DECalendarDestination> page = new ArrayList<>();
        if (response.isResponseOk()) {
            JSONArray destinations = responseObject.getJSONObject("data").getJSONArray("destinations");
            for (int i = 0; i < destinations.length(); i++) {
                DECalendarDestination destination = new DECalendarDestination();
                destination.load(destinations.getJSONObject(i));
                page.add(destination);
            }
        }
        // The screens show this list, so it changes on the UI thread, just before they hear of the reply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response.isResponseOk()) {
                    // A first page replaces the list; a later page is appended to it.
                    if (pageOffset == 0) {
                        school.getCalendarDestinations().clear();
                    }
                    school.getCalendarDestinations().addAll(page);
                }
                // Reset on failure too, so the loading row goes away and the list can be asked again.
                school.getCalendarDestinations().setStatus(DECalendarDestination.STATUS_NONE);
            }
        });
    }

    public DESchool getSchool() {
        return school;
    }

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }
}
