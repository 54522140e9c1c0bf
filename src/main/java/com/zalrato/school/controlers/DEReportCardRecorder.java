/*
 * Sends edited report-card entries through the "reportCardService" "setReportCardItems" operation.
 * The request carries the credentials, the selected template and cycle ids, and whatever the
 * report card writes through saveStudentsItems. On success confirmRecord is called on the report
 * card; on failure nothing changes.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEReportCard;
import com.zalrato.school.models.DEReportCardParameters;

import org.json.JSONObject;

public class DEReportCardRecorder extends DEServiceCaller {

	/**
	 * The constructor replaces this initial card with the one passed in, so confirmRecord runs on
	 * the caller's instance.
	 */
	DEReportCard reportCard = new DEReportCard();
	DEReportCardParameters parameters;

	public DEReportCardRecorder( Activity activity, DEReportCardParameters parameters, DEReportCard reportCard ){

		super( activity, "reportCardService", "setReportCardItems" );
		this.parameters = parameters;
		this.reportCard = reportCard;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();

		requestData.put( "registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put( "password", DEUserPreferences.getPassword( super.activity ) );

		requestData.put( "idTemplate", parameters.getSelectedTemplate().getIdTemplate() );
		requestData.put( "idCycle", parameters.getSelectedCycle().getIdCycle() );

		// saveStudentsItems writes into the top-level request, not into a data sub-object as the
		// school operations do.
		this.reportCard.saveStudentsItems( requestData );

		return requestData;

	}

	protected String getServiceAddress(){
		return "https://api.example/services/reportCard/reportCardService.php";
	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){
			reportCard.confirmRecord();
		}

	}

	public DEReportCard getReportCard() {
		return reportCard;
	}

}
