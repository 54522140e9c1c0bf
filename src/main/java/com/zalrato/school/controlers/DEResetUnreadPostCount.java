/*
 * Asks the "timelineService" "resetUnreadPostsCount" operation, at the timeline endpoint, to reset
 * the unread post count, sending only the stored credentials.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEResetUnreadPostCount extends DEServiceCaller {

	public DEResetUnreadPostCount( Activity activity ){

		super( activity, "timelineService", "resetUnreadPostsCount" );

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put( "registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put( "password", DEUserPreferences.getPassword( super.activity ) );

		return requestData;

	}

	@Override
	protected String getServiceAddress() {
		return "https://api.example/services/timeline/timelineService.php";
	}

	/**
	 * The reply is ignored, so callers get no signal of success or failure from this class.
	 */
	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

	}

}
