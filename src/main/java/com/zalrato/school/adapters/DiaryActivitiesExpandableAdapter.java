/*
 * Flattens a class's diary into one expandable list: each non-empty diary group, then its
 * activities, then those student statuses that pass a visibility filter, ending with a blank
 * spacer row. setDiaryClass rebuilds the objects list inherited from DiaryExpandableAdapter and
 * notifies the list. getGroupType and getGroupView then read that list by position and choose a
 * row layout by the entry's class. Status rows are filled through setDiaryStatus, which uses the
 * base class's setOptionStatus for the status area. Status rows are also the only entries the base
 * class gives children.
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

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryGroup;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.views.DEServiceFeedback;

import java.util.Collections;

public class DiaryActivitiesExpandableAdapter extends DiaryExpandableAdapter {
    /**
     * Must equal the number of distinct values getGroupType can return, the four TYPE_ constants
     * below, because the list keeps a separate recycled-view pool per type.
     */
    private static final int TYPE_COUNT = 4;

    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_STATUS = 2;
    private static final int TYPE_BLANK = 3;
    /**
     * Marker string appended as the last list entry; getGroupView recognises it by equality and
     * renders an empty spacer row for it.
     */
    private static final String BLANK_ITEM_TAG = "Blank";

    /**
     * Does nothing when the layout has no image view. The all-students entry gets a fixed class
     * icon instead of a student picture.
     */
    private void showStudentImage(ImageView studentImageView, DEStudent student) {
        if (studentImageView != null) {
            if (!student.isAllStudents()) {
                student.putInImageView(studentImageView);
            } else {
                studentImageView.setImageResource(R.drawable.ic_class_action_black);
            }
        }
    }

    /**
     * Fills a status row for one student: the name (or the apply-to-all label for the all-students
     * entry), the picture, the change-status feedback, and finally the status area via
     * setOptionStatus. A null status leaves the view unchanged.
     */
    public void setDiaryStatus(View diaryRecordView, DEDiaryStudentActivityStatus diaryStudentStatus) {
        if (diaryStudentStatus != null) {
            DEStudent student = diaryStudentStatus.getStudent();

            TextView studentNameTextView = (TextView) diaryRecordView.findViewById(R.id.diary_student_name);
            if (student.isAllStudents()) {
                studentNameTextView.setText(R.string.apply_to_all);
            } else {
                studentNameTextView.setText(student.getName());
            }

            ImageView studentImageView = (ImageView) diaryRecordView.findViewById(R.id.diary_student_image);
            showStudentImage(studentImageView, student);

            DEServiceFeedback feedbackView = (DEServiceFeedback) diaryRecordView.findViewById(R.id.diary_record_feedback);
            feedbackView.setStatus(diaryStudentStatus.getChangeStatus());

            setOptionStatus(diaryRecordView, diaryStudentStatus);
        }
    }

    // Constructor
    public DiaryActivitiesExpandableAdapter(Context context) {
        // Only stores the context; objects stays empty until setDiaryClass is called.
        super(context);
    }

    // Sections
    @Override
    public int getGroupTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Maps each entry's class to a row type, so getGroupView only receives convertViews inflated
     * from the matching layout. Anything that is not a group, activity or status, such as the
     * blank marker string, counts as TYPE_BLANK.
     */
    @Override
    public int getGroupType(int groupPosition) {
        if (objects.get(groupPosition) instanceof DEDiaryGroup) {
            return TYPE_SEPARATOR;
        } else if (objects.get(groupPosition) instanceof DEDiaryActivity) {
            return TYPE_ITEM;
        } else if (objects.get(groupPosition) instanceof DEDiaryStudentActivityStatus) {
            return TYPE_STATUS;
        }
        return TYPE_BLANK;
    }

    @Override
    public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is reused without checking which layout it came from; this relies on
        // getGroupType keeping recycled views of different types apart.
        View v = convertView;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (group < objects.size()) {
            Object object = objects.get(group);
            // Separator
            if (object instanceof DEDiaryGroup) {
                DEDiaryGroup separator = (DEDiaryGroup) object;
                if (v == null) {
                    v = vi.inflate(R.layout.row_diary_header_group, parent, false);
                }
                if (v != null) {
                    TextView separatorNameTextView = (TextView) v.findViewById(R.id.diary_group_name);
                    separatorNameTextView.setText(separator.getName());

                    ImageView alertNote = (ImageView) v.findViewById(R.id.alert_note);
                    if (alertNote != null) {
                        // Group alerts come from the group itself: each icon is shown only when
                        // the group reports it and is set to GONE otherwise, so a reused row drops
                        // icons from its previous group.
                        alertNote.setVisibility(separator.hasNoteAlert() ? View.VISIBLE : View.GONE);
                    }

                    ImageView alertMedicine = (ImageView) v.findViewById(R.id.alert_medicine);
                    if (alertMedicine != null) {
                        alertMedicine.setVisibility(separator.hasMedicine() ? View.VISIBLE : View.GONE);
                    }
                }
                return v;
            }
            // Activity
            else if (object instanceof DEDiaryActivity) {
                DEDiaryActivity item = (DEDiaryActivity) object;
                if (v == null) {
                    v = vi.inflate(R.layout.row_diary_item, parent, false);
                }
                if (v != null) {
                    TextView itemNameTextView = (TextView) v.findViewById(R.id.diary_item_name);
                    // Medicine activities get the composed sentence from getFormatedActivityName
                    // instead of the bare name. The note alert is never shown on activity rows;
                    // only the medicine icon can appear.
                    itemNameTextView.setText(getFormatedActivityName(item));

                    ImageView alertNote = (ImageView) v.findViewById(R.id.alert_note);
                    if (alertNote != null) {
                        alertNote.setVisibility(View.GONE);
                    }

                    ImageView alertMedicine = (ImageView) v.findViewById(R.id.alert_medicine);
                    if (alertMedicine != null) {
                        alertMedicine.setVisibility(item.getMedicine() != null ? View.VISIBLE : View.GONE);
                    }
                }
                return v;
            }
            // Student status
            else if (object instanceof DEDiaryStudentActivityStatus) {
                DEDiaryStudentActivityStatus diaryStatus = (DEDiaryStudentActivityStatus) object;
                if (v == null) {
                    v = vi.inflate(R.layout.row_diary_status_student, parent, false);
                }
                if (v != null) {
                    setDiaryStatus(v, diaryStatus);

                    LinearLayout checkInRecordView = (LinearLayout) v;
                    LinearLayout itemStatusView = (LinearLayout) checkInRecordView.findViewById(R.id.diary_item_status);
                    // LargeText statuses stack vertically with the text left-aligned. Other types
                    // switch on the parent width in dp: a 1080 px parent at 480 dpi (scale 3) is
                    // 360 dp, below 400, so the row goes vertical and the name is capped at 360 −
                    // 100 = 260 dp, or 780 px. A 600 dp parent keeps the row horizontal, with the
                    // name capped at 40% of the width, 240 dp. Before the parent is measured its
                    // width is 0, so the narrow branch is taken.
                    if (diaryStatus.getDiaryActivity() != null && diaryStatus.getDiaryActivity().getStatusType().equals("LargeText")) {
                        checkInRecordView.setOrientation(LinearLayout.VERTICAL);
                        itemStatusView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        int measuredWidth = (int) convertPixelsToDp(parent.getMeasuredWidth(), parent.getContext());
                        if (measuredWidth < 400) {
                            DETextView studentName = (DETextView) v.findViewById(R.id.diary_student_name);
                            if (studentName != null) {
                                studentName.setMaxWidth((int) convertDpToPixels(measuredWidth - 100, parent.getContext()));
                            }
                            checkInRecordView.setOrientation(LinearLayout.VERTICAL);
                        } else {
                            DETextView studentName = (DETextView) v.findViewById(R.id.diary_student_name);
                            if (studentName != null) {
                                studentName.setMaxWidth((int) convertDpToPixels(measuredWidth * 0.40f, parent.getContext()));
                            }
                            checkInRecordView.setOrientation(LinearLayout.HORIZONTAL);
                        }
                        itemStatusView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }

                    DEDiaryActivity diaryActivity = diaryStatus.getDiaryActivity();
                    Object statusObject = diaryStatus.getStatus();

                    ImageView alertNote = (ImageView) v.findViewById(R.id.alert_note);
                    if (alertNote != null) {
                        // The note alert shows only for activities marked filled-by-responsible
                        // whose status has non-empty text and has not been read yet.
                        alertNote.setVisibility(diaryActivity.isFilledByResponsible() && statusObject != null && !statusObject.toString().isEmpty() && !diaryStatus.isRead() ? View.VISIBLE : View.GONE);
                    }

                    ImageView alertMedicine = (ImageView) v.findViewById(R.id.alert_medicine);
                    if (alertMedicine != null) {
                        alertMedicine.setVisibility(diaryActivity != null && diaryActivity.getMedicine() != null ? View.VISIBLE : View.GONE);
                    }

                    // The row carries its status object as its tag, so code holding only the view
                    // can get the status back with getTag.
                    v.setTag(diaryStatus);
                }
                return v;
            }
            // Blank space
            else if (object instanceof String) {
                String itemName = (String) object;
                // Only the exact blank marker string gets the spacer layout.
                if (itemName.equals(BLANK_ITEM_TAG)) {
                    if (v == null) {
                        v = vi.inflate(R.layout.row_blank, parent, false);
                    }
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the list from scratch, walking groups in getDiaryGroupsSorted order. A group with
     * no activities is left out entirely, header included. LargeText activities get no row of
     * their own, but their student statuses are still listed. Each activity's status list is
     * sorted in place first, so the model's own list order changes as a side effect.
     */
    public void setDiaryClass(DEClass diaryClass) {
        objects.clear();
        for (DEDiaryGroup scheduleSection : diaryClass.getDiaryGroupsSorted()) {
            int sectionItemsCount = scheduleSection.getActivities().size();
            if (sectionItemsCount > 0) {
                objects.add(scheduleSection);
                for (int n = 0; n < sectionItemsCount; n++) {
                    DEDiaryActivity item = scheduleSection.getActivities().get(n);
                    if (!item.getStatusType().equals("LargeText")) {
                        objects.add(item);
                    }
                    Collections.sort(item.getStudentStatuses());
                    int itemStatusesCount = item.getStudentStatuses().size();
                    for (int i = 0; i < itemStatusesCount; i++) {
                        DEDiaryStudentActivityStatus status = item.getStudentStatuses().get(i);
                        DEStudent student = status.getStudent();
                        // A status is listed when any one holds: the class has no presence and the
                        // student has no health absence; the activity is a presence activity and
                        // the student has no health absence; the activity is open; it is the
                        // all-students entry; the student is present, has no health absence and is
                        // not an absent student with a blank status; or the activity is filled by
                        // the responsible and the student has a note for it. So in a class with
                        // presence, a student with a health absence appears only under open
                        // activities, or through a note.
                        if ((!diaryClass.hasPresence() && !student.isHealthAbsence())
                                || (item.isPresence() && !student.isHealthAbsence())
                                || (item.isOpen())
                                || (student.isAllStudents())
                                || (student.isPresent() && !student.isHealthAbsence() && !(student.isAbsent() && status.isBlank()))
                                || (item.isFilledByResponsible() && student.hasNote(item))) {
                            objects.add(status);
                        }
                    }
                }
            }
        }
        // Blank space
        objects.add(BLANK_ITEM_TAG);
        // The blank marker is added just before this, so even a class with no groups yields one
        // spacer row. Notifying afterwards makes the list re-read the group count and views from
        // the rebuilt entries.
        super.notifyDataSetChanged();
    }
}
