package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEAlbum;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DEPostOperation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates an album post in three stages, like DENotificationUploader: fetch upload URLs, upload
 * each album file in list order, then record the post with the uploaded files. The uploader is
 * kept as the post's tag, so the feed's retry button can call startUpload again after an error.
 */
public class DEAlbumUploader implements DEServiceFragment.ServiceCallback {

    private Activity activity;
    private DEPost post;
    private ArrayList<DEAlbum> albums;
    private ArrayList<DEUploadFile> uploads = new ArrayList<>();
    private int currentUpload;

    public DEAlbumUploader(Activity activity, DEPost post, ArrayList<DEAlbum> albums) {
        this.activity = activity;
        this.post = post;
        this.albums = albums;
        post.setTag(this);
        startUpload();
    }

    /**
     * Starts over from the upload URLs. The post is EXCECUTING until it is recorded, or ERROR
     * when a step fails; it is a creation from the start, so the feed's retry button restarts it.
     */
    public void startUpload() {
        // Each start gets fresh upload files, so a retry sends every file again.
        uploads.clear();
        for (DEAlbum album : albums) {
            DEUploadFile uploadFile = new DEUploadFile(album.getImage().getUri(), album.getMimeType());
            album.setUploadFile(uploadFile);
            uploads.add(uploadFile);
        }
        post.setUploadProgress(0);
        post.setOperation(DEPostOperation.OPERATION_CREATE);
        post.setServiceStatus(DEServiceStatus.EXCECUTING);
        new DEGetUploadURLs(this, activity, uploads).doExecute();
    }

    private void nextUpload() {
        // Starting at -1 lets the first call take index 0.
        if ((currentUpload + 1) < uploads.size()) {
            currentUpload++;
            DEUploadFile upload = uploads.get(currentUpload);
            upload.setUploadObserver(new DEUploadFile.ProgressObserver() {
                @Override
                public void onProgress() {
                    post.setUploadProgress(calculateProgress());
                }
            });
            new DEServiceCallerFileSet(this, activity, upload).doExecute();
        } else {
            callPostRecorder();
        }
    }

    /**
     * Average upload percent of the files. The list is never empty here, because an album post
     * holds at least one file.
     */
    private int calculateProgress() {
        int progress = 0;
        for (DEUploadFile file : uploads)
            progress += file.getUploadProgress();
        return progress / uploads.size();
    }

    /**
     * Writes the uploaded files into the post content, in the same form as DEAlbumListView, and
     * records the post.
     */
    private void callPostRecorder() {
        try {
            JSONArray files = new JSONArray();
            for (int i = 0; i < albums.size(); i++) {
                DEAlbum album = albums.get(i);
                DEUploadFile upload = uploads.get(i);
                album.setMediaURL(upload.getDownloadAddress());
                album.setFilePath(upload.getFilePath());

                // Only images use the media itself as thumbnail.
                boolean isImage = album.getMimeType().contains("image");
                JSONObject jfile = new JSONObject();
                jfile.put("mediaURL", album.getMediaURL());
                jfile.put("mimeType", album.getMimeType());
                jfile.put("thumbnailURL", isImage ? album.getMediaURL() : "");
                jfile.put("originalFileName", album.getOriginalFileName());
                jfile.put("mediaFilePath", album.getFilePath());
                jfile.put("thumbnailFilePath", isImage ? album.getFilePath() : "");
                jfile.put("isCoverPageImage", false);
                files.put(jfile);
            }
            post.getContentJSON().put("files", files);
            new DEPostRecorder(this, activity, post).doExecute();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "callPostRecorder", e).doReportBug();
            post.setServiceStatus(DEServiceStatus.ERROR);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        post.setServiceStatus(DEServiceStatus.ERROR);
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // A failed step is handled like a cancelled one. DEPostRecorder marks the post COMPLETED
        // itself.
        if (caller.getServiceResponse().isResponseOk()) {
            if (caller instanceof DEGetUploadURLs) {
                currentUpload = -1;
                nextUpload();
            } else if (caller instanceof DEServiceCallerFileSet) {
                nextUpload();
            }
        } else {
            onServiceCancel(caller);
        }
    }
}
