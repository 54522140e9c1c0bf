/*
 * Fetches one report card's data from the "reportCardService" "getReportCardData" operation, using
 * the template, cycle, class and subject chosen in the parameters. getServiceAddress points the
 * request at the report-card endpoint. On success the reply's data object is loaded into the
 * loader's own DEReportCard, which getReportCard returns.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEReportCard;
import com.zalrato.school.models.DEReportCardParameters;

import org.json.JSONObject;

public class DEReportCardLoader extends DEServiceCaller {

	DEReportCard reportCard = new DEReportCard();
	DEReportCardParameters parameters;

	public DEReportCardLoader( Activity activity, DEReportCardParameters parameters ){
		super( activity, "reportCardService", "getReportCardData" );
		this.parameters=parameters;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put( "registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put( "password", DEUserPreferences.getPassword( super.activity ) );

		// Every selection must be made before the request is built, because a null selected
		// template, cycle, class or subject throws here. The subject is taken from the selected
		// template, not from the parameters directly.
		requestData.put( "idTemplate", parameters.getSelectedTemplate().getIdTemplate() );
		requestData.put( "idCycle", parameters.getSelectedCycle().getIdCycle() );
		requestData.put( "idClass", parameters.getSelectedClass().getClassId() );
		requestData.put( "idSubject", parameters.getSelectedTemplate().getSelectedSubject().getIdSubject() );


		return requestData;

	}

	protected String getServiceAddress(){
		return "https://api.example/services/reportCard/reportCardService.php";
	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			JSONObject data = response.getJSONObject("data");

			reportCard.load( data );

		}

	}

	public DEReportCard getReportCard() {
		return reportCard;
	}

}
