/*
 * Loads the next page of classes for a school from the master-data service, twenty at a time. The
 * offset is the number of classes the school already holds, and the school's current class search
 * is added when set. The data object of a successful reply is passed to the school for loading.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEClassesLoader extends DEServiceCaller 
{
	private DESchool school = null;
	
	public DEClassesLoader(Activity activity, final DESchool school) 
	{
		super(activity, "masterDataService", "getClassesMasterData");
		this.school = school;
	}

	@Override
	protected String getServiceAddress() 
	{
		return "https://app-backend.example/services/timeline/masterDataService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception
	{
		JSONObject input = new JSONObject();
		
		input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		input.put("password", DEUserPreferences.getPassword(activity));
		input.put("pageSize", 20);
		// With 20 classes held the offset is 20, so the request asks for the page that follows
		// them.
		input.put("pageOffset", this.school.getClasses().size());
		
		// search index of the classes list
		String searchTerm = this.school.getCurrentSearch(DESchool.SEARCH_CLASS);
		
		if (searchTerm != null && !searchTerm.isEmpty())
		{
			input.put("searchTerm", searchTerm);
		}
		
		return input;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			this.school.loadStudents(responseJSON.getJSONObject("data"));
		}
	}
	
	public DESchool getSchool()
	{
		return this.school;
	}
}
