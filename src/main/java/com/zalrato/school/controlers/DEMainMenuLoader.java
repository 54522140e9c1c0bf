/*
 * Fetches the main-menu summary from the "school" service's getMainMenuUpdates operation and keeps
 * it for the menu to read. getInputServiceParameter sends the stored register code, the password
 * and the device's current date-time. When the response is OK, onServiceFinished copies counters
 * and feature flags from the reply's "data" object into fields and saves the splash-text flag in
 * user preferences. It then reloads medicines into a new DESchool, which sets Android alarms. The
 * getters return the field defaults until a successful response has been processed.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDateTime;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEMainMenuLoader extends DEServiceCaller {
	
	/**
	 * These counters and flags keep their initial values until an OK response overwrites them; a
	 * non-OK response leaves them unchanged.
	 */
	private int notificationCount = 0;
	private int diaryCount = 0;
    private int classDiaryCount = 0;
	private int medicineCount = 0;
    private int idSchoolImage = 0;
    private int timelineCount = 0;
	private boolean isAuthorizationTimeExpired = false;
	private boolean isTimeDeviceOk = true;
    private boolean isNewCalendarEnabled = false;
    private boolean isDiaryApplyToAllEnabled = true;
    private boolean isProfessionalCheckinEnabled = true;
	private boolean forceCheckin = false;

	public DEMainMenuLoader(Activity activity) {
		super (activity, "school", "getMainMenuUpdates");
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();

		params.put("registerCode",  DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
		DEDateTime currentDateTime = new DEDateTime();
		params.put("dateTimeExpired", currentDateTime.getDEDateTime());
		
		return params;
	}
	
	public boolean isForceCheckin ( ) {
		return forceCheckin;
	}


	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
		if (serviceResponse.isResponseOk()) {
			JSONObject data = outputParameters.getJSONObject("data");
			this.notificationCount = data.getInt("notificationCount");
			// Optional counters fall back to 0 when their key is absent. For example, a reply
			// without diaryCount sets getDiaryCount() to 0 even if an earlier call had set it to
			// 5.
			this.diaryCount =  data.has("diaryCount") ? data.getInt("diaryCount") : 0;

			if (data.has("medicineCount")) {
                this.medicineCount = data.getInt("medicineCount");
            } else {
                this.medicineCount = 0;
            }

            this.timelineCount =  data.has("timelineCount") ? data.getInt("timelineCount") : 0;

            this.classDiaryCount = data.has("classDiaryCount") ? data.getInt("classDiaryCount") : 0;

			this.isAuthorizationTimeExpired = data.has("isAuthorizationTimeExpired") ? data.getBoolean("isAuthorizationTimeExpired") : false;
			this.isTimeDeviceOk = data.has("isTimeDeviceOk") ? data.getBoolean("isTimeDeviceOk") : true;
            this.isNewCalendarEnabled = data.has("isNewCalendarEnabled") ? data.getBoolean("isNewCalendarEnabled") : false;
            this.isDiaryApplyToAllEnabled = data.has("isDiaryApplyToAllEnabled") ? data.getBoolean("isDiaryApplyToAllEnabled") : true;
            // Here an absent key yields false, although the field starts as true; isTimeDeviceOk
            // and isDiaryApplyToAllEnabled instead default to true when their keys are absent.
            this.isProfessionalCheckinEnabled = data.has("isProfessionalCheckinEnabled") && data.getBoolean("isProfessionalCheckinEnabled");

            // The flag is saved under the preference key enableSplashText rather than in a field,
            // so it outlives this loader.
            boolean isSplashTextEnabled = data.has("isSplashTextEnabled") && data.getBoolean("isSplashTextEnabled");
            DEUserPreferences.setBoolean(activity,"enableSplashText",isSplashTextEnabled);


            this.forceCheckin = (data.has("forceCheckin") && data.getBoolean("forceCheckin"));
            // This key is read with getInt without a has() check. If it is missing, a
            // JSONException is thrown after every field above has been updated and the splash flag
            // saved, and the medicine reload below does not run.
            this.idSchoolImage = data.getInt("idSchoolImage");

            // A new local DESchool parses the medicines from the same data object and schedules
            // alarms from them.
            DESchool school = new DESchool();
            school.loadMedicines(data);
            school.setAndroidAlarms(activity);
		}
	}
	
	public int getNotificationCount ( ) {
		return this.notificationCount;
	}
	
	public int getDiaryCount ( ) {
		return this.diaryCount;
	}

    public int getClassDiaryCount ( ) {
        return this.classDiaryCount;
    }

	public int getMedicineCount() {
		return this.medicineCount;
	}
	
	public int getTimelineCount() {
		return this.timelineCount;
	}
	
	public boolean isAuthorizationTimeExpired ( ) {
		return this.isAuthorizationTimeExpired;
	}

    public boolean isNewCalendarEnabled() {
        return this.isNewCalendarEnabled;
    }

    public boolean isDiaryApplyToAllEnabled ( ) {return this.isDiaryApplyToAllEnabled;}

    public boolean isProfessionalCheckinEnabled ( ){ return this.isProfessionalCheckinEnabled; }

	public boolean isTimeDeviceOk ( ) {
		return this.isTimeDeviceOk;
	}
   
}
