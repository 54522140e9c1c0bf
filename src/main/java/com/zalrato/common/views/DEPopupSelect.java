package com.zalrato.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalrato.common.util.DENamedObject;

import java.util.ArrayList;

/**
 * Field showing the selected item; a click opens a single-choice list of the items. Items are
 * shown by DENamedObject.getName(), others by toString(). setClickable(false) makes it read-only.
 */
public class DEPopupSelect extends TextView {

    public interface SelectItemListener {
        void OnSelectItem(int index);
    }

    private ArrayList<?> items = new ArrayList<Object>();
    private Object selectedItem = null;
    private int selectedIndex = -1;
    private String title = null;
    private SelectItemListener listener = null;

    public DEPopupSelect(Context context) {
        super(context);
        doInit();
    }

    public DEPopupSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    public DEPopupSelect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInit();
    }

    private void doInit() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
    }

    public void setListener(SelectItemListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept as given: indexes passed to the listener refer to it.
     */
    public void setItems(ArrayList<?> items) {
        this.items = (items != null) ? items : new ArrayList<Object>();
        selectedIndex = (selectedItem != null) ? this.items.indexOf(selectedItem) : -1;
    }

    /**
     * Selects the item and shows its name. An item missing from the list is still shown and
     * returned by getSelectedItem, with index -1.
     */
    public void setSelectedItem(Object item) {
        selectedItem = item;
        selectedIndex = (item != null) ? items.indexOf(item) : -1;
        setText(getItemName(item));
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            selectedIndex = index;
            selectedItem = items.get(index);
        } else {
            selectedIndex = -1;
            selectedItem = null;
        }
        setText(getItemName(selectedItem));
    }

    public void setTittle(String title) {
        this.title = title;
    }

    /**
     * Opens the list. The pick updates the selection and text before the listener is told.
     */
    public void showPopup() {
        if (items.isEmpty()) {
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = getItemName(items.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setSelectedIndex(which);
                if (listener != null) {
                    listener.OnSelectItem(which);
                }
            }
        });
        builder.show();
    }

    private static String getItemName(Object item) {
        if (item == null) {
            return "";
        }
        if (item instanceof DENamedObject) {
            return ((DENamedObject) item).getName();
        }
        return item.toString();
    }
}
