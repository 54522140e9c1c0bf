/*
 * Holds one report card item read from a column: its id, its name, whether it is extended, and
 * whether DEReportCardGroup.load marked it as its group's first item.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardItem {

    String name;
    int idItem;
    boolean isExtended;
    boolean isFirstItem = false;

    public boolean isFirstItem() {
        return isFirstItem;
    }

    public void setFirstItem(boolean firstItem) {
        isFirstItem = firstItem;
    }

    public final void load(JSONObject itemObj) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(itemObj);
        idItem = jsonSafe.getInt("idItem");
        name = jsonSafe.getString("itemName");
        // Only the integer 1 counts as extended; 0, 2 or any other value gives false.
        isExtended = jsonSafe.getInt("isExtended") == 1;
    }

    public boolean isExtended() {
        return isExtended;
    }

    public String getName() {
        return name;
    }
}
