/*
 * Deletes a professional through the "school" service's "deleteProfessional" operation,
 * identifying it by its id. The constructor marks the professional as executing. On success
 * onServiceFinished removes it from the school's professional collection and marks it completed.
 * On failure it only marks the professional as errored and leaves the collection unchanged.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEProfessionalRemover extends DEServiceCaller {

	private DESchool school = null;
	private DEProfessional professional = null;

	public DEProfessionalRemover( Activity activity, DEProfessional professional, DESchool school){

		super(activity, "school", "deleteProfessional");

		professional.setServiceStatus( DEServiceStatus.EXCECUTING );
		this.professional = professional;
		this.school = school;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );
		requestData.put("idProfessional", this.professional.getId() );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			// Only a successful reply touches the school, and the professional is removed before
			// it is marked completed.
			this.school.getProfessionals().remove( this.professional );
			this.professional.setServiceStatus( DEServiceStatus.COMPLETED );

		}else{

			this.professional.setServiceStatus(DEServiceStatus.ERROR);


		}

	}
}
