package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrato.school.R;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DEUsersList;
import com.zalrato.school.views.DELoginBox;

/**
 * Tiles of the login grid, one per saved professional. A null professional is the "add user"
 * tile. Each tile is a DELoginBox, which handles its own password field and remove button.
 */
public class DELoginAdapter extends BaseAdapter {

    private DEUsersList usersList = new DEUsersList();

    public DEUsersList getUsersList() {
        return usersList;
    }

    @Override
    public int getCount() {
        return usersList.getProfessionals().size();
    }

    @Override
    public Object getItem(int position) {
        return usersList.getProfessionals().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // DELoginBox builds its children when inflated, so the tile comes from a layout whose root
        // is the box.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_login_box, parent, false);
        }
        ((DELoginBox) convertView).setProfessional((DEProfessional) getItem(position));
        return convertView;
    }
}
