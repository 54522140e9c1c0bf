/*
 * Asks the "notifications" service's checkNotificationMediaStatus operation for the current media
 * state of the given messages and writes the results back onto them. The request sends the
 * messages' ids under the key noficationIds. Each entry of the reply's "data" array is matched to
 * messages by idNotification. A matched message gets new thumbnail and media URLs, the new media
 * status on its image, and a cleared bitmap.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DENotificationMediaStatusVerifier extends DEServiceCaller {
	
    private ArrayList<DENotificationMessage> messages;

	public DENotificationMediaStatusVerifier(Activity activity, ArrayList<DENotificationMessage> messages) {
		super (activity, "notifications", "checkNotificationMediaStatus");

		this.messages = messages;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();

		params.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
        JSONArray noficationIds = new JSONArray();
        for (DENotificationMessage message : messages) {
            noficationIds.put(message.getIdMessage());
        }
        params.put("noficationIds", noficationIds);
		return params;
	}



	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {


        if (serviceResponse.isResponseOk()) {
            JSONArray messagesInfo = outputParameters.getJSONArray("data");
            // Each reply entry is compared with every message, so n entries and m messages cost
            // n×m checks. An id that matches no message is ignored, and a message missing from the
            // reply is left untouched.
            for (int i=0; i<messagesInfo.length(); i++){
                JSONObject messageInfo = messagesInfo.getJSONObject(i);
                int idNotification = messageInfo.getInt("idNotification");
                // getString throws a JSONException if any of these keys is missing, which ends the
                // loop with earlier entries already applied.
                String thumbnailURL = messageInfo.getString("thumbnailURL");
                String mediaURL = messageInfo.getString("mediaURL");
                String mediaStatus = messageInfo.getString("mediaStatus");
                for (DENotificationMessage message : messages) {
                    if (message.getIdMessage() == idNotification) {
                        message.setThumbnailURL(thumbnailURL);
                        message.setMediaURL(mediaURL);
                        message.getImage().setMediaStatus(mediaStatus);
                        // The bitmap is cleared so the image no longer holds content loaded before
                        // this status update.
                        message.getImage().setBitmapImage(null);
                    }
                }

            }
        }

	}

    @Override
    protected String getServiceAddress() {
        return "https://api.example/services/school/notifications";
    }



}
