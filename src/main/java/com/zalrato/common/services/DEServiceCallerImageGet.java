package com.zalrato.common.services;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalrato.common.file.DEImage;

import org.json.JSONObject;

/**
 * A service call whose reply carries an image as base64 bytes in data.bytes. The bitmap is put in
 * this caller's own image, getImage, before onServiceFinished runs.
 */
public abstract class DEServiceCallerImageGet extends DEServiceCaller {

    private final DEImage image = new DEImage();

    public DEServiceCallerImageGet(Activity activity, String serviceClassName, String serviceMethodName) {
        super(activity, serviceClassName, serviceMethodName);
    }

    public DEImage getImage() {
        return image;
    }

    @Override
    void onReplyReceived(DEServiceResponse response, JSONObject result) throws Exception {
        if (response.isResponseOk()) {
            byte[] bytes = Base64.decode(result.getJSONObject("data").getString("bytes"), Base64.DEFAULT);
            image.setBitmapImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }
}
