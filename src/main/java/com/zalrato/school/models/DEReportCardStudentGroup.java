/*
 * Holds one student's entries for one report card group: the release flag, a value per item and an
 * edit status. load resolves the group through the report card and builds each value against that
 * group, and save writes the same shape back. setReleased marks the group EXCECUTING on a real
 * change, which DEReportCard.checkChanges detects and confirmRecord turns into COMPLETED.
 */
package com.zalrato.school.models;

import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardStudentGroup {

    DEReportCardGroup group;
    ArrayList<DEReportCardValue> values = new ArrayList<DEReportCardValue>();
    boolean isReleased;
    DEServiceStatus recordStatus = DEServiceStatus.UNKNOWN;

    /**
     * Matches by reference, which works because DEReportCardValue.load takes its item from the
     * same group's list; returns null when the student has no value for the item.
     */
    public DEReportCardValue getValueForItem(DEReportCardItem item){
        for (DEReportCardValue v : values){
            if (v.item == item)
                return v;
        }
        return null;
    }

    public final void load(JSONObject studentGroup, DEReportCard reportCard) throws JSONException{

        JSONSafe jsonSafe = new JSONSafe(studentGroup);
        group = reportCard.getGroupById(jsonSafe.getInt("idGroup"));
        isReleased = jsonSafe.getBoolean("isReleased");

        JSONObject items = jsonSafe.getJSONObject("items");
        values.clear();
        Iterator<String> it = items.keys();
        // The keys of the items object are not used; each value finds its item from its own
        // idItem.
        while (it.hasNext()){

            String key = it.next();
            JSONObject itemObj = items.getJSONObject(key);
            DEReportCardValue value = new DEReportCardValue();
            value.load(itemObj, group);
            values.add(value);
        }

    }

    public final void save(JSONObject studentGroupObj) throws JSONException {

        studentGroupObj.put("idGroup", group.idGroup);
        studentGroupObj.put("isReleased", isReleased);

        JSONObject items = new JSONObject();
        // Each value is keyed by its item id as a string, so item 12 goes under "12", and two
        // values for one item keep only the last.
        for (DEReportCardValue value : values){
            JSONObject valueObj = new JSONObject();
            value.save(valueObj);
            items.put(Integer.toString(value.item.idItem), valueObj);
        }
        studentGroupObj.put("items", items);

    }

    public boolean isReleased() {
        return isReleased;
    }

    /**
     * Setting the same flag again leaves the status untouched, so an unchanged release is not
     * reported as a change.
     */
    public void setReleased(boolean released) {
        if (this.isReleased != released)
            recordStatus = DEServiceStatus.EXCECUTING;
        this.isReleased = released;
    }

    public void setRecordStatus(DEServiceStatus recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void putStatusInImageView(ImageView imageView){

        // UNKNOWN hides the icon; the other three statuses show the edit, accept or error icon.
        switch (recordStatus){
            case UNKNOWN:
                imageView.setVisibility(View.GONE);
                break;
            case EXCECUTING:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_action_edit_dark);
                break;
            case COMPLETED:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_action_accept_dark);
                break;
            case ERROR:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_error_send);
                break;
        }

    }

}
