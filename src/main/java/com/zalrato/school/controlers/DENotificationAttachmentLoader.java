/*
 * Downloads a notification message's attachment from the message's media URL into a local file
 * through DEServiceCallerFileGet. Progress goes to an observer built for the same message. The
 * request parameters name the media by the message image's idMedia together with the register
 * code. onServiceFinished is empty, so this class adds no handling of its own once the download
 * ends.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationMessage;
import com.zalrato.school.views.DENotificationDownloadProgressObserver;

import java.io.File;

import org.json.JSONObject;

public class DENotificationAttachmentLoader extends DEServiceCallerFileGet {
	
	private DENotificationMessage message;

	
	public DENotificationAttachmentLoader(Activity activity, DENotificationMessage message, File localFile) {
		super (activity, message.getMediaURL(), localFile);
		this.message = message;
		this.setProgressObserver(new DENotificationDownloadProgressObserver(message)); 
		

	}
	
	/**
	 * Overwrites the inherited response with an OK one.
	 */
	public void setResponseToOK ( ) {
		this.serviceResponse = new DEServiceResponse(true);
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
		
		
		params.put("registerCode", getRegisterCode());
		params.put("idMedia", this.message.getImage().getIdMedia());
		

		return params;
	}

	


	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
		
            
		
	}

	public DENotificationMessage getMessage() {
		return this.message;
	}
}
