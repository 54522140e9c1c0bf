/*
 * Loads the medicines for one date from the "school" service's getMedicines operation into the
 * given DESchool, then sets Android alarms from them. The request carries the stored credentials
 * and the date as its toString text. The reply is applied only when it is OK and a school was
 * supplied; otherwise the school is left unchanged.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEMedicinesLoader extends DEServiceCaller {
	
	private DESchool school = null;
	DEDate date;

	public DEMedicinesLoader(Activity activity, DESchool school, DEDate date) {
		super (activity, "school", "getMedicines");
        this.date = date;
        this.school = school;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
		
		params.put("registerCode",  DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
        params.put("date", date.toString());

		return params;
	}

	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
	
		if (serviceResponse.isResponseOk() && school != null) {
			JSONObject data = outputParameters.getJSONObject("data");
            school.loadMedicines(data);
            school.setAndroidAlarms(activity);
		}
	}
   
}
