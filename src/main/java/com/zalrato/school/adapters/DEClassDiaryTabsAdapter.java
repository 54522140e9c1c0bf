package com.zalrato.school.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;

/**
 * Base for the class diary lists, whose first row is the tab bar. The tabs are drawn like the
 * presence options: an icon over a title, the current one highlighted, separators in between.
 */
public abstract class DEClassDiaryTabsAdapter extends BaseAdapter {

    /**
     * Removes children from the last index down; a null group is ignored.
     */
    protected void clearViewChildren(ViewGroup group) {
        if (group != null) {
            for (int i = group.getChildCount() - 1; i >= 0; i--)
                group.removeViewAt(i);
        }
    }

    /**
     * Adds one tab to layout. selected highlights the tab of the current list, and showSeparator
     * adds a separator after it.
     */
    protected void addTabOption(LayoutInflater inflater, LinearLayout layout, int titleRes, int iconRes,
                                boolean selected, boolean showSeparator, View.OnClickListener listener) {
        View tabOption = inflater.inflate(R.layout.row_class_diary_presence_option, layout, false);
        LinearLayout tabDisplay = (LinearLayout) tabOption.findViewById(R.id.status_display);
        tabDisplay.setBackgroundResource(selected ? R.drawable.classdiary_detail_selected : 0);
        ((ImageView) tabOption.findViewById(R.id.status_image)).setImageResource(iconRes);
        ((DETextView) tabOption.findViewById(R.id.status_text)).setText(titleRes);
        tabOption.setOnClickListener(listener);
        layout.addView(tabOption);

        if (showSeparator) {
            layout.addView(inflater.inflate(R.layout.row_class_diary_presence_separator, layout, false));
        }
    }
}
