/*
 * Turns the school's medicine time groups into one flat row list and draws it with two row
 * layouts. setSchool clears the inherited objects list and refills it with each group followed by
 * its medicines, then redraws. getItemViewType and getView both tell the two kinds apart by
 * whether the item is a DEMedicine, so a recycled view is always of the matching layout.
 * fillMedicine fills a medicine row with the student, a dose description, the prescription
 * thumbnail and the diary status with its change feedback.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEDiaryStatusValue;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEMedicine;
import com.zalrato.school.models.DEMedicineTimeGroup;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.views.DEServiceFeedback;

/**
 * Medicines of the day, grouped by time. The objects are each DEMedicineTimeGroup followed by its
 * DEMedicine rows, in the school's group order.
 */
public class DEMedicineAlarmAdapter extends ObjectsAdapter {

    /**
     * View type ids; getViewTypeCount returns 2, so they must stay within 0 and 1.
     */
    private static final int VIEW_GROUP = 0;
    private static final int VIEW_MEDICINE = 1;

    /**
     * Rebuilds the rows from the school's medicine time groups and redraws the list.
     */
    public void setSchool(DESchool school) {
        // Clearing first makes each call replace the rows instead of appending a second copy.
        objects.clear();
        for (DEMedicineTimeGroup group : school.getMedicineTimeGroups()) {
            objects.add(group);
            objects.addAll(group.getMedicines());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a DEMedicine counts as a group header, which is the same test
        // getView uses.
        return (getItem(position) instanceof DEMedicine) ? VIEW_MEDICINE : VIEW_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object object = getItem(position);

        // This test matches getItemViewType, so a non-null convertView here was inflated from the
        // same layout.
        if (object instanceof DEMedicine) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_medicine_alarm, parent, false);
            }
            fillMedicine(convertView, (DEMedicine) object);
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_medicine_time_group, parent, false);
            }
            DEMedicineTimeGroup group = (DEMedicineTimeGroup) object;
            DETextView time = (DETextView) convertView.findViewById(R.id.medicine_group_time);
            // A group without a time holds the medicines given only when needed.
            if (group.getTime() != null) {
                time.setText(group.getTime().toString());
            } else {
                time.setText(R.string.medicine_whenever);
            }
        }

        return convertView;
    }

    private void fillMedicine(View view, final DEMedicine medicine) {
        Context context = view.getContext();

        medicine.getStudent().putInImageView((ImageView) view.findViewById(R.id.medicine_student_image));
        ((DETextView) view.findViewById(R.id.medicine_student_name)).setText(medicine.getStudent().getName());
        ((DETextView) view.findViewById(R.id.medicine_student_classes)).setText(medicine.getStudent().getStudentClasses());
        // For example "5 ml xarope de Dipirona".
        ((DETextView) view.findViewById(R.id.medicine_description)).setText(String.format("%s %s %s %s",
                medicine.getDose(), medicine.getPresentationName(), context.getString(R.string.medicine_of), medicine.getName()));

        // Tapping the prescription downloads it in full size; DEMedicinesView then opens it in the
        // image viewer.
        ImageView prescription = (ImageView) view.findViewById(R.id.medicine_prescription_image);
        // Shows the small thumbnail; the full-size image is fetched only on tap.
        medicine.prescriptionThumbnailToImageView(prescription);
        prescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty media URL means there is no prescription, so the tap does nothing.
                if (!medicine.getMediaURL().isEmpty()) {
                    DEImage image = medicine.getImage();
                    // The flag is set on the medicine's own image before the download, so the
                    // result is marked for full size.
                    image.setShowHighResImage(true);
                    // The cast requires the row's context to be an Activity.
                    new DEServiceCallerURLImageGet((Activity) v.getContext(), image, medicine.getMediaURL()).doExecute();
                }
            }
        });

        DETextView statusText = (DETextView) view.findViewById(R.id.medicine_status_text);
        ImageView statusImage = (ImageView) view.findViewById(R.id.medicine_status_image);
        DEServiceFeedback feedback = (DEServiceFeedback) view.findViewById(R.id.medicine_service_feedback);
        DEDiaryStudentActivityStatus status = medicine.getStatus();
        // Hidden by default, because a recycled row may still show the icon of the previous
        // medicine.
        statusImage.setVisibility(View.GONE);
        // Only a picked value has a name and icon; anything else shows "not available".
        if (status != null && status.getStatus() instanceof DEDiaryStatusValue) {
            DEDiaryStatusValue value = (DEDiaryStatusValue) status.getStatus();
            statusText.setText(value.getName());
            if (!value.getIconName().isEmpty()) {
                // The drawable name is built from the icon name, for example icon name "pill"
                // looks up "ic_pill".
                statusImage.setImageResource(context.getResources().getIdentifier("ic_".concat(value.getIconName()), "drawable", context.getPackageName()));
                statusImage.setVisibility(View.VISIBLE);
            }
        } else {
            statusText.setText(R.string.diary_not_available);
        }
        // The feedback follows the status itself, so it shows even when the status value is not a
        // picked one; with no status at all every feedback indicator is hidden.
        if (status != null) {
            feedback.setStatus(status.getChangeStatus());
        } else {
            feedback.hideAll();
        }
    }
}
