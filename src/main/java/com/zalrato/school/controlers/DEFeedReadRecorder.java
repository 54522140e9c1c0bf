/*
 * Reports to the timeline service that the posts currently held by a DETimelineHolder have been
 * read, sending their feed ids with the stored credentials; the response changes no local state.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEFeedReadRecorder extends DEServiceCaller {
	private DETimelineHolder timelineHolder;

	public DEFeedReadRecorder(Activity activity, DETimelineHolder timeline) {
		super(activity, "timelineService", "setPostsAsRead");
		this.timelineHolder = timeline;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode",DEUserPreferences.getRegisterCode(super.activity));
		parameters.put("password",DEUserPreferences.getPassword(super.activity));
		JSONObject data = new JSONObject();
		JSONArray postList = new JSONArray();
		// The posts collection is iterated as plain objects, so only DEPost entries contribute
		// ids, in list order. With none, an empty feeds array is sent.
		for (Object object : timelineHolder.getPosts()) {
			if (object instanceof DEPost) 
				postList.put(((DEPost)object).getIdFeed());
		}
		
		data.put("feeds", postList);
		parameters.put("data", data);
		
		return parameters;
	}

	@Override
	protected String getServiceAddress() {
		return "https://school-services.example/services/timeline/timelineService.php";
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
	}
}
