/*
 * Loads the options for report cards from the "reportCardService" "getOptions" operation into a
 * DEReportCardParameters owned by this loader. The request carries only the stored credentials,
 * and getServiceAddress points it at the report-card endpoint. On success the reply's data object
 * is loaded into the parameters, the type whose selections DEReportCardLoader and
 * DEReportCardRecorder read.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEReportCardParameters;

import org.json.JSONObject;

public class DEReportCardParamsLoader extends DEServiceCaller {

	DEReportCardParameters parameters = new DEReportCardParameters();

	public DEReportCardParamsLoader( Activity activity ){

		super( activity, "reportCardService", "getOptions" );

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put( "registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put( "password", DEUserPreferences.getPassword( super.activity ) );

		return requestData;

	}

	protected String getServiceAddress(){
		return "https://api.example/services/reportCard/reportCardService.php";
	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			JSONObject data = response.getJSONObject("data");

			// A failed reply leaves the parameters as newly constructed.
			parameters.load( data );

		}

	}

	public DEReportCardParameters getParameters() {
		return parameters;
	}

}
