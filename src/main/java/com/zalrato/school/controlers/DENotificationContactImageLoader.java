/*
 * Fetches a notification sender's thumbnail from getNotificationContactThumbnailRawBytes and
 * stores it on that sender's image. setContact must be called before the request is built, because
 * getInputServiceParameter reads the contact's id and responsible flag. setContact also marks the
 * contact's image as EXCECUTING. On an OK reply, the fetched bitmap is copied into the contact's
 * image, which is then saved and converted to a rounded form, in that order.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DENotificationSender;

import org.json.JSONObject;

public class DENotificationContactImageLoader extends DEServiceCallerImageGet {
	
	DENotificationSender contact = null;

	public DENotificationContactImageLoader(Activity activity) {
		super (activity, "school", "getNotificationContactThumbnailRawBytes");
		this.multipleThreadsEnabled = true;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
		
		params.put("registerCode",  DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
		
		params.put("idContact", this.contact.getIdContact());
		params.put("isResponsible", this.contact.isResponsible());
		

		return params;
	}

	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
		
        if (serviceResponse.isResponseOk()) {
            DEImage image = this.getImage();
            contact.getImage().setBitmapImage(image.getBitmapImage());
            contact.getImage().saveImage();
            contact.getImage().convertToRounded();
        }
	}

	public void setContact(DENotificationSender contact) {
		this.contact = contact;
		this.contact.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
	}
   
}
