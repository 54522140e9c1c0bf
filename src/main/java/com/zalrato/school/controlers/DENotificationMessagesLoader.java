/*
 * Requests a window of notification messages for one contact and loads the reply into that
 * contact's message list. The constructor reads the stored register code and password and keeps
 * the requested counts. doExecute uses the list's service status as a lock, so only one request
 * per contact runs at a time. getInputServiceParameter builds the request from the contact's scope
 * and filters. The JsonNode reply handler sets the list status, loads the notifications with the
 * school's senders and records how many arrived.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.DENotificationMessageList;
import com.zalrato.school.models.DESchool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.json.JSONObject;

public class DENotificationMessagesLoader extends DEServiceCaller {

	private String registerCode;
	private String password;
	private DENotificationContact messagesOwner = null;
	/**
	 * Number of messages asked for before and after the current position; a value of zero or less
	 * leaves the key out of the request.
	 */
	private int messagesBefore;
	private int messagesAfter;
	private DESchool school;
	/**
	 * Reset to 0 at the start of every reply, so a failed or empty reply reads as 0 through
	 * getLoadedMessageCount.
	 */
	private int loadedMessageCount = 0;

	public static final int MODE_LOADAFTER = 0;
	public static final int MODE_LOADPREVIOUS = 0;
	public static final int MODE_LOADINITIAL = 0;

	public DENotificationMessagesLoader(Activity activity,
										DENotificationContact messagesOwner,
										DESchool school,
										int messagesBefore,
										int messagesAfter) {
		super(activity, "school", "getNotificationMessages");
		registerCode = DEUserPreferences.getRegisterCode(activity);
		password = DEUserPreferences.getPassword(activity);
		this.messagesOwner = messagesOwner;
		this.messagesBefore = messagesBefore;
		this.messagesAfter = messagesAfter;
		this.school = school;
		// The JSONObject reply handler is empty, so all reply handling sits in the JsonNode
		// overload below.
		useJackson = true;
	}

	public DENotificationContact getMessagesOwner() {
		return messagesOwner;
	}

	@Override
	public void doExecute() {

		// The guard checks the contact's shared message list, not this loader, so a second loader
		// for the same contact returns early. The list stays EXCECUTING until the reply handler
		// sets COMPLETED or ERROR.
		if (messagesOwner.getMessageList().getServiceStatus() ==
				DEServiceStatus.EXCECUTING)
			return;
		messagesOwner.getMessageList().setServiceStatus(DEServiceStatus.EXCECUTING);
		super.doExecute();
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JSONObject inputServiceParameters) throws Exception {
	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject inputData = new JSONObject();

		inputData.put("registerCode", registerCode);
		inputData.put("password", password);

		inputData.put("scope", messagesOwner.getScope());
		// Adds the id that matches the scope; ResponsibleChannel sends both a channel and an
		// origin id, and any other scope sends only "scope".
		switch (messagesOwner.getScope()) {
			case "Student":
				inputData.put("idStudent", messagesOwner.getIdStudent());
				break;
			case "Class":
				inputData.put("idClass", messagesOwner.getIdClass());
				break;
			case "Direct":
				inputData.put("idReferenceOrigin", messagesOwner.getIdReferenceOrigin());
				break;
			case "ResponsibleChannel":
				inputData.put("idChannel", messagesOwner.getIdChannel());
				inputData.put("idReferenceOrigin", messagesOwner.getIdReferenceOrigin());
				break;
		}

		// Any scope with a positive channel id carries idChannel; for ResponsibleChannel this
		// rewrites the same key with the same value.
		if (messagesOwner.getIdChannel() > 0)
			inputData.put("idChannel", messagesOwner.getIdChannel());

		if (messagesBefore > 0)
			inputData.put("messagesBefore", messagesBefore);
		if (messagesAfter > 0)
			inputData.put("messagesAfter", messagesAfter);

		// The search term must not be null; an empty term sends no "search" key.
		if (!messagesOwner.getSearchTerm().isEmpty())
			inputData.put("search", messagesOwner.getSearchTerm());

		if (messagesOwner.getIdNotificationInbox() > 0)
			inputData.put("idNotificationInbox", messagesOwner.getIdNotificationInbox());

		return inputData;
	}

	@Override
	public void onServiceFinished(DEServiceResponse dtoResponse, JsonNode inputServiceParameters) throws Exception {

		loadedMessageCount = 0;
		if (!dtoResponse.isResponseOk()) {
			// ERROR lets the next load for this contact start again.
			messagesOwner.getMessageList().setServiceStatus(DEServiceStatus.ERROR);
			return;
		}
		DENotificationMessageList messages = messagesOwner.getMessageList();

		// COMPLETED is set before the reply body is checked, so a reply without "data" or
		// "notifications" still ends the executing state.
		messages.setServiceStatus(DEServiceStatus.COMPLETED);

		if (messages == null || inputServiceParameters == null)
			return;

		JsonNode dataNode = inputServiceParameters.get("data");
		if (dataNode == null)
			return;

		ArrayNode mmArray = (ArrayNode) dataNode.get("notifications");
		if (mmArray == null)
			return;
		// Taken from the array size before load runs, so it counts what the server returned.
		loadedMessageCount = mmArray.size();

		messages.load(dataNode, school.getSenders());

		// An empty reply to a request for earlier messages turns off further backward loading; for
		// example, messagesBefore 20 with 0 notifications returned.
		if (loadedMessageCount == 0 && messagesBefore > 0)
			messages.setPreviousMessagesEnabled(false);
	}

	public int getLoadedMessageCount() {
		return loadedMessageCount;
	}

	public DESchool getNotification() {
		return school;
	}

	public boolean messagesAfterLoaded() {
		return messagesAfter > 0;
	}
}
