package com.zalrato.common.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * A video: its media state as in DEImage (the bitmap is its preview) and the local file or Uri it
 * plays from.
 */
public class DEVideo extends DEImage {

    private static final String MIME_TYPE = "video/mp4";

    public DEVideo() {
    }

    /**
     * The local file name of this video, derived from its media id.
     */
    public String getFileName() {
        return "video_" + getIdMedia() + ".mp4";
    }

    public String getMimeType() {
        return MIME_TYPE;
    }

    /**
     * Opens the file at getAbsolutePath (through the FileProvider of the given authority), or else
     * the Uri, in the system's video player.
     */
    public void showInVideoViewer(Activity activity, String fileProviderAuthority) {
        Uri videoUri;
        if (getAbsolutePath() != null) {
            videoUri = FileProvider.getUriForFile(activity, fileProviderAuthority, new File(getAbsolutePath()));
        } else {
            videoUri = getUri();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
