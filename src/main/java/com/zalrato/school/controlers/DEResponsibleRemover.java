/*
 * Deletes a responsible through the "school" service's "deleteResponsible" operation, sending its
 * id with the stored credentials. The constructor marks the responsible as executing. A successful
 * reply deletes the school's entry keyed by that id and marks the responsible completed, while a
 * failure only marks it errored.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEResponsibleRemover extends DEServiceCaller {

	private DESchool school = null;
	private DEResponsible responsible = null;

	public DEResponsibleRemover( Activity activity, DEResponsible responsible, DESchool school){

		super(activity, "school", "deleteResponsible");

		responsible.setServiceStatus( DEServiceStatus.EXCECUTING );
		this.responsible = responsible;
		this.school = school;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );
		requestData.put("idResponsible", this.responsible.getId() );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			// Deletion goes by the id key, unlike DEProfessionalRemover, which removes by object.
			// A responsible still under the Integer.MAX_VALUE placeholder id would therefore
			// delete that key.
			this.school.getResponsibles().delete( this.responsible.getId() );
			this.responsible.setServiceStatus( DEServiceStatus.COMPLETED );

		}else{

			this.responsible.setServiceStatus(DEServiceStatus.ERROR);


		}

	}

	public DEResponsible getResponsible() {
		return responsible;
	}


}
