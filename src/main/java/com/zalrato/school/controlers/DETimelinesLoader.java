/*
 * Pages through the timelines the user follows with the "timelineService" "getFollowedTimelines"
 * operation. The search term, page size and page index are fixed per instance.
 * getInputServiceParameter builds the request and also prepares the holder's followed list: a
 * first-page request clears it, and every request sets it to bottom-loading. A successful response
 * passes the returned array to loadFollowedTimelines.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimelinesLoader extends DEServiceCaller {

    private DETimelineHolder timelineHolder = null;
    private String searchTerm = null;
    int pageSize = 0, pageIndex = 0;
    /**
     * Public static values; DETimelineScreenLoader reads INITIAL_TIMELINE_PAGE_SIZE for its first
     * followed page.
     */
    public static int TIMELINES_DEFAULT_PAGE_SIZE = 10, INITIAL_TIMELINE_PAGE_SIZE = 20;

    public DETimelinesLoader(Activity activity, DETimelineHolder timelineHolder, String searchTerm, int pageSize, int pageIndex) {
        super(activity, "timelineService", "getFollowedTimelines");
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
        if (searchTerm != null && !searchTerm.isEmpty())
            data.put("searchTerm", searchTerm);
        data.put("pageSize", pageSize);
        // Page index 0 is left out of the request, so the server sees the first page as having no
        // pageIndex.
        if (pageIndex > 0)
            data.put("pageIndex", pageIndex);
        result.put("data", data);

        // First page replaces the current list
        if (this.pageIndex == 0)
            timelineHolder.getFollowedTimelines().clear();

        timelineHolder.getFollowedTimelines().setStatus(DETimelineHolder.LOANDING_BOTTOM);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject result) throws Exception {
        if (response.isResponseOk()) {
            // The reply's "data" is an array of timelines here, not an object.
            JSONArray data = result.getJSONArray("data");
            if (data != null)
                timelineHolder.loadFollowedTimelines(data);
        }
    }

    @Override
    protected String getServiceAddress() {
        return "https://service-host.example/services/timeline/timelineService.php";
    }
}
