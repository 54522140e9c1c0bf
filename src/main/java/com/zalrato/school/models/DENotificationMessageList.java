/*
 * Holds the notification messages exchanged with one contact, the owner. It loads them from a
 * Jackson tree and saves them through org.json under the "notifications" and "serviceStatus" keys.
 * While loading, it collects the ids of unread messages not sent by the current user.
 * confirmReadNotifications later marks matching messages read and records that a confirmation went
 * out. Only messages and serviceStatus are saved, so newNotificationIds, confirmReadSent and
 * previousMessagesEnabled start from their defaults on every new instance.
 */
package com.zalrato.school.models;

import com.zalrato.common.services.DEServiceStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationMessageList {
	private ArrayList<DENotificationMessage> messages = new ArrayList<DENotificationMessage>();
	/**
	 * Ids gathered by load; it grows across repeated load calls and nothing in this class clears
	 * it.
	 */
	private ArrayList<Integer> newNotificationIds = new ArrayList<Integer>();
	/**
	 * Set to true once confirmReadNotifications matches at least one message; load resets it to
	 * false whenever it finds a new unread message.
	 */
	private boolean confirmReadSent = false;
	private boolean previousMessagesEnabled = true;
	
	/**
	 * Stays UNKNOWN until load or setServiceStatus sets it.
	 */
	private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
	
	private DENotificationContact owner;
	
	DENotificationMessageList(DENotificationContact owner) {
		this.owner = owner;
	}
	
	public DENotificationContact getOwner() {
		return owner;
	}
	
	public ArrayList<DENotificationMessage> getMessages() {
		return this.messages;
	}
	
	public ArrayList<Integer> getNewNotificationIds() {
		return this.newNotificationIds;
	}
	
	public boolean isConfirmReadSent() {
		return this.confirmReadSent;
	}
	
	/**
	 * Linear scan that returns true as soon as any loaded message has this draft index.
	 */
	public boolean hasDraft(int draftIndex) {
		for (DENotificationMessage message : this.messages) {
			if (message.getDraftIndex() == draftIndex) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares every message with every id, so the work is messages times ids. Ids that match no
	 * message are ignored, and confirmReadSent keeps its value when nothing matches.
	 */
	void confirmReadNotifications(ArrayList<Integer> notificationIds) {
		int count = notificationIds.size();
		// for each loaded message
		int size = this.messages.size();
		for (int i = 0; i < size; i++) {
			DENotificationMessage message = this.messages.get(i);
			for (int m = 0; m < count; m++) {
				if (notificationIds.get(m).equals(message.getIdMessage())) {
					message.setIsRead(true);
					this.confirmReadSent = true;
				}				
			}
		}

	}
	
	/**
	 * Appends to the existing list instead of replacing it, then re-sorts all messages by
	 * DENotificationMessage's natural order. A null node or a missing "notifications" key leaves
	 * the messages untouched.
	 */
	public void load(JsonNode jnode, DENotificationSenderList contacts) {
		
		if (jnode !=  null) {
			JsonNode mArray = jnode.get("notifications");
			if (mArray !=  null) {
				for(JsonNode msgNode : mArray ) {
					DENotificationMessage message = new DENotificationMessage();
					message.load(msgNode, contacts);
					this.messages.add(message);
					
					// if unread and not from me...
					if (!message.isRead() && (message.getFrom() == null || !message.getFrom().isMe())) {
						newNotificationIds.add(message.getIdMessage());
						this.confirmReadSent = false;
					}
				}
				
				// SORT notifications
				Collections.sort(messages);
			}
			
			JsonNode snode = jnode.get("serviceStatus");
			if (snode !=  null) {
				// valueOf needs the exact enum constant name and throws IllegalArgumentException
				// for any other text.
				this.serviceStatus = DEServiceStatus.valueOf(snode.asText());
			}
			else {
				// A missing "serviceStatus" key counts as COMPLETED.
				this.serviceStatus = DEServiceStatus.COMPLETED;				
			}
		}
	}
	
	public void save(JSONObject jobject) throws JSONException  {
		JSONArray mArray = new JSONArray();
		
		int size = messages.size();
		
		for (int i = 0; i < size; i++) {
			DENotificationMessage message = messages.get(i);
			JSONObject msgObject = new JSONObject();
			message.save(msgObject);
			mArray.put(msgObject);
		}
		
		jobject.put("notifications", mArray);
		jobject.put("serviceStatus", this.serviceStatus.toString());
	}

	/**
	 * Removes only the first element equal to message, and does nothing when it is absent.
	 */
	public void removeNotification(DENotificationMessage message) {
		int index = this.messages.indexOf(message);
		
		if (index >= 0) {
			this.messages.remove(message);
		}
	}

	public DEServiceStatus getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(DEServiceStatus serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public boolean isPreviousMessagesEnabled() {
		return previousMessagesEnabled;
	}

	public void setPreviousMessagesEnabled(boolean previousMessagesEnabled) {
		this.previousMessagesEnabled = previousMessagesEnabled;
	}

}
