/*
 * Loads the list of recipients who have not viewed a notification from the "notifications" service
 * and passes the reply's "data" object to the message. Credentials are read once, at construction.
 * The JSONObject handler does the work; the JsonNode handler is empty.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessage;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONObject;

public class DENotificationWhoDidntViewLoader extends DEServiceCaller {

	private String registerCode;
	private String password;
	private DENotificationMessage notification;

	public DENotificationMessage getNotification() {
		return notification;
	}

	// constructor
	public DENotificationWhoDidntViewLoader(Activity activity, DENotificationMessage m) {
		super(activity, "notifications", "whoDidNotViewNotification");
		registerCode = DEUserPreferences.getRegisterCode(activity);
		password = DEUserPreferences.getPassword(activity);
		this.notification = m;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {
		// Only an ok reply is loaded; getJSONObject throws if "data" is absent.
		if (dtoResponse.isResponseOk())
			notification.loadWhoDidntView(inputServiceParameters.getJSONObject("data"));
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JsonNode inputServiceParameters) throws Exception {
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();

		inputData.put("registerCode", registerCode);
		inputData.put("password", password);
		// Needs the server id of the message, which DENotificationSender writes back after a send.
		inputData.put("idNotification", notification.getIdMessage());

		return inputData;
	}

	@Override
	protected String getServiceAddress() {
		return "https://services.example/services/school/notifications";
	}
}
