/*
 * Fetches the diary for a date from the diary service and loads it into a school object that the
 * loader owns. setParameters must run before the request is built, because it captures the stored
 * credentials and the date that getInputServiceParameter reads. The reply's data is then loaded
 * into the school along with the medicines and apply-to-all preferences, and getSchool exposes the
 * result.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEDiaryLoader extends DEServiceCaller 
{
	/**
	 * Chooses between replacing loaded diary data and merging new data into it; the details loader
	 * uses it to pick its path.
	 */
	public enum LoadMode
	{
		MODE_RESET,
		MODE_MERGE
	}
	
	private DEDate date = null;
	private String registerCode = null;
	private String password = null;
	private DESchool school = null;
	private LoadMode loadMode = LoadMode.MODE_RESET;
	
	public DEDiaryLoader(Activity activity)
	{
		super(activity, "diaryService", "getDiary");
		this.school = new DESchool();
	}
	
	public void setParameters(final DEDate date)
	{
		this.registerCode = DEUserPreferences.getRegisterCode(activity);
		this.password = DEUserPreferences.getPassword(activity);
		this.date = date;
	}
	
	public void setLoadMode(LoadMode loadMode)
	{
		this.loadMode = loadMode;
	}
	
	public LoadMode getLoadMode()
	{
		return this.loadMode;
	}
	
	@Override
	protected String getServiceAddress() 
	{
		return "https://app-backend.example/services/diaryService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception
	{
		JSONObject input = new JSONObject();
		input.put("registerCode", this.registerCode);
		input.put("password", this.password);
		// The date is required here; without a prior setParameters call it is still null and this
		// line throws.
		input.put("date", this.date.toString());
		return input;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			try
			{
				boolean enableMedicines = DEUserPreferences.getBoolean(activity, "enableDiaryMedicines");
				
				// Apply-to-all is on only when both preferences are true.
				boolean applyToAllActive = DEUserPreferences.getBoolean(activity, "enableDiaryApplyToAll") && DEUserPreferences.getBoolean(activity, "profileEnableDiaryApplyToAll");
				
				this.school.loadDiary(responseJSON.getJSONObject("data"), enableMedicines, applyToAllActive);
			}
			catch (Exception exc)
			{
				// Parsing failures are reported as a bug and are not rethrown to the caller.
				new DEBug(this.getClass().getSimpleName(), "onServiceFinished", exc).doReportBug();
			}		
		}
	}
	
	public DESchool getSchool()
	{
		return this.school;
	}
}
