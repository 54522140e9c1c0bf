/*
 * Saves edits to a professional through the "school" service's "setProfessionalData" operation. It
 * builds the same payload shape as the creator: the professional's fields, its classes and a JPEG
 * descriptor, all under data. Unlike the creator, it marks only the professional as executing, not
 * its image. onServiceFinished does not read the reply body; it sets the professional to completed
 * or errored, and getImage gives the base class the professional's image.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEProfessional;

import org.json.JSONObject;

public class DEProfessionalRecorder extends DEServiceCallerImageSet {

	private DEProfessional professional = null;

	public DEProfessionalRecorder( Activity activity, DEProfessional professional ){

		super(activity, "school", "setProfessionalData");
		professional.setServiceStatus( DEServiceStatus.EXCECUTING );
		this.professional = professional;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject jsonRequestData = new JSONObject();
		jsonRequestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		jsonRequestData.put("password", DEUserPreferences.getPassword( super.activity ) );

		JSONObject jsonData = new JSONObject();
		// Credentials sit at the top level while the professional's fields go under data, matching
		// the other school operations.
		professional.save( jsonData );
		professional.saveProfessionalClasses( jsonData );

		jsonData.put("mimeType", "image/jpeg");
		jsonData.put("bytes", "");
		jsonRequestData.put("data", jsonData );

		return jsonRequestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			this.professional.setServiceStatus( DEServiceStatus.COMPLETED );

		}else{

			this.professional.setServiceStatus( DEServiceStatus.ERROR );

		}

	}

	public DEProfessional getProfessional() {
		return professional;
	}

	@Override
	public DEImage getImage() {
		return professional.getImage();
	}
}
