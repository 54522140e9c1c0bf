/*
 * Supplies a plain list of students, in the class's sorted order, for a side list on the diary
 * screen. setDiaryclass replaces the whole list and notifies the view. getView then binds each row
 * with the student's name, or the "apply to all" text for the class-wide pseudo-student. Each row
 * also gets a photo or class icon and health-absence, note and medicine alert icons.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

public class DiaryStudentsLeftListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until setDiaryclass runs.
     */
    private ArrayList<DEStudent> students = new ArrayList<DEStudent>();
    private Context context;


    public DiaryStudentsLeftListAdapter(Context aContext){
        this.context = aContext;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across a call to setDiaryclass.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With one layout for every row, any recycled view can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    private void showStudentImage(ImageView ivStudentImage, DEStudent student){
        if(ivStudentImage != null){
            if(!student.isAllStudents()){
                student.putInImageView(ivStudentImage);
            }
            else {
                ivStudentImage.setImageResource(R.drawable.ic_class_action);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end return null instead of a view.
        if((students != null) && (position < students.size())){

            DEStudent student = students.get(position);

            if(convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.row_diary_student, parent, false);
            }

            if(convertView != null){
                //name
                TextView tvStudentName = (TextView) convertView.findViewById(R.id.diary_student_name);

                if(student.isAllStudents()){
                    tvStudentName.setText(R.string.apply_to_all);
                }
                else {
                    tvStudentName.setText(student.getName());
                }

                //student image
                ImageView ivStudentImage = (ImageView) convertView.findViewById(R.id.diary_student_image);
                showStudentImage(ivStudentImage, student);

                //health absence
                ImageView ivAlertHealthAbsence = (ImageView) convertView.findViewById(R.id.alert_health_absence);
                // Each alert icon is set to VISIBLE or GONE on every bind, so a recycled row never
                // keeps the previous student's alerts. Icons absent from the layout are skipped.
                if (ivAlertHealthAbsence != null) {
                    ivAlertHealthAbsence.setVisibility(student.isHealthAbsence() ? View.VISIBLE : View.GONE);
                }

                //note
                ImageView ivAlertNote = (ImageView) convertView.findViewById(R.id.alert_note);
                if (ivAlertNote != null) {
                    ivAlertNote.setVisibility(student.hasNoteAlert() ? View.VISIBLE : View.GONE);
                }

                //medicine
                ImageView ivAlertMedicine = (ImageView) convertView.findViewById(R.id.alert_medicine);
                if (ivAlertMedicine != null) {
                    ivAlertMedicine.setVisibility(student.hasMedicine() ? View.VISIBLE : View.GONE);
                }

            }

            // Alpha 0x00 makes the background fully transparent, and it is reset on every bind
            // whatever a recycled row held before.
            convertView.setBackgroundColor(0x00FFFFFF);

            return convertView;
        }

        return null;
    }

    public void setDiaryclass(DEClass aDiaryClass){
        // Copies references from the class's sorted list in order after clearing, so a repeated
        // call does not duplicate rows.
        students.clear();

        for(DEStudent student : aDiaryClass.getSortedStudentsList()) {
            students.add(student);
        }

        notifyDataSetChanged();
    }
}
