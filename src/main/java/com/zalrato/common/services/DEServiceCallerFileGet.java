/*
 * Replaces the base POST exchange with a streamed GET. The URL, with any parameters appended as a
 * query, is opened through DEConnectionManager, so its path and query go to the configured
 * backend. The reply is written into the local file held by downloadedFile. The base runService
 * still turns the boolean result into onServiceFinish or onServiceCancel on the UI thread.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEUploadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Downloads a URL by GET into a local file, reporting the progress to the progress observer.
 * Parameters from getInputServiceParameter, when not null, go in the query. onServiceFinished runs
 * only after a complete download; a failed download leaves no file and ends in onServiceCancel.
 */
public abstract class DEServiceCallerFileGet extends DEServiceCaller {

    private final String url;
    private final DEUploadFile downloadedFile;

    public DEServiceCallerFileGet(Activity activity, String url, File localFile) {
        // The class and method names stay null because this subclass never builds the JSON request
        // that uses them.
        super(activity, null, null);
        this.url = url;
        // The MIME type is guessed from the local file's extension and may be null when the
        // extension is unknown.
        this.downloadedFile = new DEUploadFile(localFile, URLConnection.guessContentTypeFromName(localFile.getName()));
    }

    public DEUploadFile getDownloadedFile() {
        return downloadedFile;
    }

    @Override
    boolean callService() throws Exception {
        JSONObject parameters = getInputServiceParameter();
        String address = (parameters != null) ? addQuery(url, parameters) : url;
        File localFile = downloadedFile.getFile();
        try {
            localFile.getParentFile().mkdirs();
            HttpURLConnection connection = DEConnectionManager.openConnection(address, "GET");
            // Opening the stream truncates any earlier file at this path.
            OutputStream out = new FileOutputStream(localFile);
            try {
                DEConnectionManager.readReply(connection, out, progressObserver);
            } finally {
                out.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            localFile.delete();
            setNoInternetResponse(e);
            return false;
        }
        serviceResponse = new DEServiceResponse(true);
        // The body went to the file, so the result passed is null.
        onServiceFinished(serviceResponse, (JSONObject) null);
        return true;
    }

    private static String addQuery(String url, JSONObject parameters) throws Exception {
        StringBuilder address = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            address.append(separator)
                    .append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
            separator = '&';
        }
        return address.toString();
    }
}
