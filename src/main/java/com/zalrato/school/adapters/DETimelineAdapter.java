/*
 * Base adapter that shows a timeline list and, while the list's status is not LOANDING_NONE, one
 * extra loading row after the last timeline. The list and its status come from getTimelineList on
 * every call, so counts, items and types follow its current state. getView inflates either a
 * timeline row or the loading row and binds timelines through prepareTimelineView. The click
 * listener set there passes the tapped timeline to the subclass's onTimelineSelected.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;
import com.zalrato.school.models.StatusArrayList;

abstract public class DETimelineAdapter extends BaseAdapter {

    public DETimelineAdapter() {}

    /**
     * Called by every count, item and type lookup. The status of the returned list decides whether
     * a loading row follows the timelines.
     */
    public abstract StatusArrayList<DETimeline> getTimelineList();

    @Override
    public int getCount() {
        // Status 0: fully loaded, no loading row
        if (getTimelineList().getStatus() == DETimelineHolder.LOANDING_NONE) {
            return getTimelineList().size();
        } else {
            // Example: 5 timelines with any status other than LOANDING_NONE gives 6 rows, and
            // position 5 is the loading row.
            return getTimelineList().size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if (getTimelineList().getStatus() == DETimelineHolder.LOANDING_NONE) {
            return getTimelineList().get(position);
        } else {
            if (position < getTimelineList().size()) {
                return getTimelineList().get(position);
            } else {
                // Placeholder for the loading row. getView recognises it because it is not a
                // DETimeline.
                return new Object();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (getTimelineList().getStatus() == DETimelineHolder.LOANDING_NONE) {
            return 0; // TIMELINE ROW
        } else {
            if (position < getTimelineList().size()) {
                return 0;
            } else {
                return 1; // LOADING ROW
            }
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();

        Object obj = getItem(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen from the item's class, which matches getItemViewType, so a
            // recycled view passed in belongs to the same kind of row.
            if (obj instanceof DETimeline) {
                view = inflater.inflate(R.layout.row_timeline_select, parent, false);
            } else { // LOADING
                view = inflater.inflate(R.layout.row_loading_posts, parent, false);
            }
        }

        // Loading rows need no binding; only timelines are filled in.
        if (view != null && obj != null) {
            if (obj instanceof DETimeline) {
                prepareTimelineView(view, (DETimeline)obj);
            }
        }

        return view;
    }

    private void prepareTimelineView(final View view, final DETimeline timeline) {

        // Description and content
        DETextView desc = view.findViewById(R.id.timeline_desc);
        desc.setSelected(timeline.isSelected());
        desc.setText(timeline.getDescription());

        // Timeline Icon
        ImageView image = view.findViewById(R.id.timeline_image);
        if (image != null) {
            // The null checks let a layout leave out the icon and the selection marker.
            timeline.putTimelineImageInView(image);
        }

        // Selected box
        View selected = view.findViewById(R.id.selected);
        if (selected != null) {
            selected.setVisibility((timeline.isSelected() ? View.VISIBLE : View.INVISIBLE));
        }

        // Set the listener
        LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.main_layout);
        // The timeline is stored as the tag and read back in onClick, so the listener reports the
        // timeline bound at tap time even after the view is recycled.
        mainLayout.setTag(timeline);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View tappedView) {
                DETimeline timelineTapped = (DETimeline)tappedView.getTag();
                onTimelineSelected(timelineTapped);
            }
        });
    }

    /**
     * Called on each tap of a timeline row. This adapter changes no selection state itself, so any
     * update and refresh happen in the subclass.
     */
    abstract public void onTimelineSelected(DETimeline timeline);

}
