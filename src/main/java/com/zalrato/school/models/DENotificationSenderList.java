/*
 * Indexes message contacts by id in two SparseArrays, one for responsibles and one for school
 * staff, so the same id can appear once in each. Both load overloads build DENotificationSender
 * objects from a "contacts" array and route each one by isResponsible. save writes all of them
 * back as one array, staff first. get(i) and size() present the two maps as a single flat
 * sequence.
 */
package com.zalrato.school.models;

import android.util.SparseArray;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationSenderList {
	private SparseArray<DENotificationSender> schoolStaff = new SparseArray<DENotificationSender>();
	private SparseArray<DENotificationSender> responsibles = new SparseArray<DENotificationSender>();
	
	DENotificationSender getContact(int idContact, boolean isResponsible) {
		if (isResponsible) {
			return responsibles.get(idContact);
		}
		else {
			return schoolStaff.get(idContact);
		}
	
	}
	
	/**
	 * A second contact with the same id in the same group replaces the first.
	 */
	private void append(DENotificationSender contact) {
		if (contact.isResponsible()) {
			this.responsibles.append(contact.getIdContact(), contact);
		}
		else {
			this.schoolStaff.append(contact.getIdContact(), contact);
		}
	}
	
	public void clear() {
		this.responsibles.clear();
		this.schoolStaff.clear();
	}
	
	/**
	 * Clears even when "contacts" is absent. A contact that fails to load aborts the rest and
	 * leaves the earlier ones in place.
	 */
	public void load(JSONObject jobj) throws Exception {
		this.clear();
		// get and check if has content
		if (jobj.has("contacts")) {
			JSONArray mArray = jobj.getJSONArray("contacts");
			for (int i=0; i < mArray.length(); i++) {
				JSONObject msgObj = mArray.getJSONObject(i);
				DENotificationSender contact = new DENotificationSender();
				contact.load(msgObj);
				
				append(contact);
			}
		}
	}
	
	public void save(JSONObject jobj) throws JSONException {
		JSONArray mArray = new JSONArray();

		int size = size();
		
		for (int i = 0; i < size; i++) {
			JSONObject msgObject = new JSONObject();
			DENotificationSender contact = this.get(i);
			contact.save(msgObject);
			mArray.put(msgObject);
		}
		
		jobj.put("contacts", mArray);
	}

	public int size() {
		return this.schoolStaff.size() + this.responsibles.size();
	}

	/**
	 * Staff occupy flat indexes 0 to staff size minus one, and responsibles follow. With 3 staff
	 * and 2 responsibles, get(4) returns responsibles.valueAt(1). Within each group the order is
	 * ascending id, because SparseArray keeps its keys sorted.
	 */
	DENotificationSender get(int i) {
		if (i < this.schoolStaff.size()) {
			return this.schoolStaff.valueAt(i);
		}
		
		int idx = i - this.schoolStaff.size();
		
		return this.responsibles.valueAt(idx);
	}

	/**
	 * Searches staff only, so a responsible flagged isMe is never returned; null means no staff
	 * contact matched.
	 */
	public DENotificationSender getMyContact() {
		int size = this.schoolStaff.size();
		
		for(int i = 0; i < size; i++) {
			if (this.schoolStaff.valueAt(i).isMe()) {
				return this.schoolStaff.valueAt(i);
			}
		}
		
		return null;
	}

	/**
	 * Clears only when "contacts" is present, unlike the org.json overload, so a node without that
	 * key keeps the current contacts.
	 */
	public void load(JsonNode jnode) {
		
		if (jnode.has("contacts")) {
			this.clear();

			JsonNode mcArray = jnode.get("contacts");
			for(JsonNode msgNode : mcArray ) {
				DENotificationSender contact = new DENotificationSender();
				contact.load(msgNode);
				append(contact);
			}
		}
	}	
}
