package com.zalrato.common.file;

import android.net.Uri;

import com.zalrato.common.services.DEConnectionProgressObserver;

import java.io.File;

/**
 * A file to send to the server (from a Uri or a local File), with the addresses the server hands
 * out for it and the state of its upload. Also carries a downloaded file.
 */
public class DEUploadFile {

    public interface ProgressObserver {
        void onProgress();
    }

    private Uri uri;
    private File file;
    private String mimeType;
    private String uploadAddress;
    private String downloadAddress;
    // The path on the server side, as returned with the upload addresses.
    private String filePath;
    private int uploadProgress;
    private boolean uploadCompleted;
    private DEConnectionProgressObserver progressObserver;
    private ProgressObserver uploadObserver;

    public DEUploadFile(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public DEUploadFile(File file, String mimeType) {
        this.file = file;
        this.uri = Uri.fromFile(file);
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public String getDownloadAddress() {
        return downloadAddress;
    }

    public void setDownloadAddress(String downloadAddress) {
        this.downloadAddress = downloadAddress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    // Percentage 0..100 of the bytes sent.
    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public boolean isUploadCompleted() {
        return uploadCompleted;
    }

    public void setUploadCompleted(boolean uploadCompleted) {
        this.uploadCompleted = uploadCompleted;
    }

    public DEConnectionProgressObserver getProgressObserver() {
        return progressObserver;
    }

    public void setProgressObserver(DEConnectionProgressObserver progressObserver) {
        this.progressObserver = progressObserver;
    }

    public ProgressObserver getUploadObserver() {
        return uploadObserver;
    }

    public void setUploadObserver(ProgressObserver uploadObserver) {
        this.uploadObserver = uploadObserver;
    }
}
