package com.zalrato.common.util;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;

/**
 * Records voice messages with MediaRecorder (AAC in an MPEG-4 ".m4a" file) into the app's cache.
 * The recording status is kept for the caller (0 idle, 1 waiting to start, 2 recording,
 * 3 canceled).
 */
public class DEAudioRecorder {

    private static final String RECORDINGS_DIRECTORY = "recordings";

    private final File recordingsDirectory;
    private MediaRecorder recorder;
    private String currentRecordingFilePath;
    private int recordingStatus;

    public DEAudioRecorder(Activity activity) {
        recordingsDirectory = new File(activity.getCacheDir(), RECORDINGS_DIRECTORY);
    }

    public int getRecordingStatus() {
        return recordingStatus;
    }

    public void setRecordingStatus(int recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public String getCurrentRecordingFilePath() {
        return currentRecordingFilePath;
    }

    /**
     * Starts recording into a new file. If the recorder cannot start, no file is left behind.
     */
    public void startRecording(Activity activity) {
        recordingsDirectory.mkdirs();
        File file = new File(recordingsDirectory, "recording_" + System.currentTimeMillis() + ".m4a");
        currentRecordingFilePath = file.getAbsolutePath();

        recorder = (Build.VERSION.SDK_INT >= 31) ? new MediaRecorder(activity) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(currentRecordingFilePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            file.delete();
        }
    }

    /**
     * Stops and releases the recorder. A recording that received no data is deleted.
     */
    public void stopRecording() {
        if (recorder == null)
            return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            new File(currentRecordingFilePath).delete();
        }
        recorder.release();
        recorder = null;
    }
}
