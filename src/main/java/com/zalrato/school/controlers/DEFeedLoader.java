/*
 * Fetches a page of timeline posts and loads it into a DETimelineHolder. The constructor marks the
 * posts as loading at the top or at the bottom. getInputServiceParameter sends the stored
 * credentials plus optional paging, search, post-type, date and timeline filters.
 * onServiceFinished clears the loading mark and hands the returned data array to the holder,
 * telling it to clear the list, add at the top or add at the bottom.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEFeedLoader extends DEServiceCaller {

	private DETimelineHolder timelineHolder;
	private DEPost beforePost;
	private DEPost afterPost;
	private DEDate postDate;
	private String searchTerm;

	public DEFeedLoader(Activity activity, DETimelineHolder timelineHolder,
			DEPost beforePost, DEPost afterPost, String searchTerm,
			DEDate postDate) {
		super(activity, "timelineService", "getFeed");

		// A page before a post loads at the bottom. A page after a post and a load with no
		// reference post both show loading at the top.
		if (beforePost != null)
			timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_BOTTOM);
		else 
			timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_TOP);

		this.searchTerm = searchTerm;
		this.timelineHolder = timelineHolder;
		this.beforePost = beforePost;
		this.afterPost = afterPost;
		this.postDate = postDate;
		this.multipleThreadsEnabled = true;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode",DEUserPreferences.getRegisterCode(super.activity));
		parameters.put("password", DEUserPreferences.getPassword(super.activity));
		JSONObject data = new JSONObject();
		// Each filter is sent only when it is set. A loader built with none of them sends only the
		// selected timelines, if there are any.
		if (beforePost != null)
			data.put("beforePageIndex", beforePost.getPageIndex());
		if (afterPost != null)
			data.put("afterPageIndex", afterPost.getPageIndex());
		if ((searchTerm != null ) && (!searchTerm.isEmpty()))
			data.put("searchTerm", searchTerm);
		JSONArray postTypeFilter = timelineHolder.getFeedPostTypeFilter(); 
		if (postTypeFilter != null)
			data.put("postTypeFilter", postTypeFilter);
		if (postDate != null) 
			data.put("postDate", postDate.toString());
		
		addTimelinesFilter(data);
		
		parameters.put("data", data);
		
		return parameters;
	}

	private void addTimelinesFilter(JSONObject data) throws JSONException {
		ArrayList<DETimeline> timelines = timelineHolder.getSelectedTimelines();
		// With no timeline selected, the timelineFilter key is left out entirely rather than sent
		// empty.
		if (timelines.size() > 0) {
			JSONArray timelineFilter = new JSONArray();
			for (DETimeline timeline : timelines)
				timelineFilter.put(timeline.getIdTimeline());
			
			data.put("timelineFilter", timelineFilter);
		}
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
		if (response.isResponseOk()) {
			// 0: no reference post, 1: before a post, 2: after a post
			int loadOption = DETimelineHolder.METHOD_CLEAR_LIST;
					
			// If both reference posts are set, beforePost wins and the page is added at the
			// bottom.
			if ((beforePost != null) || (afterPost != null)) {
				if (beforePost != null)
					loadOption = DETimelineHolder.METHOD_ADD_BOTTOM;
				else
					loadOption = DETimelineHolder.METHOD_ADD_TOP;
			}
			timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_NONE);
			timelineHolder.loadFeed(jsonServiceResult.getJSONArray("data"), 
					loadOption);
		}
	}
	
	@Override
	protected String getServiceAddress() {
		return "https://school-services.example/services/timeline/timelineService.php";
	}
}
