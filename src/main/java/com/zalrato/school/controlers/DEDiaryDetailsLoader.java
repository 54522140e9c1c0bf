/*
 * Loads the diary entries of one class for one date from the diary service into that class.
 * Credentials are read when the loader is built. The request names the date, the class and its
 * level subject. Depending on the load mode, set before the call runs, the reply is either loaded
 * straight into the class or parsed into a temporary class and merged.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEDiaryDetailsLoader extends DEServiceCaller 
{
	private DEDate date = null;
	private DEClass clas = null;
	private String registerCode = null;
	private String password = null;
	private DESchool school = null;
	/**
	 * Defaults to reset, so unless setLoadMode is called the reply is loaded directly into the
	 * class.
	 */
	private DEDiaryLoader.LoadMode loadMode = DEDiaryLoader.LoadMode.MODE_RESET;
	
	public DEDiaryDetailsLoader(Activity activity, final DEClass clas, final DEDate date)
	{
		super(activity, "diaryService", "getClassSubjectDiary");
		school = new DESchool();
		this.registerCode = DEUserPreferences.getRegisterCode(activity);
		this.password = DEUserPreferences.getPassword(activity);
		this.date = date;
		this.clas = clas;
	}
	
	public DEDiaryLoader.LoadMode getLoadMode()
	{
		return this.loadMode;
	}
	
	public void setLoadMode(DEDiaryLoader.LoadMode loadMode)
	{
		this.loadMode = loadMode;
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
		input.put("date", this.date.toString());
		input.put("idClass", this.clas.getClassId());
		input.put("idLevelSubject", this.clas.getIdLevelSubject());
		return input;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			try
			{
				// Apply-to-all is on only when both preferences are true.
				boolean applyToAllActive = DEUserPreferences.getBoolean(activity, "enableDiaryApplyToAll") && DEUserPreferences.getBoolean(activity, "profileEnableDiaryApplyToAll");
				
				if (loadMode == DEDiaryLoader.LoadMode.MODE_RESET)
				{
					clas.loadDiaryDetails(responseJSON.getJSONObject("data"), false, applyToAllActive);
				}
				else
				{
					// In merge mode the reply is first parsed into a fresh class and then merged,
					// instead of being loaded over the existing entries.
					DEClass newClass = new DEClass();
					newClass.loadDiaryDetails(responseJSON.getJSONObject("data"), false, applyToAllActive);
                    clas.mergeDiary(newClass);
				}
				
				// Set only after loading or merging succeeds. An exception skips this line and is
				// reported as a bug instead of propagating.
				clas.setDiaryLoaded(true);
			}
			catch (Exception exc)
			{
				new DEBug(this.getClass().getSimpleName(), "onServiceFinished", exc).doReportBug();
			}
		}
	}
	
	public DESchool getSchool()
	{
		return this.school;
	}
}
