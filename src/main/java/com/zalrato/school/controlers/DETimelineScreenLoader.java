/*
 * Fetches everything the timeline start screen needs in one "getInitialScreenData" call. That
 * covers followed timelines, timelines the user may publish to, the post feed, the user's own
 * author data and the post-type filters. The constructor puts posts into top-loading state and
 * followed timelines into bottom-loading state. A successful response fills the holder and returns
 * both lists to LOANDING_NONE. A failed or null response leaves both in their loading states.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DETimelineHolder;

import org.json.JSONObject;

public class DETimelineScreenLoader extends DEServiceCaller {

    private DETimelineHolder timelineHolder = null;

    public DETimelineScreenLoader(Activity activity, DETimelineHolder timelineHolder) {
        super(activity, "timelineService", "getInitialScreenData");
        this.timelineHolder = timelineHolder;
        // These statuses are set at construction, before the request is sent, so the loading state
        // starts as soon as the loader is created.
        this.timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_TOP);
        this.timelineHolder.getFollowedTimelines().setStatus(DETimelineHolder.LOANDING_BOTTOM);
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        // Shares DETimelinesLoader's initial page size, 20, so later paging continues from the
        // same page length.
        result.put("followedPageSize", DETimelinesLoader.INITIAL_TIMELINE_PAGE_SIZE);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject result) throws Exception {
        // Guards against a null response, unlike the other loaders.
        if ((response != null) && response.isResponseOk()) {
            JSONObject data = result.getJSONObject("data");

            // Cleared first, so the followed list holds only what this response returns.
            timelineHolder.getFollowedTimelines().clear();
            timelineHolder.loadFollowedTimelines(data.getJSONArray("followedTimelines"));
            timelineHolder.loadPublishTimelines(data.getJSONArray("timelinesCanPublish"));
            // METHOD_CLEAR_LIST makes the feed load replace the current posts.
            timelineHolder.loadFeed(data.getJSONArray("posts"), DETimelineHolder.METHOD_CLEAR_LIST);
            timelineHolder.getSelfAuthor().loadFromPost(data.getJSONObject("authorData"));
            timelineHolder.loadPostFilters(data.getJSONArray("postTypesForFilter"));
            // The statuses are reset last, so an exception while loading any section leaves both
            // lists in their loading state.
            timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_NONE);
            timelineHolder.getFollowedTimelines().setStatus(DETimelineHolder.LOANDING_NONE);
        }
    }

    @Override
    protected String getServiceAddress() {
        // Fixed timeline-service endpoint, shared with the other timeline loaders.
        return "https://service-host.example/services/timeline/timelineService.php";
    }
}
