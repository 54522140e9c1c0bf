package com.zalrato.school.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.views.DEFilterView;

/**
 * Items of a filter view, each with a checkbox that selects it in the view.
 */
public class DEFilterItemAdapter extends BaseAdapter {

    private DEFilterView filterView;

    public DEFilterItemAdapter(DEFilterView filterView) {
        this.filterView = filterView;
    }

    @Override
    public int getCount() {
        return filterView.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return filterView.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final iDEFilterItem item = (iDEFilterItem) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_filter_item, parent, false);
        }

        ((DETextView) convertView.findViewById(R.id.filter_item_name)).setText(item.getName());

        DETextView extraInfo = (DETextView) convertView.findViewById(R.id.filter_item_info);
        // Students and professionals give null, and the line is then hidden like an empty one.
        String info = item.getExtraInfo(context);
        extraInfo.setText(info);
        extraInfo.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);

        // The filter view receives the image downloads, so it can redraw the list.
        ImageView image = (ImageView) convertView.findViewById(R.id.filter_item_image);
        if (item.hasImage()) {
            image.setVisibility(View.VISIBLE);
            item.putInImageView(image, filterView);
        } else {
            image.setVisibility(View.GONE);
        }

        // The whole row toggles the selection; the checkbox itself only shows it.
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.filter_item_check);
        check.setChecked(filterView.isSelected(item));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.toggle();
                filterView.setSelected(item, check.isChecked());
            }
        });

        return convertView;
    }
}
