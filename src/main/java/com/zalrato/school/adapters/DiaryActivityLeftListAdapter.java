/*
 * Shows a class's diary as a flat, non-expandable list of group header rows, each followed by its
 * activity rows, with no student statuses. setDiaryclass fills the private objects list in sorted
 * group order and notifies the list. getCount, getItem and getView then read that list by
 * position, and getItemViewType picks between the header and activity layouts. It reuses the
 * header and item row layouts of the expandable diary adapter, but shows the plain activity name.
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
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryGroup;

import java.util.ArrayList;

public class DiaryActivityLeftListAdapter extends BaseAdapter {
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds DEDiaryGroup and DEDiaryActivity entries in display order; only setDiaryclass rebuilds
     * it.
     */
    private ArrayList<Object> objects = new ArrayList<>();
    private Context context;

    // Constructor
    public DiaryActivityLeftListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // Two recycled-view pools, one for header rows and one for activity rows.
        return 2;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater rowInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (objects != null && position < objects.size()) {
            Object object = objects.get(position);
            // Separator
            if (object instanceof DEDiaryGroup) {
                DEDiaryGroup separator = (DEDiaryGroup) object;
                if (rowView == null) {
                    rowView = rowInflater.inflate(R.layout.row_diary_header_group, parent, false);
                }
                if (rowView != null) {
                    TextView separatorNameTextView = (TextView) rowView.findViewById(R.id.diary_group_name);
                    separatorNameTextView.setText(separator.getName());
                    // The alpha byte of this color is zero, so the row background becomes fully
                    // transparent and whatever lies behind the list shows through.
                    rowView.setBackgroundColor(0x00FFFFFF);

                    ImageView alertNote = (ImageView) rowView.findViewById(R.id.alert_note);
                    if (alertNote != null) {
                        alertNote.setVisibility(separator.hasNoteAlert() ? View.VISIBLE : View.GONE);
                    }

                    ImageView alertMedicine = (ImageView) rowView.findViewById(R.id.alert_medicine);
                    if (alertMedicine != null) {
                        alertMedicine.setVisibility(separator.hasMedicine() ? View.VISIBLE : View.GONE);
                    }
                }
                return rowView;
            } else if (object instanceof DEDiaryActivity) {
                DEDiaryActivity item = (DEDiaryActivity) object;
                if (rowView == null) {
                    rowView = rowInflater.inflate(R.layout.row_diary_item, parent, false);
                }
                if (rowView != null) {
                    TextView itemNameTextView = (TextView) rowView.findViewById(R.id.diary_item_name);
                    // Unlike the expandable adapter, this shows the bare name even for medicine
                    // activities; only the medicine icon marks them.
                    itemNameTextView.setText(item.getName());

                    ImageView alertNote = (ImageView) rowView.findViewById(R.id.alert_note);
                    if (alertNote != null) {
                        alertNote.setVisibility(View.GONE);
                    }

                    ImageView alertMedicine = (ImageView) rowView.findViewById(R.id.alert_medicine);
                    if (alertMedicine != null) {
                        alertMedicine.setVisibility(item.getMedicine() != null ? View.VISIBLE : View.GONE);
                    }
                }
                rowView.setBackgroundColor(0x00FFFFFF);
                return rowView;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (objects.get(position) instanceof DEDiaryGroup) {
            return TYPE_SEPARATOR;
        } else if (objects.get(position) instanceof DEDiaryActivity) {
            return TYPE_ITEM;
        } else {
            return 2;
        }
    }

    /**
     * Uses the same grouping rule as the expandable activities adapter: empty groups are skipped
     * along with their header, and LargeText activities are left out. No statuses and no trailing
     * blank row are added, so a class without activities gives an empty list.
     */
    public void setDiaryclass(DEClass schoolClass) {
        objects.clear();
        for (DEDiaryGroup scheduleSection : schoolClass.getDiaryGroupsSorted()) {
            int sectionItemsCount = scheduleSection.getActivities().size();
            if (sectionItemsCount > 0) {
                objects.add(scheduleSection);
                for (int n = 0; n < sectionItemsCount; n++) {
                    DEDiaryActivity item = scheduleSection.getActivities().get(n);
                    if (!item.getStatusType().equals("LargeText")) {
                        objects.add(item);
                    }
                }
            }
        }
        super.notifyDataSetChanged();
    }

}
