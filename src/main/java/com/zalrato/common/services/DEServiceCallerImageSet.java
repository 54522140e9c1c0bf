package com.zalrato.common.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.zalrato.common.file.DEImage;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * A service call that sends an image. The subclass puts "bytes": "" in its parameters' "data"; when
 * getImage returns an image with a bitmap, its JPEG bytes go there in base64. A null image sends
 * no bytes.
 */
public abstract class DEServiceCallerImageSet extends DEServiceCaller {

    private static final int JPEG_QUALITY = 90;

    public DEServiceCallerImageSet(Activity activity, String serviceClassName, String serviceMethodName) {
        super(activity, serviceClassName, serviceMethodName);
    }

    public abstract DEImage getImage();

    @Override
    JSONObject getServiceParameters() throws Exception {
        JSONObject parameters = getInputServiceParameter();
        DEImage image = getImage();
        if (image != null && image.getBitmapImage() != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.getBitmapImage().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
            parameters.getJSONObject("data").put("bytes", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        return parameters;
    }
}
