/*
 * Variant of the responsibles adapter that draws each responsible row from a configurable layout,
 * showing only the picture and name, without a selection marker. Search and loading rows, counting
 * and selection state are inherited unchanged.
 */
package com.zalrato.school.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DEResponsible;

public class DEResponsiblesListAdapter extends DEResponsiblesLeftListAdapter
{
    /**
     * Layout resource inflated for new responsible rows. The no-argument constructor sets it to
     * row_responsible.
     */
    int idRow = 0;

    public DEResponsiblesListAdapter() {
        super();
        idRow = R.layout.row_responsible;
    }

    public DEResponsiblesListAdapter(int idRow) {
        super();
        this.idRow = idRow;
    }

    @Override
    protected View getResponsibleView(int position, View view, ViewGroup parent, LayoutInflater inflater) {

        if (view == null) {
            view = inflater.inflate(idRow, parent, false);
        }

        DEResponsible responsible = (DEResponsible)getItem(position);
        // Any layout passed to the constructor must contain responsible_image and responsible_name
        // views, because both are looked up here.
        if (view != null && responsible != null) {
            ImageView picture = view.findViewById(R.id.responsible_image);
            responsible.putInImageView(picture);

            TextView name = view.findViewById(R.id.responsible_name);
            name.setText(responsible.getName());
        }

        return view;
    }
}
