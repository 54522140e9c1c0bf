/*
 * Pages through the timelines the user can publish to with the "timelineService"
 * "getTimelinesProfessionalCanPublish" operation. It mirrors the followed-timelines loader but
 * works on the holder's publish list. Building the request clears that list for page index 0 and
 * sets it to bottom-loading. A successful response loads any returned array and clears the loading
 * state.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimelinesToPublishLoader extends DEServiceCaller {

    private DETimelineHolder timelineHolder = null;
    private String searchTerm = null;
    int pageSize = 0, pageIndex = 0;
    /**
     * Both sizes are 40, so the first and later pages ask for the same number of timelines.
     */
    public static int TIMELINES_DEFAULT_PAGE_SIZE = 40, INITIAL_TIMELINE_PAGE_SIZE = 40;

    public DETimelinesToPublishLoader(Activity activity, DETimelineHolder timelineHolder, String searchTerm, int pageSize, int pageIndex) {
        super(activity, "timelineService", "getTimelinesProfessionalCanPublish");
        this.pageSize = pageSize;
        this.timelineHolder = timelineHolder;
        this.searchTerm = searchTerm;
        this.pageIndex = pageIndex;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        // The search term is sent only when it is non-null and non-empty.
        if (searchTerm != null && !searchTerm.isEmpty())
            data.put("searchTerm", searchTerm);
        data.put("pageSize", pageSize);
        // Page index 0 is omitted, so a first-page request carries only pageSize and any search
        // term.
        if (pageIndex > 0)
            data.put("pageIndex", pageIndex);
        result.put("data", data);

        // First page replaces the current list
        if (this.pageIndex == 0)
            timelineHolder.getPublishTimelines().clear();

        // This status stays in place if the response fails, because only the success path resets
        // it.
        timelineHolder.getPublishTimelines().setStatus(DETimelineHolder.LOANDING_BOTTOM);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject result) throws Exception {
        if (response.isResponseOk()) {
            // A successful reply without "data" still ends loading, leaving the list as it was.
            if (result.has("data")) {
                JSONArray data = result.getJSONArray("data");
                timelineHolder.loadPublishTimelines(data);
            }
            // Set after loading, so an exception from loadPublishTimelines leaves the list in
            // bottom-loading state.
            timelineHolder.getPublishTimelines().setStatus(DETimelineHolder.LOANDING_NONE);
        }
    }

    @Override
    protected String getServiceAddress() {
        // Same timeline-service endpoint as the other timeline loaders.
        return "https://service-host.example/services/timeline/timelineService.php";
    }

}
