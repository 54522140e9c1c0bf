/*
 * Builds the flat row list for an expandable diary screen and renders each row by its runtime
 * type. setDiaryClass fills the inherited objects list in order: for each student, the student
 * row, then each status that passes the visibility rules, each preceded by its activity group the
 * first time that group appears for that student; one "Blank" row goes last. getGroupView and
 * getGroupType both dispatch on the same instanceof checks, so the four row types and their
 * layouts stay matched. Group rows find their owning student by scanning backward, so they depend
 * on that build order.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryGroup;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.views.DEServiceFeedback;

import java.util.ArrayList;

public class DiaryStudentsExpandableAdapter extends DiaryExpandableAdapter {

    public DiaryStudentsExpandableAdapter(Context context) {
        super(context);
    }

    /**
     * The "all students" pseudo-student has no photo of its own, so it gets the class icon;
     * otherwise the student draws its own image. A missing ImageView in the layout is skipped.
     */
    private void showStudentImage(ImageView ivImage, DEStudent student){
        if(ivImage != null){
            if(!student.isAllStudents()){
                student.putInImageView(ivImage);
            }
            else {
                ivImage.setImageResource(R.drawable.ic_class_action);
            }
        }
    }

    /**
     * Walks backward from the row just above aPosition and returns the nearest student row, or
     * null if none precedes it. With the list built by setDiaryClass, this is the student whose
     * statuses produced a group row at aPosition.
     */
    private DEStudent getLastStudent(int aPosition){
        for(int i = aPosition - 1; i >= 0; i--){
            Object mObject = objects.get(i);
            if(mObject instanceof DEStudent){
                return (DEStudent)mObject;
            }
        }

        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Out-of-range positions and unrecognised objects yield null rather than a view.
        if(groupPosition < objects.size()) {
            Object object = objects.get(groupPosition);

            if (object instanceof DEStudent) {
                DEStudent student = (DEStudent) object;
                // Inflation happens only when no recycled view is passed. getGroupType gives each
                // row class its own type, so a recycled view already has the matching layout.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_diary_header_student, parent, false);
                }

                if (convertView != null) {
                    TextView tvName = (TextView) convertView.findViewById(R.id.diary_student_name);
                    if (student.isAllStudents()) {
                        tvName.setText(R.string.apply_to_all);
                    } else {
                        tvName.setText(student.getName());
                    }

                    //alert health absence
                    ImageView ivAlertHealthAbsence = (ImageView) convertView.findViewById(R.id.alert_health_absence);
                    if (ivAlertHealthAbsence != null) {
                        ivAlertHealthAbsence.setVisibility(student.isHealthAbsence() ? View.VISIBLE : View.GONE);
                    }

                    //alert note header
                    ImageView ivAlertNote = (ImageView) convertView.findViewById(R.id.alert_note);
                    if (ivAlertNote != null) {
                        ivAlertNote.setVisibility(student.hasNoteAlert() ? View.VISIBLE : View.GONE);
                    }

                    //alert has medicine header
                    ImageView ivAlertMedicine = (ImageView) convertView.findViewById(R.id.alert_medicine);
                    if (ivAlertMedicine != null) {
                        ivAlertMedicine.setVisibility(student.hasMedicine() ? View.VISIBLE : View.GONE);
                    }

                    ImageView ivStudentImage = (ImageView) convertView.findViewById(R.id.diary_student_image);
                    showStudentImage(ivStudentImage, student);
                }
            } else if (object instanceof DEDiaryGroup) {
                DEDiaryGroup diaryGroup = (DEDiaryGroup) object;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_diary_item, parent, false);
                }

                if (convertView != null) {
                    TextView tvName = (TextView) convertView.findViewById(R.id.diary_item_name);

                    tvName.setText(diaryGroup.getName());

                    // Group rows carry no student, so note and medicine alerts are judged against
                    // the student found above this row.
                    DEStudent student = getLastStudent(groupPosition);

                    //alert note header
                    ImageView ivAlertNote = (ImageView) convertView.findViewById(R.id.alert_note);
                    if (ivAlertNote != null) {
                        ivAlertNote.setVisibility(diaryGroup.hasNoteAlert(student) ? View.VISIBLE : View.GONE);
                    }

                    //alert has medicine header
                    ImageView ivAlertMedicine = (ImageView) convertView.findViewById(R.id.alert_medicine);
                    if (ivAlertMedicine != null) {
                        // The medicine icon shows only when both the group and its student have
                        // medicine; it stays hidden when no student precedes the row.
                        if ((student != null)) {
                            ivAlertMedicine.setVisibility(diaryGroup.hasMedicine() && student.hasMedicine() ? View.VISIBLE : View.GONE);
                        } else {
                            ivAlertMedicine.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (object instanceof DEDiaryStudentActivityStatus) {
                DEDiaryStudentActivityStatus status = (DEDiaryStudentActivityStatus) object;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_diary_status_activity, parent, false);
                }

                if (convertView != null) {
                    setDiaryStatus(convertView, status);
                    // Keeps the status on the row so it can be read back from the view with
                    // getTag.
                    convertView.setTag(status);
                }

                // Narrow parents, under 400 dp, switch the status row's main layout to vertical
                // stacking.
                int widthInDP = (int) convertPixelsToDp(parent.getMeasuredWidth(), parent.getContext()); //obter a largura em dp

                if (widthInDP < 400) {
                    LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.diary_status_main_layout);
                    if (mainLayout != null) {
                        mainLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                }
            }
            else if(object instanceof String && ((String) object).equals("Blank")){
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_blank, parent, false);
                }
            }
            else {
                return null;
            }

            return convertView;
        }

        return null;
    }

    /**
     * Both branches set gravity and visibility explicitly because rows are recycled and would
     * otherwise keep the settings of the status shown before. A null status leaves the view
     * untouched.
     */
    private void setDiaryStatus(View view, DEDiaryStudentActivityStatus status){
        if(status != null){
            DEDiaryActivity activity = status.getDiaryActivity();

            LinearLayout mStatusLayout = (LinearLayout) view.findViewById(R.id.diary_item_status);

            LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.diario_activity_name_parent);

            TextView tvActivityName = (TextView) view.findViewById(R.id.diary_activity_name);
            tvActivityName.setText(getFormatedActivityName(activity));

            // "LargeText" activities are left-aligned with the activity name hidden. Their parent
            // layout is also hidden when a responsible fills them in. Every other type is
            // right-aligned with the name and parent shown.
            if (status.getDiaryActivity().getStatusType().equals("LargeText")) {
                mStatusLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                tvActivityName.setVisibility(View.GONE);
                if (status.getDiaryActivity().isFilledByResponsible()) {
                    parentLayout.setVisibility(View.GONE);
                } else {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            }else{
                mStatusLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                tvActivityName.setVisibility(View.VISIBLE);
                parentLayout.setVisibility(View.VISIBLE);
            }

            DEServiceFeedback feedback = (DEServiceFeedback) view.findViewById(R.id.diary_record_feedback);
            feedback.setStatus(status.getChangeStatus());

            setOptionStatus(view, status);
        }
    }

    /**
     * Linear search by id, returning the first matching index or -1 when the group is absent or
     * the list is empty.
     */
    private int getGroupIndexById(ArrayList<DEDiaryGroup> aDiaryGroupArray, DEDiaryGroup aDiaryGroup){
        for(int i = 0; i < aDiaryGroupArray.size(); i++){
            if(aDiaryGroupArray.get(i).getId() == aDiaryGroup.getId()){
                return i;
            }
        }

        return -1;
    }

    /**
     * Appends the status's group to objects only if no group with the same id is already in
     * aDiaryGroupArray. A null status, activity or group adds nothing.
     */
    private void addActivityGroupForStatus(DEDiaryStudentActivityStatus aDiaryStudentActivityStatus, ArrayList<DEDiaryGroup> aDiaryGroupArray){
        if(aDiaryStudentActivityStatus != null) {
            DEDiaryActivity activity = aDiaryStudentActivityStatus.getDiaryActivity();
            if (activity != null) {
                DEDiaryGroup mDiaryGroup = activity.getGroup();
                if ((mDiaryGroup != null) && (getGroupIndexById(aDiaryGroupArray, mDiaryGroup) < 0)) {
                    objects.add(mDiaryGroup);
                    aDiaryGroupArray.add(mDiaryGroup);
                }
            }
        }
    }

    @Override
    public void setDiaryClass(DEClass aDiaryClass) {
        objects.clear();
        // Each student gets a fresh group list, so a group header can repeat under different
        // students but not twice under one. Example: statuses A1 (group G1), B1 (G2), A2 (G1)
        // produce student, G1, A1, G2, B1, A2; A2 gets no second G1 header.
        for(DEStudent student : aDiaryClass.getSortedStudentsList()) {

            ArrayList<DEDiaryGroup> mStudentGroupsArray = new ArrayList<DEDiaryGroup>();

            objects.add(student);


            int count = student.getDiaryStatuses().size();
            for (int i = 0; i < count; i++) {

                DEDiaryStudentActivityStatus status = student.getDiaryStatuses().get(i);
                DEDiaryActivity mActivity = status.getDiaryActivity();

                //O status é exibido conforme a presença e a ausência por saúde do aluno,
                //o tipo da atividade e as anotações do aluno

                if(student.isAllStudents()){
                    // The "all students" row shows every status unfiltered.
                    addActivityGroupForStatus(status, mStudentGroupsArray);
                    objects.add(status);
                }
                else if (((!aDiaryClass.hasPresence()) &&(!student.isHealthAbsence()))
                        || (mActivity.isPresence() && (!student.isHealthAbsence()))
                        || mActivity.isOpen()
                        || student.isPresent() && (!student.isHealthAbsence()) && ((!student.isAbsent()) || (!status.isBlank()))
                        || (mActivity.isFilledByResponsible() && student.hasNote(mActivity))) {

                    // The group is added before the status so its header row sits directly above
                    // the first status of that group.
                    addActivityGroupForStatus(status, mStudentGroupsArray);
                    objects.add(status);
                }
            }
        }

        objects.add("Blank");

        notifyDataSetChanged();
    }

    @Override
    public int getGroupType(int groupPosition){
        // Types are 0 student, 1 group, 2 status and 3 anything else, which here is only the
        // "Blank" row. These must stay in step with getGroupTypeCount.
        if(objects.get(groupPosition) instanceof DEStudent){
            return 0;
        }
        else if(objects.get(groupPosition) instanceof DEDiaryGroup){
            return 1;
        }
        else if(objects.get(groupPosition) instanceof DEDiaryStudentActivityStatus){
            return 2;
        }

        return 3;
    }

    @Override
    public int getGroupTypeCount(){
        return 4;
    }


}
