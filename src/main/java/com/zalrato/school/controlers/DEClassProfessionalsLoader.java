/*
 * Fetches the next batch of professionals for a school from the master-data service and hands them
 * to that school. The request offset is the number of professionals the school already holds, so
 * repeated calls page forward through the list. The school's current professional search narrows
 * the results when it is set.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEClassProfessionalsLoader extends DEServiceCaller
{
	private DESchool school = null;
	
	public DEClassProfessionalsLoader(Activity activity, final DESchool school) 
	{
		super(activity, "masterDataService", "getProfessionalsForSelection");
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
		input.put("pageSize", 40);
		// With 40 professionals already loaded the offset is 40, which asks for the 41st onward in
		// a batch of up to 40.
		input.put("pageOffset", this.school.getProfessionals().size());
		
		// search index of the professionals list
		String searchTerm = this.school.getCurrentSearch(DESchool.SEARCH_PROFESSIONAL);
		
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
			// A successful reply without a data array leaves the school unchanged.
			if (responseJSON.has("data"))
			{
				this.school.loadClassProfessionals(responseJSON.getJSONArray("data"));
			}
		}		
	}
	
	public DESchool getSchool()
	{
		return this.school;
	}
}
