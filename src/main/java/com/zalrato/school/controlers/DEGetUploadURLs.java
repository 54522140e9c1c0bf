/*
 * Asks the upload service for upload targets for a list of files and writes the returned addresses
 * back onto those same DEUploadFile objects. The request carries one MIME type per file, in list
 * order, and the response is matched to the files by position.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEGetUploadURLs extends DEServiceCaller {
	/**
	 * This is the list passed in by the caller. onServiceFinished changes its elements in place,
	 * and getFileUploads returns the same list.
	 */
	ArrayList<DEUploadFile> fileUploads;
	
	public DEGetUploadURLs(DEServiceFragment.ServiceCallback serviceCallback, Activity activity, 
			ArrayList<DEUploadFile> fileUploads) {
		super(activity, "uploadService", "getUploadURLs");
		this.callback = serviceCallback;
		this.fileUploads = fileUploads;
	}

	private JSONArray getMimeTypes() {
		JSONArray types = new JSONArray();
		for (DEUploadFile file: this.fileUploads)
			types.put(file.getMimeType());

		return types;
	}


	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", DEUserPreferences.getRegisterCode(super.activity));
		parameters.put("password", DEUserPreferences.getPassword(super.activity));
		parameters.put("uploadMimeTypes",this.getMimeTypes());
		
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
		if (response.isResponseOk()) {
			JSONArray uploadURLs = 
				jsonServiceResult.getJSONObject("data").getJSONArray("uploadURLs");
			// Addresses are applied only when the server returns exactly one entry per file; on
			// any count mismatch no file is updated. Entry i fills file i, so the second URL
			// object goes to the second file.
			if (uploadURLs.length() == this.fileUploads.size())
				for (int i = 0; i < fileUploads.size(); i++) {
					DEUploadFile uploadFile = this.fileUploads.get(i);
					JSONSafe jsonURLs = new JSONSafe(uploadURLs.getJSONObject(i));
					uploadFile.setDownloadAddress(jsonURLs.getString("downloadUrl"));
					uploadFile.setFilePath(jsonURLs.getString("filePath"));
					uploadFile.setUploadAddress(jsonURLs.getString("uploadUrl"));
				}
		}
	}

	@Override
	protected String getServiceAddress() {
		return "https://school-services.example/services/uploadService.php";
	}

	public ArrayList<DEUploadFile> getFileUploads() {
		return fileUploads;
	}
}
