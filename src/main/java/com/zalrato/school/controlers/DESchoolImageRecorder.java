/*
 * Uploads one of a school's two images, either the landscape one or the regular one, through the
 * "school" service's "setSchoolImage" operation. The isLandscape flag is fixed at construction and
 * picks the image in every method. The constructor marks that image as executing. The request
 * sends the flag with a JPEG mime type. On success the server's idMedia is stored on the image and
 * the image is saved.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DESchoolImageRecorder extends DEServiceCallerImageSet {

    private DESchool school = null;
    /**
     * Chosen once in the constructor, and the same choice is used by onServiceFinished and
     * getImage.
     */
    private boolean isLandscape = false;

    public DESchoolImageRecorder(Activity activity, DESchool school, boolean isLandscape) {
        super(activity, "school", "setSchoolImage");
        this.isLandscape = isLandscape;
        if (isLandscape)
            school.getImageLandscape().setServiceStatus(DEServiceStatus.EXCECUTING);
        else
            school.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
        this.school = school;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        data.put("isLandscape", isLandscape);
        data.put("mimeType", "image/jpeg");
        data.put("bytes", "");
        result.put("data", data);
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        // The same selection as getImage, so the status goes to the image that was marked
        // executing.
        DEImage image = isLandscape ? school.getImageLandscape() : school.getImage();

        if (response.isResponseOk()) {
            image.setServiceStatus(DEServiceStatus.COMPLETED);
            // The image is marked completed before idMedia is read. A response without
            // data.idMedia throws here and skips saveImage.
            image.setIdMedia(output.getJSONObject("data").getInt("idMedia"));
            image.saveImage();
        }
        else
            image.setServiceStatus(DEServiceStatus.ERROR);
    }

    /**
     * Exposes the selected image to the image-aware base caller.
     */
    @Override
    public DEImage getImage() {
        return isLandscape ? school.getImageLandscape() : school.getImage();
    }

}
