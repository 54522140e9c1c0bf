/*
 * Saves a class to the school service, creating it or updating it depending on whether it already
 * has an id. Integer.MAX_VALUE in the class id marks an unsaved class, and the constructor uses it
 * to pick the createClass or setClassData operation and flags the class as executing.
 * getInputServiceParameter serializes the name, id, student ids and professional assignments.
 * onServiceFinished stores the new id and sets the final status.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEClassTeacher;
import com.zalrato.school.models.DESubject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassRecorder extends DEServiceCaller 
{
	private DEClass clas = null;
	
	public DEClassRecorder(Activity activity, final DEClass clas) 
	{
		super(activity, "school", (clas.getClassId() == Integer.MAX_VALUE) ? "createClass" : "setClassData");
		clas.setServiceStatus(DEServiceStatus.EXCECUTING);
		this.clas = clas;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception
	{
		JSONObject input = new JSONObject();
		input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		input.put("password", DEUserPreferences.getPassword(activity));
		
		JSONObject data = new JSONObject();
		
		// The class writes its own name and id into the shared data object; the two helpers below
		// add their lists to the same object.
		this.clas.saveNameAndId(data);
		this.saveStudents(data);
		this.saveProfessionals(data);
		
		input.put("data", data);
		
		return input;
	}
	
	private void saveStudents(JSONObject data) throws JSONException
	{
		JSONArray jStudents = new JSONArray();
		
		for (int i = 0, total = this.clas.getStudents().size(); i < total; i ++)
		{
			jStudents.put(this.clas.getStudents().valueAt(i).getId());
		}
		
		data.put("studentIds", jStudents);
	}

	private void saveProfessionals(JSONObject data) throws JSONException
	{
		JSONArray jProfessionals = new JSONArray();
	
		for (DEClassTeacher teacher : this.clas.getProfessionals())
		{
			// Entries without a professional are skipped, so the list sent can be shorter than the
			// class's own list.
			if ((teacher != null) && (teacher.getProfessionalReference() != null))
			{
				JSONObject jTeacher = new JSONObject();
				jTeacher.put("idProfessional", teacher.getProfessionalReference().getId());
				jTeacher.put("idTeacherRole", teacher.getIdTeacherRole());
				DESubject subject = teacher.getSubject();
				// A teacher with no subject is sent with subject id 0.
				jTeacher.put("idSubject", (subject != null) ? subject.getIdSubject() : 0);
				jProfessionals.put(jTeacher);
			}
		}
		
		data.put("professionals", jProfessionals);
	}
	
	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			final JSONObject jInfo = responseJSON.getJSONObject("data");
			
			// Only a class that still holds the unsaved marker takes the id from the reply; an
			// existing class keeps its id.
			if (this.clas.getClassId() == Integer.MAX_VALUE)
			{
				this.clas.setClassId(jInfo.getInt("idClass"));	
			}
			
			this.clas.setServiceStatus(DEServiceStatus.COMPLETED);
		}
		else
		{
			this.clas.setServiceStatus(DEServiceStatus.ERROR);
		}
	}
	
	public DEClass getClassReference()
	{
		return this.clas;
	}
}
