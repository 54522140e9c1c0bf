/*
 * Models one timeline that can be filled from two JSON shapes: a full timeline record through
 * load, or the timeline fields carried inside a feed post through loadFromPost. loadFromPost reads
 * prefixed keys and leaves sortOrder, idSchool, owner and idReferenceFollower unset. Both loaders
 * replace an empty gender with "F" and then try to load the media image from local storage.
 * putTimelineImageInView starts a download of the thumbnail at most once per status cycle and
 * shows either the downloaded image or an avatar chosen by owner type and gender. save writes back
 * the same keys that load reads.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DETimeline {

    private int idTimeline;
    private BigInteger sortOrder;
    private int idSchool;
    private int idMediaContent;
    private String description;
    private String owner;
    private String ownerType;
    private String ownerGender; //Para diferenciar visualmente avatar do estudante, ou do pai
    private int idReferenceFollower;
    private String thumbnailURL;
    /**
     * Holds both the locally loaded media and the download status that putTimelineImageInView
     * checks and updates, so this object decides whether a download is started.
     */
    DEImage image = new DEImage();
    /**
     * Selection flag used by the holder to collect the timelines the user picked; it is not
     * written by save.
     */
    private boolean selected = false;

    public DEImage getImage() {
        return image;
    }

    public int getIdTimeline() {
        return idTimeline;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Does nothing when idMediaContent is zero or negative, so a timeline without media keeps an
     * empty image whose status drives the download path instead.
     */
    private void loadTimelineMediaFromSD() {
        if (idMediaContent > 0) {
            image.setPrefix("timelineMedia");
            image.setIdMedia(idMediaContent);
            image.loadFromSD(120);
        }
    }

    /**
     * Reads the timeline fields embedded in a post, whose keys differ from the ones load uses;
     * fields this method does not read keep their defaults.
     */
    public final void loadFromPost(JSONObject jsonObj) throws Exception {
        JSONSafe safe = new JSONSafe(jsonObj);
        this.idTimeline = safe.getInt("idTimeline");
        this.idMediaContent = safe.getInt("timelineIdMediaContent");
        this.description = safe.getString("timelineName");
        this.ownerType = safe.getString("timelineOwner");
        this.ownerGender = safe.getString("timelineOwnerGender");
        // Any value other than "M" already selects the female avatars; the default makes the
        // stored value explicit, so save writes "F" instead of an empty string.
        if (this.ownerGender.isEmpty()) {
            this.ownerGender = "F";
        }
        this.thumbnailURL = safe.getString("timelineThumbnailURL");

        loadTimelineMediaFromSD();
    }

    public final void load(JSONObject jsonObj) throws Exception {
        JSONSafe safe = new JSONSafe(jsonObj);
        // Parsed first, so an empty or non-numeric value throws NumberFormatException before any
        // other field of this object is changed.
        this.sortOrder = new BigInteger(safe.getString("sortOrder"));
        this.idTimeline = safe.getInt("idTimeline");
        this.idSchool = safe.getInt("idSchool");
        this.idMediaContent = safe.getInt("idMediaContent");
        this.description = safe.getString("description");
        this.owner = safe.getString("owner");
        this.ownerType = safe.getString("ownerType");
        this.ownerGender = safe.getString("ownerGender");
        if (this.ownerGender.isEmpty()) {
            this.ownerGender = "F";
        }
        this.idReferenceFollower = safe.getInt("idReferenceFollower");
        this.thumbnailURL = safe.getString("thumbnailURL");

        loadTimelineMediaFromSD();
    }

    // Mostra a foto da linha do tempo ou, enquanto não estiver disponível, um avatar conforme o tipo do dono
    public void putTimelineImageInView(ImageView imageView) {

        // Baixar imagem on line caso ainda não tenha sido baixada
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.thumbnailURL.isEmpty()) {
            // The view's context is cast to Activity, so this only works for views hosted directly
            // by an activity; any other context throws ClassCastException.
            DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet((Activity) imageView.getContext(), image, thumbnailURL);
            // The status leaves UNKNOWN before the call starts, so binding the same timeline again
            // while the download runs does not start a second request.
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            serviceCaller.doExecute();
        }

        // Until the status reaches COMPLETED, including while the download is running or if no
        // thumbnail URL exists, the avatar branch below is used.
        if (image.getServiceStatus() == DEServiceStatus.COMPLETED) {
            imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
        } else {

            Context context = imageView.getContext();

            // Stays null for an owner type not listed below, and the view then keeps whatever
            // bitmap it already had.
            DEImage auxImage = null;

            if (this.ownerType.equals("school")) {
                auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_school_action));
            } else if (this.ownerType.equals("subsidiary")) {
                auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subsidiary));
            } else if (this.ownerType.equals("course")) {
                auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_course_black));
            } else if (this.ownerType.equals("class")) {
                auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_class_action));
            } else if (this.ownerType.equals("student")) {
                // For the three person types only the exact value "M" selects the male avatar;
                // every other gender value falls through to the female one.
                if (this.ownerGender.equals("M")) {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menino));
                } else {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menina));
                }

            } else if (this.ownerType.equals("professional")) {
                if (this.ownerGender.equals("M")) {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professor));
                } else {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professora));
                }
            } else if (this.ownerType.equals("responsible")) {
                if (this.ownerGender.equals("M")) {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_pai));
                } else {
                    auxImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_mae));
                }
            }

            if (auxImage != null) {
                imageView.setImageBitmap(auxImage.getRoundedShapeBitmapImage());
            }
        }
    }

    /**
     * Writes the keys load reads, so a timeline filled by load can be stored and loaded again
     * unchanged apart from selection and image state.
     */
    public final JSONObject save() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("sortOrder", this.sortOrder.toString());
        jsonObj.put("idTimeline", this.idTimeline);
        jsonObj.put("idSchool", this.idSchool);
        jsonObj.put("idMediaContent", this.idMediaContent);
        jsonObj.put("description", this.description);
        jsonObj.put("owner", this.owner);
        jsonObj.put("ownerType", this.ownerType);
        jsonObj.put("ownerGender", this.ownerGender);
        jsonObj.put("idReferenceFollower", this.idReferenceFollower);
        jsonObj.put("thumbnailURL", this.thumbnailURL);

        return jsonObj;
    }

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">
    public String getOwnerType() {
        return ownerType;
    }

    public int getIdMediaContent() {
        return idMediaContent;
    }

    public String getDescription() {
        return description;
    }
    //</editor-fold>
}
