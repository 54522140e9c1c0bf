/*
 * Fetches a URL by GET into memory, decodes it as a bitmap and writes the outcome into the shared
 * DEImage's bitmap and status. A network IOException fails the call. A reply that downloads but
 * does not decode still completes the call, with a not-OK response that carries an invalid-image
 * error.
 */
package com.zalrato.common.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Downloads an image by GET from a URL into the given DEImage: on success the bitmap is set and the
 * image's status becomes COMPLETED, otherwise ERROR. The image is not saved; the owner decides how.
 */
public class DEServiceCallerURLImageGet extends DEServiceCaller {

    private static final String INVALID_IMAGE_ERROR = "Internal.Error.InvalidImage";

    private final DEImage image;
    private final String url;

    public DEServiceCallerURLImageGet(Activity activity, DEImage image, String url) {
        this(null, activity, image, url);
    }

    public DEServiceCallerURLImageGet(DEServiceFragment.ServiceCallback callback, Activity activity, DEImage image,
            String url) {
        super(callback, activity, null, null);
        this.image = image;
        this.url = url;
    }

    public DEImage getImage() {
        return image;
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            HttpURLConnection connection = DEConnectionManager.openConnection(url, "GET");
            try {
                // The reply body goes into bytes, and progressObserver is passed on so the
                // download can be followed.
                DEConnectionManager.readReply(connection, bytes, progressObserver);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The image's status is set to ERROR before the failure response, so the failure also
            // shows on the model that owns the image.
            image.setServiceStatus(DEServiceStatus.ERROR);
            setNoInternetResponse(e);
            return false;
        }

        // decodeByteArray returns null for an empty body or for bytes that are not a supported
        // image, which selects the error branch below.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        if (bitmap != null) {
            image.setBitmapImage(bitmap);
            image.setServiceStatus(DEServiceStatus.COMPLETED);
            serviceResponse = new DEServiceResponse(true);
        } else {
            image.setServiceStatus(DEServiceStatus.ERROR);
            serviceResponse = new DEServiceResponse(false,
                    new DEServiceError(INVALID_IMAGE_ERROR, "Imagem inválida: " + url, activity));
        }
        onServiceFinished(serviceResponse, (JSONObject) null);
        // Returns true even for an invalid image, because the reply did arrive; the failure is
        // carried in serviceResponse.
        return true;
    }
}
