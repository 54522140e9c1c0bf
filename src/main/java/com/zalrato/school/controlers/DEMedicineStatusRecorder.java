/*
 * Sends pending medicine results for one school and date to diaryService's
 * setMultipleStudentsDiary as one batch, then updates each pending status from the outcome.
 * getInputServiceParameter walks every medicine of every time group. For each distinct student it
 * builds one entry holding an optional presence activity and every medicine status of that student
 * still marked EXCECUTING. onServiceFinished walks the same groups and moves each EXCECUTING
 * status to ERROR or COMPLETED. Statuses are matched by their EXCECUTING state, not by what was
 * sent.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEMedicine;
import com.zalrato.school.models.DEMedicineTimeGroup;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEMedicineStatusRecorder extends DEServiceCaller {
	
	private DESchool school = null;
	private DEDate date = null;

	public DEMedicineStatusRecorder(Activity activity, DESchool school, DEDate date) {
		super(activity, "diaryService", "setMultipleStudentsDiary");
		this.school = school;
		this.date = date;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
		
		params.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
		
		JSONArray studentsArray = new JSONArray();
		
		JSONObject studentObj = null;
		// These are the ids of students already emitted. A student with several medicines gets one
		// entry, built when the first of their medicines is reached.
		ArrayList<Integer> idStudents = new ArrayList<Integer>();
		for (DEMedicineTimeGroup medicineTimeGroup : this.school.getMedicineTimeGroups()) {
			for (DEMedicine medicine : medicineTimeGroup.getMedicines()) {
				medicine.getStatus();
				DEStudent student = medicine.getStudent();
                if (student != null && !idStudents.contains(student.getId())) {
                    idStudents.add(student.getId());

                    studentObj = new JSONObject();
                    studentObj.put("idStudent", student.getId());
                    studentObj.put("date", date.toString());

                    JSONArray activitiesArray = new JSONArray();

                    // Presence is taken from the student's first medicine only; isRecordPresence
                    // on that student's later medicines is not checked here.
                    if (medicine.isRecordPresence()) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("idActivity", medicine.getStudent().getIdPresenceActivity());
                        jObject.put("statusValue", "1");
                        activitiesArray.put(jObject);
                    }

                    // Including other medicines
                    fillJSONMedicinesForStudent(activitiesArray, student.getId());

                    // A student with no presence to record and no EXCECUTING medicine is left out.
                    // For example, three medicines that are all COMPLETED produce no entry.
                    if (activitiesArray.length() > 0) {
                        studentObj.put("activities", activitiesArray);
                        studentsArray.put(studentObj);
                    }
                }
			}
		}
		
		params.put("data", studentsArray);
		
		return params;
	}

	/**
	 * Rescans all groups for one student, so building the request costs one full pass per distinct
	 * student. Each matching status is added through its own getJSONStatus output.
	 */
	private void fillJSONMedicinesForStudent(JSONArray activitiesArray,	int idStudent) throws Exception {
		for (DEMedicineTimeGroup medicineTimeGroup : this.school.getMedicineTimeGroups()) {
			for (DEMedicine medicine : medicineTimeGroup.getMedicines()) {
				DEDiaryStudentActivityStatus medicineStatus = medicine.getStatus();
				DEStudent student = medicine.getStudent();
				if (student != null && student.getId() == idStudent) {
					if (medicineStatus.getChangeStatus() == DEServiceStatus.EXCECUTING) {
						activitiesArray.put(medicineStatus.getJSONStatus());
					}
				}
					
			}
		}
	}

	@Override
	protected String getServiceAddress() {
		return "https://api.example/services/diaryService.php";
	}
	
	
	
	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
		// A null response counts as an error, so no status is left EXCECUTING once this method has
		// run.
		boolean hasError = serviceResponse != null ? !serviceResponse.isResponseOk() : true;
		
		for (DEMedicineTimeGroup medicineTimeGroup : this.school.getMedicineTimeGroups()) {
			for (DEMedicine medicine : medicineTimeGroup.getMedicines()) {
				DEDiaryStudentActivityStatus medicineStatus = medicine.getStatus();
				if (medicineStatus.getChangeStatus() == DEServiceStatus.EXCECUTING) {
					medicineStatus.setChangeStatus(hasError ? 
							DEServiceStatus.ERROR : 
							DEServiceStatus.COMPLETED);
					
					// Only on success: the student is marked present and the record-presence
					// flag is cleared; on error the flag stays so presence is sent again.
					if (!hasError && medicine.isRecordPresence()) {
						medicine.setStudentPresent(true);
						medicine.setRecordPresence(false);
					}
				}
			}
		}
			
	}

}
