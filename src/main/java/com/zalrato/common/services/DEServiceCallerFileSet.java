/*
 * Sends one local file's bytes to its upload address in a single PUT. callService reads the whole
 * file into memory (readBytes), and then upload streams it in 8192-byte chunks and passes each new
 * whole percentage to reportProgress. Only an IOException is turned into a failed call. Once the
 * reply has been read, the file is marked completed and an OK response is stored before
 * onServiceFinished runs.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEUploadFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Uploads the bytes of a file (from its File or its Uri) by PUT to the file's upload address. The
 * file's upload progress and observers follow the bytes sent; on success the file is marked
 * completed and the callback hears onServiceFinish with an OK response. A failed upload ends in
 * onServiceCancel.
 */
public class DEServiceCallerFileSet extends DEServiceCaller {

    private final DEUploadFile uploadFile;

    public DEServiceCallerFileSet(DEServiceFragment.ServiceCallback callback, Activity activity,
            DEUploadFile uploadFile) {
        // The service class and method names are null, because this class's callService opens its
        // own connection and does not read them.
        super(callback, activity, null, null);
        this.uploadFile = uploadFile;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return null;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject result) throws Exception {
    }

    @Override
    boolean callService() throws Exception {
        try {
            // An IOException from opening the source, reading it or the network ends the call here
            // with a no-internet response; any other exception leaves callService unhandled.
            upload(readBytes());
        } catch (IOException e) {
            setNoInternetResponse(e);
            return false;
        }
        // Reached only after readReply returned without throwing, so the completed flag and the OK
        // response follow a read reply.
        uploadFile.setUploadCompleted(true);
        serviceResponse = new DEServiceResponse(true);
        onServiceFinished(serviceResponse, (JSONObject) null);
        return true;
    }

    private byte[] readBytes() throws IOException {
        // A File, when set, wins over the Uri, which is opened through the activity's
        // ContentResolver.
        InputStream in = (uploadFile.getFile() != null)
                ? new FileInputStream(uploadFile.getFile())
                : activity.getContentResolver().openInputStream(uploadFile.getUri());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private void upload(byte[] bytes) throws IOException {
        HttpURLConnection connection = DEConnectionManager.openConnection(uploadFile.getUploadAddress(), "PUT");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", uploadFile.getMimeType());
            // The body length is known up front, so it is sent as Content-Length and
            // HttpURLConnection does not need to buffer the body again.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                int sent = 0;
                int lastPercentage = -1;
                while (sent < bytes.length) {
                    int count = Math.min(8192, bytes.length - sent);
                    out.write(bytes, sent, count);
                    sent += count;
                    // Long arithmetic keeps sent * 100 from overflowing int for files over about
                    // 21 MB. For 20000 bytes the chunks end at 8192, 16384 and 20000, giving 40,
                    // 81 and 100.
                    int percentage = (int) ((long) sent * 100 / bytes.length);
                    // Only changed values below 100 are reported, so 100 waits until the reply has
                    // been read. An empty file skips the loop and its division entirely.
                    if (percentage != lastPercentage && percentage < 100) {
                        reportProgress(percentage);
                        lastPercentage = percentage;
                    }
                }
            } finally {
                out.close();
            }
            DEConnectionManager.readReply(connection, new ByteArrayOutputStream(), null);
        } finally {
            connection.disconnect();
        }
        reportProgress(100);
    }

    private void reportProgress(int percentage) {
        uploadFile.setUploadProgress(percentage);
        if (uploadFile.getProgressObserver() != null) {
            uploadFile.getProgressObserver().onUploadProgress(percentage);
        }
        if (uploadFile.getUploadObserver() != null) {
            uploadFile.getUploadObserver().onProgress();
        }
    }
}
