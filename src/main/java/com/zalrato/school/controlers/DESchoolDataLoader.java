/*
 * Loads the school's general data through the "school" service's "getSchoolData" operation,
 * sending only the stored credentials. On success the reply's data object is passed to
 * loadSchoolData on a DESchool that each loader creates for itself. On failure that school stays
 * as constructed, and getSchool returns it in both cases.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DESchoolDataLoader extends DEServiceCaller {

	private DESchool school = new DESchool();

	public DESchoolDataLoader( Activity activity ){

		super(activity, "school", "getSchoolData");

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			school.loadSchoolData( response.getJSONObject("data") );

		}

	}

	public DESchool getSchool() {
		return school;
	}

}
