/*
 * Builds a column group from column JSON: load resets the group from its first column, and
 * loadItem appends the item carried by each further column that shares the idGroup.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
    this group represents a column in report card view. the items becomes the value verticaly
    for every student
 */
public class DEReportCardGroup {

    String name;
    int idGroup;
    ArrayList<DEReportCardItem> items = new ArrayList<DEReportCardItem>();

    public final void load(JSONObject column) throws JSONException {

        JSONSafe jsonSafe = new JSONSafe(column);
        idGroup = jsonSafe.getInt("idGroup");
        name = jsonSafe.getString("groupName");
        items.clear();

        loadItem(column);

        // Only the item added by load is flagged first; if that column's item was skipped, the
        // list is empty here and items that loadItem adds later are never flagged.
        if (!items.isEmpty())
            items.get(0).setFirstItem(true);
    }

    public final void loadItem(JSONObject column) throws JSONException {

        DEReportCardItem item = new DEReportCardItem();
        item.load(column);
        if (item.idItem != 9999999) //skip the placeholder item id
            items.add(item);

    }

    public DEReportCardItem getItemById(int idItem){
        for (DEReportCardItem i : items){
            if (i.idItem == idItem)
                return i;
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
