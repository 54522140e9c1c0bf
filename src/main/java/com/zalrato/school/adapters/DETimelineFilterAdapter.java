/*
 * Lists the post-type filters held by a DETimelineHolder as toggle rows. Each row shows a name
 * looked up from the filter's post type id, plus a marker when the filter is selected. Tapping a
 * row flips that filter's selected flag, redraws the list and then calls the subclass's
 * onFilterChange. setTimelineHolder must be called before the list is shown, since getCount and
 * getItem read the holder directly.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEPostTypeFilter;
import com.zalrato.school.models.DETimelineHolder;

public abstract class DETimelineFilterAdapter extends BaseAdapter {

    /**
     * Source of the filters. It is read on every count and item lookup, so its changes appear
     * after notifyDataSetChanged.
     */
    private DETimelineHolder timelineHolder;

    public DETimelineFilterAdapter() {}

    /**
     * Runs after a tap has already flipped a filter and refreshed the rows, so the subclass sees
     * the new selection.
     */
    public abstract void onFilterChange();

    public void setTimelineHolder(DETimelineHolder holder) {
        timelineHolder = holder;
    }

    @Override
    public int getCount() {
        return timelineHolder.getPostFilters().size();
    }

    @Override
    public Object getItem(int position) {
        // Items are DEPostTypeFilter objects, which getView casts.
        return timelineHolder.getPostFilters().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_filter_select, parent, false);
        }

        DETextView textView = (DETextView)view.findViewById(R.id.filter_name);
        View imageView = view.findViewById(R.id.filter_select);
        DEPostTypeFilter postFilter = (DEPostTypeFilter)getItem(position);
        // Stays empty for ids that have no case below, so those rows show blank text.
        String filterName = "";
        // Map the post type id to its display name
        switch (postFilter.getIdPostType()) {
            case 1:
                filterName = context.getResources().getString(R.string.filter_post_text);
                break;
            case 2:
                filterName = context.getResources().getString(R.string.filter_post_diary);
                break;
            case 3:
                filterName = context.getResources().getString(R.string.filter_post_finance);
                break;
            case 4:
                filterName = context.getResources().getString(R.string.title_album);
                break;
            case 5:
                filterName = context.getResources().getString(R.string.filter_de_post_finance);
                break;
            case 6:
                filterName = context.getResources().getString(R.string.title_survey);
                break;
            case 7:
                filterName = context.getResources().getString(R.string.title_meal);
                break;
            case 8:
                filterName = context.getResources().getString(R.string.title_medicine_record);
                break;
            case 9:
                filterName = context.getResources().getString(R.string.access_control);
                break;
            case 10:
                filterName = context.getResources().getString(R.string.classroom);
                break;
            case 11:
                filterName = context.getResources().getString(R.string.news);
                break;
            case 12:
                filterName = context.getResources().getString(R.string.class_diary_event_students);
                break;
            case 13:
                filterName = context.getResources().getString(R.string.post_type_pdf);
                break;
            case 14:
                filterName = context.getResources().getString(R.string.test_results);
                break;
            case 15:
                filterName = context.getResources().getString(R.string.test_contents);
                break;
            default:
                break;
        }
        textView.setText(filterName);

        // INVISIBLE keeps the marker's layout space, so the text does not shift when the filter is
        // toggled.
        imageView.setVisibility((postFilter.isSelected() ? View.VISIBLE : View.INVISIBLE));

        // The filter is stored as the tag and read back in onClick, so the listener acts on the
        // filter bound at tap time even on a recycled view.
        view.setTag(postFilter);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DEPostTypeFilter tag = (DEPostTypeFilter)view.getTag();
                // Flips only the tapped filter; this code leaves the other filters unchanged.
                tag.setSelected(!tag.isSelected());
                // Redraws first, so the marker shows the new flag before onFilterChange runs.
                notifyDataSetChanged();
                onFilterChange();
            }
        });
        return view;
    }
}
