/*
 * Creates a timeline post on the server and fills in the fields the server assigns. Both
 * constructors mark the post with the create operation. The status becomes EXCECUTING when the
 * request is built. An ok reply copies the timestamp, page index and id, allows editing, and sets
 * COMPLETED and no operation. Any other reply leaves the post EXCECUTING with the create
 * operation.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DEPostOperation;

import org.json.JSONObject;

public class DEPostRecorder extends DEServiceCaller {

	private DEPost post;

	public DEPostRecorder(Activity activity, DEPost p) {
		super(activity, "timelineService", "createPost");
		post = p;
		post.setOperation(DEPostOperation.OPERATION_CREATE);
	}

	/**
	 * Same as the first constructor, but it also sets the callback that will receive service
	 * events.
	 */
	public DEPostRecorder(DEServiceFragment.ServiceCallback callback, Activity activity, DEPost p) {
		super(activity, "timelineService", "createPost");
		post = p;
		post.setOperation(DEPostOperation.OPERATION_CREATE);
		this.callback = callback;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();
		JSONObject data = new JSONObject();

		inputData.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		inputData.put("password", DEUserPreferences.getPassword(activity));

		data.put("idTimeline", post.getIdTimeline());
		data.put("idPostType", post.getPostType());
		data.put("contentJSON", post.getContentJSON());

		inputData.put("data", data);

		// Set while building the request, so the status changes just before the call goes out, not
		// at construction.
		post.setServiceStatus(DEServiceStatus.EXCECUTING);

		return inputData;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {

		if (dtoResponse.isResponseOk()) {

			// getJSONObject throws if the reply lacks "data"; the remaining fields are read
			// through the JSONSafe wrapper.
			JSONSafe data = new JSONSafe(inputServiceParameters.getJSONObject("data"));

			post.setTimestamp(data.getTimestamp("timestamp"));
			post.setPageIndex(data.getString("pageIndex"));
			post.setIdPost(data.getInt("idPost"));
			// A post made by this user is marked editable without asking the server.
			post.setCanEdit(true);
			post.setServiceStatus(DEServiceStatus.COMPLETED);
			post.setOperation(DEPostOperation.OPERATION_NONE);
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
