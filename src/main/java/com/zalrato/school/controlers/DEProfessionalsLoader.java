/*
 * Loads the school's professionals through the "school" service's "getProfessionals" operation,
 * sending only the stored credentials. On success the reply's data object is loaded into the
 * loader's own DESchool. On failure that school stays as constructed, and getSchool returns it in
 * both cases.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEProfessionalsLoader extends DEServiceCaller {

	/**
	 * Each loader creates its own school, so a load fills a new school rather than adding to an
	 * existing one.
	 */
	private DESchool school = new DESchool();

	public DEProfessionalsLoader( Activity activity ){

		super(activity, "school", "getProfessionals");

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

			this.school.loadProfessionals( response.getJSONObject("data") );

		}

	}

	public DESchool getSchool() {
		return school;
	}


}
