/*
 * News post attachment holding a full image and a thumbnail, each a DEImage given a prefix built
 * from the post id and attachment id. load reads the URLs and mime type and sets up both images.
 * showInViewer and putThumbnailInImageView each try the bitmap in memory, then the SD copy, then
 * start a one-time URL download.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;

import org.json.JSONObject;

public class DENewsAttachment {
    private DEImage thumbnail;
    private DEImage image;
    private String thumbnailUrl;
    private String mimeType;
    private String imageUrl;

    public DENewsAttachment() {
        thumbnail = new DEImage();
        image = new DEImage();
    }

    public DEImage getImage() {
        return image;
    }

    public DEImage getThumbnail() {
        return thumbnail;
    }

    /**
     * Both images get idAttachment as their media id, and the prefix keeps them apart: post 7 with
     * attachment 3 gives "newsAttachmentImage7_3" and "newsAttachmentThumbnail7_3".
     */
    public final void load(JSONObject jsonObject, int idPost, int idAttachment) throws Exception {
        JSONSafe jSafe = new JSONSafe(jsonObject);
        thumbnailUrl = jSafe.getString("thumbnail");
        mimeType = jSafe.getString("mimeType");
        imageUrl = jSafe.getString("image");

        image.setPrefix(String.format("newsAttachmentImage%d_%d", idPost, idAttachment));
        image.setIdMedia(idAttachment);

        thumbnail.setPrefix(String.format("newsAttachmentThumbnail%d_%d", idPost, idAttachment));
        thumbnail.setIdMedia(idAttachment);
    }


    /**
     * When a download is started, nothing is shown during this call, so a later call is needed to
     * show the image.
     */
    public void showInViewer(Activity activity) {
        if (image.hasBitmap()) {
            image.showInImageViewer(activity, "com.zalrato.school.fundamental");
        } else if (image.loadFromSD(2000)) {
            image.showInImageViewer(activity, "com.zalrato.school.fundamental");
        } else {
            // A request starts only while the status is UNKNOWN and the URL is non-empty, and
            // setting EXCECUTING first blocks a second request.
            if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !imageUrl.isEmpty()) {
                DEServiceCallerURLImageGet imageGetURL = new DEServiceCallerURLImageGet(activity, image, this.imageUrl);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                imageGetURL.setTag(this);
                imageGetURL.doExecute();
            }
        }
    }

    /**
     * True while a request for either the image or the thumbnail is running.
     */
    public boolean isLoading() {
        return image.getServiceStatus() == DEServiceStatus.EXCECUTING || thumbnail.getServiceStatus() == DEServiceStatus.EXCECUTING;
    }

    /**
     * If neither memory nor the SD copy has the thumbnail, the view is left unchanged while any
     * download runs.
     */
    public void putThumbnailInImageView(ImageView imgView) {
        if (thumbnail.hasBitmap()) {
            imgView.setImageBitmap(thumbnail.getBitmapImage());
        } else if (thumbnail.loadFromSD(200)) {
            imgView.setImageBitmap(thumbnail.getBitmapImage());
        } else {
            if (thumbnail.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailUrl.isEmpty()) {
                // The view's context is cast to Activity, so the view must belong to an Activity.
                Activity activity = (Activity) imgView.getContext();
                DEServiceCallerURLImageGet imageGetURL = new DEServiceCallerURLImageGet(activity, thumbnail, this.thumbnailUrl);
                thumbnail.setServiceStatus(DEServiceStatus.EXCECUTING);
                imageGetURL.setTag(this);
                imageGetURL.doExecute();
            }
        }
    }
}
