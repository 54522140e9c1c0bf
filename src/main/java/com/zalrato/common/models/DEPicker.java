/*
 * Holds one picker's editable values with non-null defaults, the photo chosen for upload as a JSON
 * descriptor, and the kinship options offered on screen. Its value fields, including the photo
 * descriptor, are joined into one toString, so two pickers with equal strings count as unchanged.
 */
package com.zalrato.common.models;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A person allowed to pick a student up. isActive is 1 until the picker is removed on screen.
 */
public class DEPicker {

    /**
     * A kinship type offered for pickers ({"idKinshipType", "type"}).
     */
    public static class DEKinshipTypes {
        /**
         * Both fields start as 0 and empty text rather than null.
         */
        private int idKinshipType = 0;
        private String kinshipType = "";

        public DEKinshipTypes() {
        }

        public int getIdKinshipType() {
            return idKinshipType;
        }

        public void setIdKinshipType(int idKinshipType) {
            this.idKinshipType = idKinshipType;
        }

        public String getKinshipType() {
            return kinshipType;
        }

        public void setKinshipType(String kinshipType) {
            this.kinshipType = kinshipType;
        }

        @Override
        public String toString() {
            // Returns only the type text, so a list that renders its items by toString shows the
            // kinship name, not the id.
            return kinshipType;
        }
    }

    /**
     * The fields start as 0, empty text, 1 and an empty JSON object, so a new picker can be read
     * without null checks until a setter stores null.
     */
    private int idPicker = 0;
    private String name = "";
    private String document = "";
    private String observation = "";
    private int idMediaContent = 0;
    /**
     * Holds an idKinshipType value from the options list and starts at 0.
     */
    private int kinshipType = 0;
    private String mediaURL = "";
    private int isActive = 1;
    private JSONObject imageUpload = new JSONObject();
    /**
     * The kinship options offered on screen. They are left out of toString, so changing only the
     * option list does not make a picker look edited.
     */
    private ArrayList<DEKinshipTypes> kinshipTypes = new ArrayList<DEKinshipTypes>();

    public DEPicker() {
    }

    public int getIdPicker() {
        return idPicker;
    }

    public void setIdPicker(int idPicker) {
        this.idPicker = idPicker;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public int getIdMediaContent() {
        return idMediaContent;
    }

    public void setIdMediaContent(int idMediaContent) {
        this.idMediaContent = idMediaContent;
    }

    /**
     * Id of the chosen kinship type.
     */
    public int getKinshipType() {
        return kinshipType;
    }

    public void setKinshipType(int kinshipType) {
        this.kinshipType = kinshipType;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    /**
     * Descriptor of a newly picked photo (idAttachment, idMedia, originalFileName, mimeType,
     * filePath, fileUri, uploadFile). Empty when no photo was picked; never null.
     */
    public JSONObject getImageUpload() {
        return imageUpload;
    }

    public void setImageUpload(JSONObject imageUpload) {
        this.imageUpload = imageUpload;
    }

    public ArrayList<DEKinshipTypes> getKinshipTypes() {
        return kinshipTypes;
    }

    public void setKinshipTypes(ArrayList<DEKinshipTypes> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }

    /**
     * The picker's values, so screens can tell an edited copy from the original.
     */
    @Override
    public String toString() {
        // Joins the fields in declaration order with "|". With every default the result is
        // "0||||0|0||1|{}", and adding any key to imageUpload changes the string.
        return idPicker + "|" + name + "|" + document + "|" + observation + "|" + idMediaContent + "|"
                + kinshipType + "|" + mediaURL + "|" + isActive + "|" + imageUpload.toString();
    }
}
