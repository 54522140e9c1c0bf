/*
 * Uploads a new image for the principal through the "school" service's "setPrincipalImage"
 * operation, building on the image-setting caller base class. The constructor marks the
 * principal's image as executing. getInputServiceParameter sends the stored credentials plus a
 * JPEG descriptor. onServiceFinished records the returned media id and saves the image, or marks
 * the image as errored, and getImage gives the base class the principal's image.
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

public class DEPrincipalImageRecorder extends DEServiceCallerImageSet {

	private DEProfessional principal = null;


	public DEPrincipalImageRecorder( Activity activity, DEProfessional principal ){

		super(activity, "school", "setPrincipalImage");
		// The status is set on the argument before the field is assigned, so the image reads as
		// executing from construction on; a null principal throws here.
		principal.getImage().setServiceStatus( DEServiceStatus.EXCECUTING );
		this.principal = principal;

	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();
		JSONObject data = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );

		data.put("mimeType", "image/jpeg");
		data.put("bytes", "");

		requestData.put("data", data );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		DEImage image = principal.getImage();

		if( r.isResponseOk() ){

			// The media id is read before any status change, so a reply without data.idMedia
			// throws and leaves the image at executing.
			int idMedia = response.getJSONObject("data").getInt("idMedia");
			image.setServiceStatus( DEServiceStatus.COMPLETED );
			image.setIdMedia( idMedia );
			image.saveImage();

		}else{
			image.setServiceStatus( DEServiceStatus.ERROR );
		}

	}

	public DEImage getImage(){
		return principal.getImage();
	}
}
