/*
 * Model for a gate shown through iDEFilterItem: loadListData fills the name and id from a JSON
 * object, and the interface methods give a fixed drawable, empty extra text and a constant true
 * for hasImage.
 */
package com.zalrato.school.models;

import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.school.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DEGate implements iDEFilterItem {
    private int idGate;
    private String name;

    /**
     * Both keys are required; a missing one throws JSONException, and name is assigned before
     * idGate is read.
     */
    public void loadListData(JSONObject obj) throws JSONException {
        this.name = obj.getString("name");
        this.idGate = obj.getInt("idGate");
    }

    public int getIdGate() {
        return idGate;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void putInImageView(ImageView imageView, DEServiceFragment.ServiceCallback serviceCallback) {
        imageView.setImageResource(R.drawable.arriving_gate_black);
    }

    @Override
    public String getExtraInfo(Context context) {
        return "";
    }

    @Override
    public boolean hasImage() {
        return true;
    }

}
