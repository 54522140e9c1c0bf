package com.zalrato.common.services;

/**
 * Hears the progress of an upload or a download, as a percentage from 0 to 100. It is called off
 * the UI thread.
 */
public abstract class DEConnectionProgressObserver {

    public abstract void onUploadProgress(int percentage);

    public abstract void onDownloadProgress(int percentage);
}
