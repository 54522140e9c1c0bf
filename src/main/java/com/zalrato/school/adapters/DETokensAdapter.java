package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;

/**
 * Removable tokens, one view per item, added by the callers to a FlowLayout. A token shows its
 * name and a delete button; its avatar stays hidden unless the caller fills it.
 */
public abstract class DETokensAdapter extends BaseAdapter {

    public abstract String getTokenName(int position);

    public abstract void onRemoveToken(int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_token, parent, false);
        }

        ((DETextView) convertView.findViewById(R.id.token_name)).setText(getTokenName(position));

        ImageButton deleteToken = (ImageButton) convertView.findViewById(R.id.delete_token);
        deleteToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveToken(position);
            }
        });

        return convertView;
    }
}
