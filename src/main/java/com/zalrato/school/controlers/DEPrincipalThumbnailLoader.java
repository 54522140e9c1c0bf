/*
 * Fetches the principal's thumbnail through the "school" service's "getPrincipalThumbnailRawData"
 * operation, sending only the stored credentials. The image-getting base class supplies the
 * fetched image through getImage. onServiceFinished copies that bitmap onto the principal's own
 * image, or marks the principal's image as errored. setPrincipal must be called before the reply
 * arrives, otherwise both branches do nothing.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEProfessional;

import org.json.JSONObject;

public class DEPrincipalThumbnailLoader extends DEServiceCallerImageGet{

	DEProfessional principal = null;

	public DEPrincipalThumbnailLoader( Activity activity){
		super(activity, "school", "getPrincipalThumbnailRawData");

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

			// This getImage is the inherited one, not the principal's, so the bitmap has to be
			// copied across into the model.
			DEImage image = this.getImage();

			if( this.principal != null ){
				this.principal.getImage().setBitmapImage( image.getBitmapImage() );
			}



		}else{

			if( this.principal != null ){
				this.principal.getImage().setServiceStatus( DEServiceStatus.ERROR );
			}

		}

	}


	public DEProfessional getPrincipal() {
		return principal;
	}

	public void setPrincipal(DEProfessional principal) {
		this.principal = principal;
	}



}
