/*
 * Creates a professional on the server through the "school" service's "createProfessional"
 * operation and uploads its image in the same request. The constructor marks both the professional
 * and its image as executing. getInputServiceParameter writes the professional and its classes
 * into one data object along with a JPEG descriptor. onServiceFinished copies the server-assigned
 * id, register code and media id back into the model and saves the image, or marks both as
 * errored.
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

public class DEProfessionalCreator extends DEServiceCallerImageSet {

	private DEProfessional professional = null;

	public DEProfessionalCreator( Activity activity, DEProfessional professional ){

		super(activity, "school", "createProfessional");

		professional.setServiceStatus( DEServiceStatus.EXCECUTING );
		professional.getImage().setServiceStatus( DEServiceStatus.EXCECUTING );

		this.professional=professional;

	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();
		JSONObject data = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );

		// Both calls write into the same data object, so a key written by both keeps the second
		// value.
		professional.save( data );
		professional.saveProfessionalClasses( data );

		data.put("mimeType", "image/jpeg");
		data.put("bytes", "");

		requestData.put("data", data );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			// All three keys are read before any status changes, so a missing key throws and
			// leaves both the professional and its image at executing.
			JSONObject result = response.getJSONObject("data");
			int idMedia = result.getInt("idMedia");
			int id =  result.getInt("idProfessional");
			String code = result.getString("registerCode");

			this.professional.setServiceStatus( DEServiceStatus.COMPLETED );
			this.professional.setId( id );
			this.professional.setIsNew( false );
			this.professional.setRegisterCode( code );

			DEImage image = this.professional.getImage();
			image.setServiceStatus( DEServiceStatus.COMPLETED );
			image.setIdMedia(idMedia);
			image.saveImage();

		}else{

			this.professional.getImage().setServiceStatus( DEServiceStatus.ERROR );
			this.professional.setServiceStatus( DEServiceStatus.ERROR );

		}

	}

	/**
	 * Returns the professional's image, or null when it has none.
	 */
	public DEImage getImage(){
		if( professional.getImage() != null ){
			return professional.getImage();
		}
		return null;
	}

	public DEProfessional getProfessional() {
		return professional;
	}





}
