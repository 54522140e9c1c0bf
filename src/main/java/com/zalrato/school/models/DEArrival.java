/*
 * Arrival trip state for a student being picked up, plus static helpers for arrival pushes.
 * prepareArrivingMessage turns push parameters into a localized sentence. playArrivingSound plays
 * a horn and releases the player when it ends. showArrivalToast combines both for a foreground
 * screen. Instance load fills the trip, student, responsible and vehicle from a server JSON object
 * through JSONSafe.
 */
package com.zalrato.school.models;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DETime;
import com.zalrato.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEArrival {
    private int idTrip;
    private boolean isHidden;
    private boolean isTimeout;
    private DETime TTA;
    private DETime ETA;
    private DEStudent student;
    private DEResponsible responsible;
    private String gateName;
    private DEVehicle vehicle;
    private String studentClassNames;
    private String kinshipName;
    private boolean isFinished;
    private boolean isOnline;
    private String lastTimeOnline;

    /**
     * Nested objects are created here so load can fill them in with setters.
     */
    public DEArrival() {
        idTrip = 0;
        isHidden = false;
        isTimeout = false;
        isFinished = false;
        TTA = new DETime();
        ETA = new DETime();

        student = new DEStudent();
        responsible = new DEResponsible();
        gateName = new String();
        vehicle = new DEVehicle();

        this.isOnline = false;
        this.lastTimeOnline = "";
    }

    /**
     * Returns "" for null parameters, for the "reload" subCommand, for an unknown subCommand, or
     * when a required key is missing (the JSONException is printed). Callers treat the empty
     * string as "nothing to show".
     */
    public static String prepareArrivingMessage(Context context, JSONObject parameters) {
        String message = "";

        if (parameters == null )
            return message;

        try {
            String subCommand = parameters.getString("subCommand");

            if (subCommand.equals("reload"))
                return "";

            String gender       = parameters.getString("gender");
            String kinshipName  = parameters.getString("kinship");
            String studentName  = parameters.getString("studentName");
            // TTA is optional and becomes an empty string when missing; it is used only in the
            // arrivingAtSchool text.
            String TTA          = parameters.has("TTA") ? parameters.getString("TTA") : "";

            // Gender "F" gives the letter "A"; every other value gives "O". The letter is the
            // first format argument of each arrival string.
            String Ana = "";
            if (gender.equals("F"))
                Ana = "A";
            else
                Ana = "O";

            // The three subCommand checks are exclusive, so at most one string resource sets the
            // message.
            if (subCommand.equals("startTrip")) {
                message = context.getString(R.string.arrivalsStartTrip, Ana, kinshipName, studentName);
            }

            if (subCommand.equals("arrivingAtSchool")) {
                message = context.getString(R.string.arrivalsArrivingAtSchool, Ana, kinshipName, studentName, TTA);
            }


            if (subCommand.equals("finishTrip")) {
                message = context.getString(R.string.arrivalsFinishTrip, Ana, kinshipName, studentName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }



    public static void playArrivingSound(Context context) {
        // create may return null, in which case no sound plays. Each call makes its own player,
        // which frees itself on completion.
        MediaPlayer mp = MediaPlayer.create(context, R.raw.horn);
        if (mp!=null){
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

    }

    /**
     * The toast and the sound are both skipped when the message is empty, such as for "reload"
     * pushes.
     */
    public static void showArrivalToast(Context context, JSONObject parameters) {
        String msg = prepareArrivingMessage(context, parameters);

        if (msg == null || msg.isEmpty())
            return;

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        playArrivingSound(context);
    }

    public void load(JSONObject json) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(json);

        this.idTrip = jsonSafe.getInt("idTrip");
        this.isHidden = jsonSafe.getBoolean("isHidden");
        this.isTimeout = jsonSafe.getBoolean("isTimeout");
        this.isFinished = jsonSafe.getBoolean("isFinished");
        
        // TTA and ETA are rebuilt from strings, replacing the constructor's default DETime
        // objects.
        this.TTA = new DETime(jsonSafe.getString("TTA"));
        this.ETA = new DETime(jsonSafe.getString("ETA"));
        this.gateName = jsonSafe.getString("gateName");

        this.isOnline       = jsonSafe.getBoolean("isOnline");
        this.lastTimeOnline = jsonSafe.getString("lastTimeOnline");


        // Student, responsible and vehicle are read from nested objects and copied into the
        // existing members, not replaced.
        JSONSafe jsonSafeStudent  = jsonSafe.getJSONSafeObject("student");
        this.student.setName(jsonSafeStudent.getString("name"));
        this.student.setGender(jsonSafeStudent.getString("gender"));
        this.student.setThumbnailURL(jsonSafeStudent.getString("thumbnailURL"));
        this.loadClassNames(jsonSafeStudent);


        JSONSafe jsonSafeResponsible    = jsonSafe.getJSONSafeObject("responsible");
        this.responsible.setName(jsonSafeResponsible.getString("name"));
        this.responsible.setThumbnailURL(jsonSafeResponsible.getString("thumbnailURL"));
        this.responsible.setGender(jsonSafeResponsible.getString("gender"));
        this.kinshipName = jsonSafeResponsible.getString("kinshipName");

        JSONSafe jsonSafeVehicle    = jsonSafe.getJSONSafeObject("vehicle");
        this.vehicle.setModel(jsonSafeVehicle.getString("model"));
        // The vehicle's plate comes from "licenseId" and its color from "colorCode".
        this.vehicle.setPlate(jsonSafeVehicle.getString("licenseId"));
        this.vehicle.setColor(jsonSafeVehicle.getString("colorCode"));

    }

    /**
     * Joins the class names with " / ", so ["3A","Math"] gives "3A / Math" and an empty array
     * gives "".
     */
    private void loadClassNames(JSONSafe jsonSafeStudent) throws JSONException {
        studentClassNames = "";
        JSONArray array = jsonSafeStudent.getJSONArray("classNames");

        int len = array.length();

        for (int i = 0; i < len; i++)  {
            if (i > 0)
                studentClassNames += " / ";

            studentClassNames += array.get(i).toString();
        }
    }

    public int getIdTrip() {
        return idTrip;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isTimeout() {
        return isTimeout;
    }

    public DETime getTTA() {
        return TTA;
    }

    public DETime getETA() {
        return ETA;
    }

    public DEStudent getStudent() {
        return student;
    }

    public DEResponsible getResponsible() {
        return responsible;
    }

    public String getGateName() {
        return gateName;
    }

    public DEVehicle getVehicle() {
        return vehicle;
    }

    public String getStudentClassNames() {
        return studentClassNames;
    }

    public String getKinshipName() {
        return kinshipName;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public String getLastTimeOnline() {
        return this.lastTimeOnline;
    }

}
