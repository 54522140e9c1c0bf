/*
 * Deletes a class through the school service and, once the service accepts the request, drops the
 * class from the school's class list. The class is marked executing when the remover is built. It
 * ends with completed or error status depending on the reply.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEClassRemover extends DEServiceCaller
{
	private DESchool school = null;
	private DEClass clas = null;
	
	public DEClassRemover(Activity activity, final DEClass clas, final DESchool school) 
	{
		super(activity, "school", "deleteClass");
		clas.setServiceStatus(DEServiceStatus.EXCECUTING);
		this.clas = clas;		
		this.school = school;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception
	{
		JSONObject input = new JSONObject();
		input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		input.put("password", DEUserPreferences.getPassword(activity));
		// The class is identified to the service only by its id.
		input.put("idClass", this.clas.getClassId());
		
		return input;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			// Removal happens only on success, so after a failed delete the class stays in the
			// list with error status.
			school.getClasses().remove(this.clas);
			
			this.clas.setServiceStatus(DEServiceStatus.COMPLETED);
		}
		else
		{
			this.clas.setServiceStatus(DEServiceStatus.ERROR);			
		}
	}
	
	public DEClass getDEClass()
	{
		return this.clas;
	}
}
