/*
 * Records class-diary activity values for students through the diary service in one of three
 * modes: one student's value, one value spread over the class from the all-students entry, or a
 * resend of every recording still marked ERROR or EXCECUTING. One of the two setters must run
 * first, because it loads the credentials, date, class and mode. getInputServiceParameter then
 * builds the request for that mode and fills applicableStudents. onServiceFinished uses that list
 * and the mode to mark the local statuses COMPLETED or ERROR.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEDiaryRecorder extends DEServiceCaller {
	/**
	 * These are the values recordingType can hold. setParameters picks between the first two from
	 * the status's student, and setParametersForReprocessingErrors selects the third.
	 */
	private static final int SINGLE_ACTIVITY = 0;
	private static final int APPLY_TO_ALL = 1;
	private static final int PROCESS_ERRORS = 2;
	private DEClass diaryClass;
	private int recordingType = SINGLE_ACTIVITY;
	private String registerCode;
	private String password;
	private DEDiaryStudentActivityStatus studentStatus;
	private DEDate date;
	/**
	 * Holds the students included in the most recent SINGLE_ACTIVITY or APPLY_TO_ALL request. The
	 * list is rebuilt each time such a request is built, and refreshAllStatus reads it back when
	 * the response succeeds.
	 */
	private ArrayList<DEStudent> applicableStudents = new ArrayList<DEStudent>();
	/**
	 * When false, reprocessing does not copy the all-students entry's unfinished values onto the
	 * individual students.
	 */
	private boolean isAllStudentsEnabled = true;

	public void setAllStudentsEnabled(boolean isAllStudentsEnabled) {
		this.isAllStudentsEnabled = isAllStudentsEnabled;
	}

	public DEDiaryRecorder(Activity activity) {
		super(activity, "diaryService", "setMultipleStudentsDiary");
		this.multipleThreadsEnabled = true;
	}

	public void setParameters(DEDate date, DEDiaryStudentActivityStatus status,
			DEClass diaryClass) {
		registerCode = DEUserPreferences.getRegisterCode(super.activity);
		password = DEUserPreferences.getPassword(super.activity);
		this.date = date;
		studentStatus = status;
		this.diaryClass = diaryClass;
		// The mode is reset on every call, so a recorder reused after reprocessing goes back to
		// single mode. A null status or a null student also stays in single mode.
		recordingType = SINGLE_ACTIVITY;
		if ((status != null) && (status.getStudent() != null))
			if (status.getStudent().isAllStudents())
				recordingType = APPLY_TO_ALL;
	}

	public void setParametersForReprocessingErrors(DEDate date,
			DEClass diaryClass) {
		registerCode = DEUserPreferences.getRegisterCode(super.activity);
		password = DEUserPreferences.getPassword(super.activity);
		this.date = date;
		this.diaryClass = diaryClass;
		recordingType = PROCESS_ERRORS;
		serviceMethodName = "setMultipleStudentsDiary";
	}

	private JSONObject parametersForSingleStudent(DEStudent student)
			throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", registerCode);
		parameters.put("password", password);
		JSONArray studentsDiary = new JSONArray();
		// The list is cleared here so refreshAllStatus never touches students from an earlier
		// request. For the all-students entry, the data array is sent empty and the list stays
		// empty.
		applicableStudents.clear();
		if (!student.isAllStudents()) {
			applicableStudents.add(student);
			studentsDiary.put(parametersForStudent(student));
		}
		parameters.put("data", studentsDiary);
		return parameters;
	}
	
	private JSONObject parametersReprocessErrorsForStudent(DEStudent student) 
			throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("date", date.toString());
		parameters.put("idStudent", student.getId());
		JSONArray jsonStatuses = new JSONArray();

		// Only recordings still ERROR or EXCECUTING are resent; finished ones are left out of the
		// activities array.
		for (DEDiaryStudentActivityStatus status : student.getDiaryStatuses()) {
			if ((status.getChangeStatus() == DEServiceStatus.ERROR )
				|| (status.getChangeStatus() == DEServiceStatus.EXCECUTING))
				jsonStatuses.put(status.getJSONStatus());
		}
		parameters.put("activities", jsonStatuses);
		return parameters;		
	}

	private JSONObject parametersForStudent(DEStudent student)
			throws Exception {
		JSONObject parameter = new JSONObject();
		parameter.put("date", date.toString());
		parameter.put("idStudent", student.getId());
		JSONArray statuses = new JSONArray();
		// Every student gets the single activity value held in studentStatus, not one of the
		// student's own statuses.
		statuses.put(studentStatus.getJSONStatus());
		parameter.put("activities", statuses);
		return parameter;
	}

	private JSONObject parametersForMultipleStudents() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", registerCode);
		parameters.put("password", password);
		JSONArray studentsDiary = new JSONArray();
		applicableStudents.clear();
		for (int i = 0; i < diaryClass.getStudents().size(); i++) {
			DEStudent student = diaryClass.getStudents().valueAt(i);
			if (student.isAllStudents())
				continue;
			DEDiaryActivity activity = studentStatus.getDiaryActivity();

			// A student qualifies when the class takes no presence, when the activity is itself a
			// presence or open activity, or when the student is present and not absent. For
			// example, in a class with presence and a non-presence activity, a student flagged
			// absent is skipped.
			if (!diaryClass.hasPresence()
					|| (activity != null && (activity.isPresence() || activity
							.isOpen()))
					|| (student.isPresent() && !student.isAbsent())) {
				// Students whose value for this activity was already changed from the default are
				// not overwritten, except those the screen has just applied this value to.
				boolean appliedToAll = false;
				for (DEDiaryStudentActivityStatus status : student.getDiaryStatuses())
					appliedToAll |= status.getDiaryActivity().getId() == activity.getId() && status.isApplyToAll();
				if (student.hasDefaultValueForActivity(activity) || appliedToAll) {
					applicableStudents.add(student);
					studentsDiary.put(parametersForStudent(student));
				}
			}
		}
		parameters.put("data", studentsDiary);
		return parameters;
	}

	private JSONObject parametersForReprocessingErrors() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", registerCode);
		parameters.put("password", password);
		JSONArray studentsDiary = new JSONArray();
		// The all-students entry is looked up under the key Integer.MAX_VALUE. If the class has no
		// such entry, nothing is distributed.
		DEStudent allStudents = 
				diaryClass.getStudents().get(Integer.MAX_VALUE);
		if (allStudents != null)
			distributeUnrecordedStatusToAllStudents(allStudents);
		
		for (int i = 0; i < diaryClass.getStudents().size(); i++) {
			DEStudent student = diaryClass.getStudents().valueAt(i);
			// Distribution runs first so the statuses it rewrites are in place before students are
			// chosen and serialized here. The all-students entry itself is never sent.
			if (student.hasUnfinishedStatusRecordings() && 
					!student.isAllStudents()) {
				studentsDiary.put(parametersReprocessErrorsForStudent(student));
			}
		}
		parameters.put("data", studentsDiary);
		return parameters;
	}

	/**
	 * Collects the statuses whose change status is ERROR or EXCECUTING, in the student's own
	 * order. An empty list means nothing is pending.
	 */
	private ArrayList<DEDiaryStudentActivityStatus> 
			getUnrecordedStatusesFromStudent(DEStudent student) {
		
		ArrayList<DEDiaryStudentActivityStatus> unfinishedStatus = new 
				ArrayList<DEDiaryStudentActivityStatus>();
		
		for (DEDiaryStudentActivityStatus status: student.getDiaryStatuses()) {
			if ((status.getChangeStatus() == DEServiceStatus.ERROR) || 
				(status.getChangeStatus() == DEServiceStatus.EXCECUTING)) { 
				unfinishedStatus.add(status);
			}
		}
		
		return unfinishedStatus;
	}
	
	private void distributeUnrecordedStatusToAllStudents(DEStudent allStudents) {
		if (isAllStudentsEnabled) {
			ArrayList<DEDiaryStudentActivityStatus> statuses = 
					getUnrecordedStatusesFromStudent(allStudents);
			
			for (int i = 0; i < diaryClass.getStudents().size(); i++) {
				DEStudent student = 
						diaryClass.getStudents().valueAt(i);
				
				if (allStudents == student)
					continue;
				
				for (DEDiaryStudentActivityStatus status:
						student.getDiaryStatuses()) {				
					for (DEDiaryStudentActivityStatus allStudentsStatus:
						statuses) {
						// Activities are matched by instance, not by id. Only students still
						// holding the default value for that activity take the copy, so values
						// already set per student are kept.
						if ((status.getDiaryActivity() ==
								allStudentsStatus.getDiaryActivity())
								&&
								(student.hasDefaultValueForActivity(
								status.getDiaryActivity())))
						{
							// Simulate all students recording
							status.setStatus(allStudentsStatus.getStatus());
							// The copied ERROR or EXCECUTING change status makes this status
							// pending, so refreshPendingStatus settles it together with the rest
							// of the class.
							status.setChangeStatus(allStudentsStatus.getChangeStatus());
						}
					}
				}
			}
		}
	}
	
	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		switch (recordingType) {
		case SINGLE_ACTIVITY:
			// With no status set, single mode falls through and the method returns null.
			if (studentStatus != null)
				return parametersForSingleStudent(studentStatus.getStudent());
			break;

		case APPLY_TO_ALL:
			return parametersForMultipleStudents();

		case PROCESS_ERRORS:
			return parametersForReprocessingErrors();
			
		}
		return null;
	}

	private void refreshAllStatus() {
		// Only students from the last built request are updated, matched by activity id. Each gets
		// the sent value and COMPLETED.
		for (DEStudent student : applicableStudents) {
			for (DEDiaryStudentActivityStatus status : student
					.getDiaryStatuses()) {
				if (status.getDiaryActivity().getId() == 
						studentStatus.getDiaryActivity().getId()) {
					status.setStatus(studentStatus.getStatus());
					status.setChangeStatus(DEServiceStatus.COMPLETED);
				}
			}
		}
	}

	private void refreshPendingStatus(DEServiceStatus newStatus) {
		for (int i = 0; i < diaryClass.getStudents().size(); i++) {
			DEStudent student = diaryClass.getStudents().valueAt(i);
			for (DEDiaryStudentActivityStatus status : student
					.getDiaryStatuses()) {
				// Only pending recordings change state, but the apply-to-all flag is cleared on
				// every status of every student, whether the call succeeded or failed.
				if ((status.getChangeStatus() == DEServiceStatus.ERROR) || 
					(status.getChangeStatus() == DEServiceStatus.EXCECUTING)) 
						status.setChangeStatus(newStatus);
				status.setApplyToAll(false);
			}
		}
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
		if (response.isResponseOk()) {
			// On success, single and apply-to-all calls complete studentStatus, and for the
			// all-students entry the value is copied to the students sent. A successful
			// reprocessing completes every pending status. Any failure marks every pending status
			// in the class as ERROR, whatever the mode.
			if (recordingType != PROCESS_ERRORS) {
				studentStatus.setChangeStatus(DEServiceStatus.COMPLETED);
				if ((studentStatus != null) 
						&& (studentStatus.getStudent() != null)
						&& (studentStatus.getStudent().isAllStudents()))
					refreshAllStatus();
			}
			else
				refreshPendingStatus(DEServiceStatus.COMPLETED);

			
		} else
			refreshPendingStatus(DEServiceStatus.ERROR);
	}

	@Override
	protected String getServiceAddress() {
		return "https://school-services.example/services/diaryService.php";
	}

	public DEDiaryStudentActivityStatus getStudentStatus() {
		return studentStatus;
	}
}
