/*
 * Asks the "school" service to remove one notification by sending the stored credentials and the
 * message id; the reply handler is empty, so the message object is left as it is and callers read
 * it through getMessage.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessage;

import org.json.JSONObject;

public class DENotificationRemover extends DEServiceCaller {

	private DENotificationMessage message = null;

	public DENotificationRemover(Activity activity, DENotificationMessage m) {
		super(activity, "school", "removeNotification");
		this.message = m;
	}

	public DENotificationMessage getMessage() {
		return message;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {
	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();

		// Credentials are read when the request is built, not when the object is made.
		inputData.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		inputData.put("password", DEUserPreferences.getPassword(activity));
		inputData.put("idNotification", message.getIdMessage());

		return inputData;
	}
}
