/*
 * Forwards an existing notification to chosen destinations through the "notifications" service's
 * forwardNotification operation. Constructing the forwarder marks the message SENDING, and
 * onServiceFinished sets SENT on an OK response and ERROR otherwise. The request sorts each
 * destination by its scope string into per-kind arrays. Every destination with a positive channel
 * id is also listed under externalChannels, whatever its scope.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.DENotificationMessage;
import com.zalrato.school.models.DENotificationMessage.SendStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DENotificationForwarder extends DEServiceCaller {
	
	private DENotificationMessage message = null;
	ArrayList<DENotificationContact> destinations;

	public DENotificationForwarder(Activity activity, DENotificationMessage message, ArrayList<DENotificationContact> destinations) {
		super (activity, "notifications", "forwardNotification");
		message.setSendStatus(SendStatus.SENDING);
		this.message = message;
        this.destinations = destinations;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();
		
		params.put("registerCode",  DEUserPreferences.getRegisterCode(activity));
		params.put("password", DEUserPreferences.getPassword(activity));
        data.put("mimeType", this.message.getMimeType());
        data.put("idNotification", this.message.getIdMessage());


        JSONArray studentsArray = new JSONArray();
        JSONArray classesArray = new JSONArray();
        JSONArray directDestinationsArray = new JSONArray();
        JSONArray groupsArray = new JSONArray();
        JSONArray externalChannelsArray = new JSONArray();
        JSONArray responsibleChannelsArray = new JSONArray();
        boolean forwardToSchool = false;

        // Scopes other than the six cases are skipped by the switch; a null scope makes a switch
        // on a String throw NullPointerException.
        for (DENotificationContact contact : destinations) {
            String scope = contact.getScope();
            switch (scope) {
                case "School":
                    // One School destination is enough to set the flag, and further School
                    // destinations change nothing.
                    forwardToSchool = true;
                    break;
                case "Class":
                    classesArray.put(contact.getIdClass());
                    break;
                case "Student":
                    studentsArray.put(contact.getIdStudent());
                    break;
                case "Direct":
                    directDestinationsArray.put(contact.getIdReferenceOrigin());
                    break;
                case "Group":
                    groupsArray.put(contact.getIdChannel());
                    break;
                case "ResponsibleChannel":
                    // Each responsible-channel destination becomes an object pairing its channel
                    // with its origin reference, while the other kinds add a bare id.
                    JSONObject myObject = new JSONObject();
                    myObject.put("idChannel", contact.getIdChannel());
                    myObject.put("idReferenceDestination", contact.getIdReferenceOrigin());
                    responsibleChannelsArray.put(myObject);
                    break;
            }
            // This check runs for every scope. For example, a Group contact with channel id 7
            // appears both in groups and in externalChannels.
            if (contact.getIdChannel() > 0) {
                externalChannelsArray.put(contact.getIdChannel());
            }
        }

        // Every array is sent even when empty, so each key is always present in the request.
        data.put("forwardToSchool", forwardToSchool);
        data.put("classes", classesArray);
        data.put("students", studentsArray);
        data.put("directDestinations", directDestinationsArray);
        data.put("groups", groupsArray);
        data.put("externalChannels", externalChannelsArray);
        data.put("responsibleChannels", responsibleChannelsArray);

        params.put("data", data);

		return params;
	}

	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
        if (serviceResponse.isResponseOk()){
            message.setSendStatus(SendStatus.SENT);
        }
        else {
            message.setSendStatus(SendStatus.ERROR);
        }


    }

	@Override
	protected String getServiceAddress() {
		return "https://api.example/services/school/notifications";
	}

   
}
