/*
 * Subject record with an id and a name, read from JSON through the JSONSafe wrapper and written
 * back by save into a new JSONObject under the same two keys.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class DESubject {

	int idSubject;
	String name;

	public DESubject() {
		super();
	}

	public final void load(JSONObject e) throws JSONException {
		JSONSafe b = new JSONSafe(e);

		idSubject = b.getInt("idSubject");
		name = b.getString("name");
	}

	public final JSONObject save() throws Exception {
		JSONObject b = new JSONObject();

		b.put("idSubject", idSubject);
		b.put("name", name);

		return b;
	}

	public int getIdSubject() {
		return idSubject;
	}

	public String getName() {
		return name;
	}

}
