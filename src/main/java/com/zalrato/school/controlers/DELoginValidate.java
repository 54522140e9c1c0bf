/*
 * Validates a register code and password with the login service. On success, it stores them with
 * the returned login data so the other service callers can read them from the preferences.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DELogin;

import org.json.JSONObject;

public class DELoginValidate  extends DEServiceCaller {
	private String registerCode;
	private String password;
	private DELogin login;

	public DELoginValidate(Activity activity) {
		super(activity, "school", "login");
	}

	/**
	 * Must be called before the request is built. Here the credentials come from this call, not
	 * from the preferences as in the other callers.
	 */
	public void setLoginDetails(String registerCode, String password) {
		this.registerCode = registerCode;
		this.password = password;
	}
	
	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		
		String messagingToken = 
				DEUserPreferences.getMessagingToken(super.activity);
		String oldToken = 
				DEUserPreferences.getOldMessagingToken(super.activity);
		
		parameters.put("registerCode", registerCode);
		parameters.put("password", password);
		parameters.put("pushDeviceType", "FB-Android");
		parameters.put("pushDeviceToken", messagingToken);
		// The old token is sent for removal only when it is non-empty and differs from the current
		// one.
		if ((oldToken != null) && (!oldToken.equals("")) &&
				(!oldToken.equals(messagingToken))) {
			parameters.put("removeOldDeviceToken", oldToken);
		}
		
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
		if (response.isResponseOk()) {
			login = new DELogin();
			login.load(jsonServiceResult.getJSONObject("data"));
			
			DEUserPreferences.setString(activity, "loginData", 
					jsonServiceResult.getJSONObject("data").toString());			
			DEUserPreferences.setRegisterCode(activity, registerCode);
			DEUserPreferences.setPassword(activity, password);
		}
	}
	
	public DELogin getLogin() {
		return login;
	}
	
	/**
	 * Returns the code passed to setLoginDetails, which is written to the preferences only after a
	 * successful login.
	 */
	@Override
	public String getRegisterCode() {
		return registerCode;
	}
}
