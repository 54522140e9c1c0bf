/*
 * Fetches one page of responsibles from the "masterDataService" "getResponsibles" operation, at
 * the master-data endpoint, into a school supplied by the caller. The page offset is the number of
 * responsibles the school already holds. When the school's current responsible search is
 * non-empty, that term is sent with the request.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEResponsiblesLoader extends DEServiceCaller {

	private DESchool school = null;

	public DEResponsiblesLoader( Activity activity, DESchool school ){

		super(activity, "masterDataService", "getResponsibles" );
		this.school = school;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put("registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put("password", DEUserPreferences.getPassword( super.activity ) );

		requestData.put("pageSize", 40 );
		// The offset equals the count already loaded, so repeated calls move through the pages:
		// with 40 held, the next request sends offset 40 and size 40.
		requestData.put("pageOffset", this.school.getResponsibles().size() );

		String searchTerm = this.school.getCurrentSearch( DESchool.SEARCH_RESPONSIBLE );

		// A null or empty search term both leave out the key, so the request carries no
		// searchTerm.
		if( searchTerm != null ){
			if( !searchTerm.isEmpty() ){
				requestData.put("searchTerm", searchTerm );
			}
		}

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			JSONObject data = response.getJSONObject("data");
			school.loadStudents( data );

		}

	}

	public DESchool getSchool() {
		return school;
	}

	@Override
	protected String getServiceAddress(){
		return "https://api.example/services/timeline/masterDataService.php";
	}


}
