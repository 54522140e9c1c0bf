package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEDiaryStatusValue;

/**
 * Choices of a medicine status dialog. The objects are DEDiaryStatusValue, shown in the order they
 * were added, because the dialog's click handler indexes the same list.
 */
public class DEMedicineStatusAdapter extends ObjectsAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        DEDiaryStatusValue value = (DEDiaryStatusValue) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_medicine_status_option, parent, false);
        }

        ((DETextView) convertView.findViewById(R.id.medicine_status_name)).setText(value.getName());

        // The icon is the drawable "ic_<icon name>". A value without an icon shows only its name.
        ImageView image = (ImageView) convertView.findViewById(R.id.medicine_status_image);
        if (!value.getIconName().isEmpty()) {
            image.setImageResource(context.getResources().getIdentifier("ic_".concat(value.getIconName()), "drawable", context.getPackageName()));
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }

        return convertView;
    }
}
