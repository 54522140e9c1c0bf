/*
 * Sends one notification message and writes the server-assigned identifiers back onto it. The
 * constructor marks the message SENDING. The file-name setters must be called before execution,
 * because getInputServiceParameter reads those fields. An ok reply marks the message SENT and
 * copies the id, media details, URLs and removal right onto it. Any other reply marks it ERROR.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessage;

import org.json.JSONObject;

public class DENotificationSender extends DEServiceCaller {

	private DENotificationMessage message = null;
	private String schoolFileName = null;
	private String thumbnailFileName = null;

	public DENotificationSender(Activity activity, DENotificationMessage m) {
		super(activity, "notifications", "sendNotification");
		m.setSendStatus(DENotificationMessage.SendStatus.SENDING);
		message = m;
	}

	public void setSchoolFileName(String schoolFileName) {
		this.schoolFileName = schoolFileName;
	}

	public void setThumbnailFileName(String thumbnailFileName) {
		this.thumbnailFileName = thumbnailFileName;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {

		if (dtoResponse.isResponseOk()) {

			message.setSendStatus(DENotificationMessage.SendStatus.SENT);

			// These org.json getters throw when a key is missing, so a reply without any of these
			// five fields leaves the handler after the status is already SENT.
			JSONObject data = inputServiceParameters.getJSONObject("data");
			int idNotification = data.getInt("idNotification");
			int idMedia = data.getInt("idMedia");
			String mediaURL = data.getString("mediaURL");
			String thumbnailURL = data.getString("thumbnailURL");
			String mediaStatus = data.getString("mediaStatus");

			message.setIdMessage(idNotification);
			message.getImage().setIdMedia(idMedia);
			message.getImage().setMediaStatus(mediaStatus);
			message.setMediaURL(mediaURL);
			message.setThumbnailURL(thumbnailURL);

			// Defaults to false when the server leaves the flag out.
			boolean canRemove = data.has("canRemove") && data.getBoolean("canRemove");
			message.setCanRemove(canRemove);

			// JPEG images are saved locally once the image carries the server's media id and
			// status.
			if (message.getMimeType().equals("image/jpeg"))
				message.getImage().saveImage();
			else if (message.getMimeType().equals("video/mp4"))
				;
		}
		else
			message.setSendStatus(DENotificationMessage.SendStatus.ERROR);
	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();
		JSONObject data = new JSONObject();

		inputData.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		inputData.put("password", DEUserPreferences.getPassword(activity));

		data.put("mimeType", message.getMimeType());
		// Only plain text travels inline in "bytes"; other types send an empty string and point at
		// uploaded files through the file-name keys.
		if (message.getMimeType().equals("text/plain"))
			data.put("bytes", message.getMessage());
		else
			data.put("bytes", "");

		if (schoolFileName != null)
			data.put("schoolFileName", schoolFileName);

		if (thumbnailFileName != null)
			data.put("thumbnailFileName", thumbnailFileName);

		// originalFileName is omitted when null or empty.
		String origFile = message.getOriginalFileName();
		if (origFile != null && !origFile.isEmpty())
			data.put("originalFileName", origFile);

		// send scope
		String sendScope = message.getSendScope();
		data.put("sendScope", sendScope);
		// Adds the destination ids for the scope; an unlisted scope sends only sendScope.
		switch (sendScope){
			case "Student":
				data.put("idStudent", message.getSendIdStudent());
				break;
			case "Class":
				data.put("idClass", message.getSendIdClass());
				break;
			case "Direct":
				data.put("idReferenceDestination", message.getSendIdDestination());
				break;
			case "ResponsibleChannel":
				data.put("idReferenceDestination", message.getSendIdDestination());
				data.put("idChannel", message.getSendIdChannel());
				break;
			case "ExternalChannel":
				data.put("idChannel", message.getSendIdChannel());
				break;

			case "Group":
				data.put("idChannel", message.getSendIdChannel());
				break;

		}

		// Any scope with a positive channel id carries idChannel, which rewrites the same key for
		// the three channel scopes above.
		if (message.getSendIdChannel() > 0)
			data.put("idChannel", message.getSendIdChannel());

		inputData.put("data", data);

		return inputData;
	}

	public DENotificationMessage getMessage() {
		return message;
	}

	@Override
	protected String getServiceAddress() {
		return "https://services.example/services/school/notifications";
	}
}
