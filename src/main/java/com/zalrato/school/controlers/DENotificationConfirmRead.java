/*
 * Reports read notifications to the "school" service's confirmReadNotifications operation and
 * applies the reply to the school. The request lists every id from the message list's
 * new-notification ids. Because useJackson is set, the reply is handled by the JsonNode overload
 * of onServiceFinished. That overload passes the "data" node to DESchool.confirmReadNotifications
 * when the response is OK and a school was given, while the JSONObject overload stays empty.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessageList;
import com.zalrato.school.models.DESchool;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONArray;
import org.json.JSONObject;

public class DENotificationConfirmRead extends DEServiceCaller {
	
	private DENotificationMessageList messageList = null;
	private DESchool school;

	public DENotificationConfirmRead(Activity activity, DENotificationMessageList messageList, DESchool school) {
		super(activity, "school", "confirmReadNotifications");
		this.messageList = messageList;
		this.school = school;
        this.useJackson = true;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
		
		params.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
        params.put("notificationsRead", getUnreadJSONArray());
		
		return params;
	}

	/**
	 * Ids are copied in list order, duplicates included, and an empty list sends an empty array.
	 */
	private JSONArray getUnreadJSONArray ( ) {
		JSONArray unreadArray = new JSONArray();
		for (int i=0; i<messageList.getNewNotificationIds().size(); i++) {
			unreadArray.put(messageList.getNewNotificationIds().get(i));
		}
		return unreadArray;
	}

	public DENotificationMessageList getMessageList() {
		return messageList;
	}


    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JsonNode jsonResult) throws Exception {
        if (serviceResponse.isResponseOk() && school != null) {
            this.school.confirmReadNotifications(jsonResult.get("data"));
        }
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
    }
   
}
