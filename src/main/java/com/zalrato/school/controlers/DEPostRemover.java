/*
 * Deletes a timeline post and, on an ok reply, drops it from the holder's post list. The
 * constructor marks a non-null post as EXCECUTING with the remove operation. A failed reply leaves
 * both marks in place.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DEPostOperation;
import com.zalrato.school.models.DETimelineHolder;

import org.json.JSONObject;

public class DEPostRemover extends DEServiceCaller {

	private DETimelineHolder timelineHolder;
	private DEPost post;

	public DEPostRemover(	Activity activity,
							DETimelineHolder holder,
							DEPost p) {
		super(activity, "timelineService", "deletePost");
		timelineHolder = holder;
		post = p;
		// A null post is accepted; the request then carries an empty "data" object.
		if (p != null) {
			p.setServiceStatus(DEServiceStatus.EXCECUTING);
			p.setOperation(DEPostOperation.OPERATION_REMOVE);
		}
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();
		JSONObject data = new JSONObject();

		inputData.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		inputData.put("password", DEUserPreferences.getPassword(activity));

		if (post != null)
			data.put("idPost", post.getIdPost());

		inputData.put("data", data);

		return inputData;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {

		if (dtoResponse.isResponseOk()) {
			// The post leaves the holder's list only after the server confirms; its status and
			// operation are not changed here.
			timelineHolder.getPosts().remove(post);
		}
	}

	public DEPost getPost() {
		return post;
	}

	@Override
	protected String getServiceAddress() {
		return "https://services.example/services/timeline/timelineService.php";
	}
}
