/*
 * Models one calendar destination parsed from JSON and draws its picture into an ImageView for a
 * filter list. load fills the fields and then tries to read a cached thumbnail from storage.
 * putInView starts a download of the thumbnail URL only while the shared DEImage's service status
 * is UNKNOWN, and shows a placeholder chosen by scope and gender until that status becomes
 * COMPLETED. save writes back only the scope, both ids and the name.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import org.json.JSONObject;

public class DECalendarDestination implements iDEFilterItem {
    public static final int STATUS_NONE=0;
    public static final int STATUS_LOADING=1;
    private String scope;
    private int idCalendarDestination=0;
    private int idDestination;
    private String name;
    private String gender ;
    private int idMedia;
    private String thumbnailURL;
    /**
     * Created with the object, so it is never null; its service status is the state shared between
     * the cache read, the download and every putInView call.
     */
    private DEImage image=new DEImage();

    /**
     * Reads the cache only when idMedia is positive; the "calendarDestination" prefix and the
     * media id together identify the cached file.
     */
    private void loadThumbnailFromSD(){
        if(idMedia>0){
            image.setPrefix("calendarDestination");
            image.setIdMedia(idMedia);
            image.loadFromSD(120);
        }
    }
    public String getScope() {
        return scope;
    }

    public int getIdDestination() {
        return idDestination;
    }

    /**
     * The thumbnail lookup runs last because it depends on idMedia, which is only set a few lines
     * earlier; note that the JSON key "id" fills idDestination.
     */
    public final void load(JSONObject json) throws Exception{
        JSONSafe jsonSafe=new JSONSafe(json);
        scope=jsonSafe.getString("scope");
        idCalendarDestination=jsonSafe.getInt("idCalendarDestination");
        idDestination=jsonSafe.getInt("id");
        name=jsonSafe.getString("name");
        gender=jsonSafe.getString("gender");
        idMedia=jsonSafe.getInt("idMedia");
        thumbnailURL=jsonSafe.getString("thumbnailURL");
        loadThumbnailFromSD();
   }

    public void putInView(ImageView destinationImageView){

        // A download starts only on the first call while the status is UNKNOWN and a URL is
        // present.
        if(image.getServiceStatus()== DEServiceStatus.UNKNOWN && !thumbnailURL.isEmpty()){
            // The view's context must be an Activity, or this cast throws.
            Activity activity = (Activity) destinationImageView.getContext();

            DEServiceCallerURLImageGet service=new DEServiceCallerURLImageGet(activity, image, thumbnailURL);
            // Tagging the service with this destination lets the service's result handling tell
            // which item it belongs to.
            service.setTag(this);
            // Setting EXCECUTING before starting means later calls for the same item skip this
            // block and show the placeholder instead of starting a second download.
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            service.doExecute();
        }
        if(image.getServiceStatus()!=DEServiceStatus.COMPLETED) {
            // until the thumbnail is available, show a placeholder icon for the destination's scope
            Context context = destinationImageView.getContext();
            DEImage defaultImage=null;
            if(scope.equals("school")){
                defaultImage= new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_school_action_black));
            }
            else if(scope.equals("subsidiary")){
                defaultImage=new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subsidiary));
            }
            else if(scope.equals("course")){
                defaultImage= new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_course_black));
            }
            else if(scope.equals("class")){
                defaultImage=new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_class_action_black));
            }
            else if(scope.equals("student")) {
                // Any gender value other than "M", including an empty one, selects the second
                // avatar.
                if (gender.equals("M"))
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menino));
                else
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menina));
            }
            else if(scope.equals("professional")) {
                if (gender.equals("M"))
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professor));
                else
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professora));
            }
            else if(scope.equals("responsible")) {
                if (gender.equals("M"))
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_pai));
                else
                    defaultImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_mae));
            }
            // For a scope not listed above, defaultImage stays null and the view keeps whatever
            // bitmap it already had.
            if(defaultImage!=null) {
                destinationImageView.setImageBitmap(defaultImage.getRoundedShapeBitmapImage());
            }
        }
        else{
            destinationImageView.setImageBitmap(image.getRoundedShapeBitmapImage());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtraInfo(Context context){
        return "";
    }

    @Override
    public boolean hasImage(){
        return true;
    }

    @Override
    public void putInImageView(ImageView imageView, DEServiceFragment.ServiceCallback serviceCallback) {
        // The callback argument is not passed on; drawing is done entirely by putInView.
        putInView(imageView);
    }

    /**
     * Writes the same keys load reads for these four fields, with idDestination stored under "id".
     */
    public void save(JSONObject json) throws Exception {
        json.put("scope",scope);
        json.put("id",idDestination);
        json.put("idCalendarDestination",idCalendarDestination);
        json.put("name",name);
    }
}
