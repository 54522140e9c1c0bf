/*
 * Provides the shared expandable-list logic for diary screens: a flat objects list of group
 * entries that subclasses fill in setDiaryClass, plus the child rows that open under a
 * student-status entry. For Picker activities a status entry's children are the student's pickers.
 * Otherwise they are the activity's status values, plus one trailing medicine-recipe marker when
 * the activity has a medicine. getChildView renders value rows through setOptionForStatusValue and
 * marks the currently chosen one, while subclasses call setOptionStatus to draw the status area of
 * the group row itself. The class also offers pixel/dp conversion and the composed medicine
 * sentence used for activity names.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryStatusValue;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEMedicine;
import com.zalrato.school.views.DEDiaryEditText;

import java.util.ArrayList;

public abstract class DiaryExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Marker returned by getChild for the extra child after the status values; getChildView
     * matches it by equality to show the recipe row.
     */
    private static final String MEDICINE_IMAGE_TAG = "medicineImage";
    protected Context context;
    // Contains all objects
    protected ArrayList<Object> objects = new ArrayList<>();

    DiaryExpandableAdapter(Context context) {
        this.context = context;
    }

    /**
     * Divides by the density scale densityDpi / 160 (DENSITY_DEFAULT): at 480 dpi the scale is 3,
     * so 1080 px become 360 dp. convertDpToPixels multiplies by the same scale, so the two undo
     * each other.
     */
    protected float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();

        return px / ((float) resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    protected float convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();

        return dp * ((float) resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Implementations must rebuild objects from the class and notify the list; every group count
     * and position below reads that list.
     */
    public abstract void setDiaryClass(DEClass diaryClass);

    @Override
    public int getGroupCount() {
        return objects.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only student-status entries expand. A Text activity with three status values and a
        // medicine has 3 + 1 = 4 children, the last being the medicine marker; without a medicine
        // it has 3. Picker activities count the student's own picker list instead.
        if (getGroup(groupPosition) instanceof DEDiaryStudentActivityStatus) {
            DEDiaryStudentActivityStatus studentStatus = (DEDiaryStudentActivityStatus) getGroup(groupPosition);
            DEDiaryActivity activity = studentStatus.getDiaryActivity();
            if (activity.getStatusType().equals("Picker")) {
                return studentStatus.getPickers().size();
            } else {
                if (activity.getMedicine() == null) {
                    return activity.getStatusValues().size();
                } else {
                    return activity.getStatusValues().size() + 1;
                }
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return objects.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (getGroup(groupPosition) instanceof DEDiaryStudentActivityStatus) {
            DEDiaryStudentActivityStatus studentStatus = (DEDiaryStudentActivityStatus) getGroup(groupPosition);
            DEDiaryActivity activity = studentStatus.getDiaryActivity();
            if (activity.getStatusType().equals("Picker")) {
                return studentStatus.getPickers().get(childPosition);
            } else {
                // Positions at or past the end of the value list map to the medicine marker;
                // getChildrenCount allows exactly one such position, index 3 in the four-child
                // example.
                if (activity.getMedicine() != null && childPosition >= activity.getStatusValues().size()) {
                    return MEDICINE_IMAGE_TAG;
                } else {
                    return activity.getStatusValues().get(childPosition);
                }
            }
        }
        return null;
    }

    /**
     * Prefixes the icon name with ic_, so an icon name sun looks up the drawable ic_sun in this
     * app's package; getIdentifier returns 0 when no such drawable exists.
     */
    private int getResourceIdFromIconName(String name) {
        String iconName = "ic_".concat(name);
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within the group, and hasStableIds reports false in line
        // with that.
        return childPosition;
    }

    public int getGroupIndex(Object group) {
        // Returns -1 when the entry is not in the list; indexOf compares entries with equals.
        return objects.indexOf(group);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * All three widgets are hidden first, so each call starts from an empty slot and only the
     * parts named by the status type end up visible. A default value shows the not-available text
     * whatever the status type.
     */
    private void setOptionForStatusValue(DEDiaryStatusValue statusValue, LinearLayout itemStatusView) {
        TextView itemStatusTextView = (TextView) itemStatusView.findViewById(R.id.item_status_text);
        itemStatusTextView.setVisibility(View.GONE);

        DEDiaryEditText itemStatusEditTextView = (DEDiaryEditText) itemStatusView.findViewById(R.id.item_status_text_edit);
        itemStatusEditTextView.setVisibility(View.GONE);

        ImageView itemStatusImageView = (ImageView) itemStatusView.findViewById(R.id.item_status_image);
        itemStatusImageView.setVisibility(View.GONE);

        if (statusValue == null || itemStatusView == null) {
            return;
        }

        DEDiaryActivity diaryActivity = statusValue.getActivity();
        if (statusValue.isDefault()) {
            String diaryStatusNotAvailable = context.getString(R.string.diary_not_available);
            itemStatusTextView.setText(diaryStatusNotAvailable);
            itemStatusTextView.setVisibility(View.VISIBLE);
        } else {
            String[] statusTypes;

            // A compound status type lists several parts separated by a pipe, each turning on its
            // own widget, so Icon|Text shows both the icon and the name. split takes a regular
            // expression, and the pipe is written as a hex escape because a bare | would match the
            // empty string and split between every character.
            if (diaryActivity.getStatusType().contains("|")) {
                String statusTypeSeparator = "\\x7C";
                statusTypes = diaryActivity.getStatusType().split(statusTypeSeparator);
            } else {
                statusTypes = new String[1];
                statusTypes[0] = diaryActivity.getStatusType();
            }

            for (int count = 0; count < statusTypes.length; count++) {
                String statusType = statusTypes[count];

                if (statusType.equals("Icon")) {
                    int imageResourceId = getResourceIdFromIconName(statusValue.getIconName());
                    itemStatusImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), imageResourceId));
                    itemStatusImageView.setVisibility(View.VISIBLE);
                } else if (statusType.equals("Text") || statusType.equals("Picker")) {
                    itemStatusTextView.setSingleLine(true);
                    itemStatusTextView.setText(statusValue.getName());
                    itemStatusTextView.setVisibility(View.VISIBLE);
                } else if (statusType.equals("LargeText")) {
                    itemStatusTextView.setSingleLine(false);
                    itemStatusTextView.setText(statusValue.getName());
                    itemStatusTextView.setVisibility(View.VISIBLE);
                } else if (statusType.equals("Number")) {
                    itemStatusTextView.setSingleLine(true);
                    itemStatusTextView.setText(statusValue.getValue());
                    itemStatusTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Draws the status area of a student-status group row. The editor is not hidden up front; each
     * branch below sets its visibility itself, directly or through setOptionForStatusValue.
     */
    void setOptionStatus(View statusView, DEDiaryStudentActivityStatus diaryStudentStatus) {
        LinearLayout itemStatusView = (LinearLayout) statusView.findViewById(R.id.diary_item_status);
        TextView itemStatusTextView = (TextView) itemStatusView.findViewById(R.id.item_status_text);
        DEDiaryEditText itemStatusEditTextView = (DEDiaryEditText) itemStatusView.findViewById(R.id.item_status_text_edit);
        ImageView itemStatusImageView = (ImageView) itemStatusView.findViewById(R.id.item_status_image);

        itemStatusTextView.setVisibility(View.GONE);
        itemStatusImageView.setVisibility(View.GONE);

        Context viewContext = statusView.getContext();

        // With no status object there is nothing to show or edit, so the slot just reads not
        // available.
        if (diaryStudentStatus == null || diaryStudentStatus.getStatus() == null) {
            String diaryStatusNotAvailable = this.context.getString(R.string.diary_not_available);
            itemStatusTextView.setText(diaryStatusNotAvailable);
            itemStatusTextView.setVisibility(View.VISIBLE);
            itemStatusEditTextView.setVisibility(View.GONE);
            return;
        }

        Object statusObject = diaryStudentStatus.getStatus();
        // Activities marked filled-by-responsible get the disabled color and all others the status
        // color; this is set before the branches, so every row that has a status gets one of the
        // two.
        if (diaryStudentStatus.getDiaryActivity().isFilledByResponsible()) {
            statusView.setBackgroundColor(viewContext.getResources().getColor(R.color.diary_DisabledColor));
        } else {
            statusView.setBackgroundColor(viewContext.getResources().getColor(R.color.diary_StatusColor));
        }


        if (statusObject instanceof DEDiaryStatusValue) {
            DEDiaryStatusValue statusValue = (DEDiaryStatusValue) statusObject;
            setOptionForStatusValue(statusValue, itemStatusView);
        } else if (diaryStudentStatus.getDiaryActivity().isFilledByResponsible() || diaryStudentStatus.getDiaryActivity().getStatusType().equals("Time")) {
            itemStatusEditTextView.setVisibility(View.GONE);
            itemStatusTextView.setVisibility(View.VISIBLE);

            String studentStatus = statusObject.toString();
            if (!studentStatus.isEmpty()) {
                itemStatusTextView.setText(statusObject.toString());
            } else {
                String diaryStatusNotAvailable = viewContext.getString(R.string.diary_not_available);
                itemStatusTextView.setText(diaryStatusNotAvailable);
            }
        } else {
            // Remaining case is the editable one. Number opens a numeric keyboard and LargeText a
            // multi-line text one.
            if (diaryStudentStatus.getDiaryActivity().getStatusType().equals("LargeText")) {
                itemStatusEditTextView.setSingleLine(false);
            } else {
                itemStatusEditTextView.setSingleLine(false);
            }
            if (diaryStudentStatus.getDiaryActivity().getStatusType().equals("Number")) {
                itemStatusEditTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                if (diaryStudentStatus.getDiaryActivity().getStatusType().equals("LargeText")) {
                    itemStatusEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    itemStatusEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // setRawInputType replaces only the reported content type and keeps the
                    // multi-line setup from setInputType, so the field still wraps while the
                    // keyboard sees plain text and can offer the Done action. The order matters:
                    // calling setInputType afterwards would apply the multi-line type again.
                    itemStatusEditTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    itemStatusEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
            itemStatusEditTextView.setStudentStatus(diaryStudentStatus);
            itemStatusEditTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Object childObject = getChild(groupPosition, childPosition);
        View rowView = convertView;
        // Value rows use row_diary_status_option; reusing convertView relies on getChildType
        // keeping them apart from recipe rows.
        if (childObject instanceof DEDiaryStatusValue) {
            DEDiaryStatusValue statusValue = (DEDiaryStatusValue) childObject;
            LayoutInflater optionInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (rowView == null) {
                rowView = optionInflater.inflate(R.layout.row_diary_status_option, parent, false);
            }

            if (rowView != null) {
                LinearLayout itemStatusView = (LinearLayout) rowView.findViewById(R.id.diary_item_status);
                setOptionForStatusValue(statusValue, itemStatusView);
                View optionSelectedView = rowView.findViewById(R.id.diary_status_select);
                if (getGroup(groupPosition) instanceof DEDiaryStudentActivityStatus && optionSelectedView != null) {
                    DEDiaryStudentActivityStatus studentStatus = (DEDiaryStudentActivityStatus) getGroup(groupPosition);
                    Object optionAtLastSelected = studentStatus.getStatus();
                    // This is an identity comparison: the marker shows only when the student's
                    // current status is this very value object, not an equal copy. INVISIBLE keeps
                    // the marker's layout space on unselected rows.
                    optionSelectedView.setVisibility(optionAtLastSelected != statusValue ? View.INVISIBLE : View.VISIBLE);
                }
            }
            return rowView;
        } else if (childObject instanceof String) {
            String childName = (String) childObject;
            // The medicine marker gets the recipe layout; when the group entry is not a student
            // status, the image is shown and the progress bar hidden.
            if (childName.equals(MEDICINE_IMAGE_TAG)) {
                LayoutInflater medicineRecipeInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (rowView == null) {
                    rowView = medicineRecipeInflater.inflate(R.layout.row_diary_medicine_recipe, parent, false);
                }
                if (rowView != null) {
                    ImageView medicineRecipeImageView = (ImageView) rowView.findViewById(R.id.diary_medicine_recipe);
                    final ProgressBar medicineRecipeProgressBar = (ProgressBar) rowView.findViewById(R.id.diary_medicine_recipe_progress);
                    if (getGroup(groupPosition) instanceof DEDiaryStudentActivityStatus) {
                        DEDiaryStudentActivityStatus studentStatus = (DEDiaryStudentActivityStatus) getGroup(groupPosition);
                    } else {
                        medicineRecipeImageView.setVisibility(View.VISIBLE);
                        medicineRecipeProgressBar.setVisibility(View.GONE);
                    }
                }
                return rowView;
            }
        }
        return null;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Type 0 for status-value rows and 1 for everything else, matching the two pools declared
        // by getChildTypeCount.
        return getChild(groupPosition, childPosition) instanceof DEDiaryStatusValue ? 0 : 1;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    /**
     * Returns null for a null activity and the bare name when there is no medicine. Otherwise it
     * builds a sentence from localized words: with dose 2, presentation drops, activity Lunch and
     * time 12:00, it gives took 2 drops of Lunch at 12:00, with each connecting word taken from
     * resources. A time that is null, prints as the text null, or is empty gives the
     * when-necessary phrase instead.
     */
    String getFormatedActivityName(DEDiaryActivity activity) {

        if (activity == null) {
            return null;
        }

        if (activity.getMedicine() == null) {
            return activity.getName();
        }

        DEMedicine medicine = activity.getMedicine();
        Resources resources = context.getResources();
        String times = resources.getString(R.string.took);
        String of = resources.getString(R.string.of);
        String at = resources.getString(R.string.at);
        String when = resources.getString(R.string.when_necessary);
        String name = "";
        name = String.format("%s %s %s %s %s", times, medicine.getDose(), medicine.getPresentationName(), of, activity.getName());
        if (activity.getTime() != null) {
            if (!"null".equals(activity.getTime().toString()) && !activity.getTime().toString().isEmpty()) {
                name = name.concat(String.format(" %s %s", at, activity.getTime().toString()));
            } else {
                name = name.concat(" " + when);
            }
        } else {
            name = name.concat(" " + when);
        }

        return name;
    }
}
