/*
 * Holds one student's entry for one report card item: the text, its ids and an edit status. load
 * binds the value to an item of the given group, setValue marks real edits as EXCECUTING, and save
 * writes the value back using the bound item's id.
 */
package com.zalrato.school.models;

import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardValue {

    String value;
    int idValue;
    int idSubject;
    DEReportCardItem item;
    DEServiceStatus recordStatus = DEServiceStatus.UNKNOWN;

    public final void load(JSONObject valueObj, DEReportCardGroup group) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(valueObj);
        idValue = jsonSafe.getInt("idValue");
        idSubject = jsonSafe.getInt("idSubject");
        // The item is the group's own instance, so DEReportCardStudentGroup.getValueForItem can
        // match it by reference; an unknown idItem leaves it null.
        item = group.getItemById(jsonSafe.getInt("idItem"));
        value = jsonSafe.getString("value");
        // Reloading discards any pending edit status.
        recordStatus = DEServiceStatus.UNKNOWN;
    }

    public final void save(JSONObject valueObj) throws JSONException {

        valueObj.put("idValue", idValue);
        valueObj.put("idSubject", idSubject);
        valueObj.put("idItem", item.idItem);
        valueObj.put("value", value);
    }

    public DEReportCardItem getItem() {
        return item;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only a different string changes the status, so writing the same text back, for example when
     * a text field is refilled, keeps UNKNOWN or COMPLETED as it was.
     */
    public void setValue(String value) {
        if (!this.value.equals(value)){
            this.value = value;
            recordStatus = DEServiceStatus.EXCECUTING;
        }
    }

    public void setRecordStatus(DEServiceStatus recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void putStatusInImageView(ImageView imageView){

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
