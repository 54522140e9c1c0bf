package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrato.school.R;

import java.util.ArrayList;

/**
 * Editable vertical list of objects: one row per object, each with a remove button, and an add
 * button below. Subclasses create the objects and fill the rows.
 */
public abstract class DEObjectListComponent<T> extends LinearLayout {

    protected ArrayList<T> objects = new ArrayList<T>();
    protected boolean dataChanged = false;
    protected boolean isEnabled = true;

    private LinearLayout rows;
    private Button addButton;

    public DEObjectListComponent(Context context) {
        super(context);
        doInitComponent();
    }

    public DEObjectListComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitComponent();
    }

    public DEObjectListComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInitComponent();
    }

    private void doInitComponent() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.common_object_list, this, true);
        rows = (LinearLayout) findViewById(R.id.common_object_list_rows);
        addButton = (Button) findViewById(R.id.common_object_list_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddObject();
            }
        });
    }

    /**
     * Called by the add button. A null instance adds nothing; the subclass adds it later.
     */
    protected abstract T getNewInstance();

    /**
     * Inflates the row for the object into parent, a fresh container for that row, and returns it.
     * A null result leaves the object without a row.
     */
    protected abstract View getView(T object, ViewGroup parent);

    protected abstract void refreshView(T object, View view);

    private void doAddObject() {
        if (!isEnabled) {
            return;
        }
        T object = getNewInstance();
        if (object != null) {
            objects.add(object);
            addViewForObject(object);
        }
    }

    /**
     * Returns a copy of the list, so later edits here do not reach the caller's list.
     */
    public ArrayList<T> getValues() {
        return new ArrayList<T>(objects);
    }

    /**
     * Shows a copy of the values and clears the changed flag.
     */
    public void setValues(ArrayList<T> values) {
        objects = (values != null) ? new ArrayList<T>(values) : new ArrayList<T>();
        dataChanged = false;
        refreshViews();
    }

    /**
     * True when a row was edited or the objects differ, in content or order, from original.
     */
    public boolean isChanged(ArrayList<T> original) {
        return dataChanged || !objects.equals(original);
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /**
     * Rebuilds every row from the objects list.
     */
    public void refreshViews() {
        rows.removeAllViews();
        for (T object : objects) {
            addViewForObject(object);
        }
    }

    public void removeObject(Object object) {
        if (objects.remove(object)) {
            refreshViews();
        }
    }

    /**
     * Appends a row for an object already in the objects list.
     */
    public void addViewForObject(final T object) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.common_object_list_row, rows, false);
        ViewGroup content = (ViewGroup) row.findViewById(R.id.common_object_list_row_content);
        if (getView(object, content) == null) {
            return;
        }
        Button removeButton = (Button) row.findViewById(R.id.common_object_list_row_remove);
        removeButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeObject(object);
            }
        });
        rows.addView(row);
    }

    public void setAddButtonText(int resId) {
        addButton.setText(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        isEnabled = enabled;
        addButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        refreshViews();
    }
}
