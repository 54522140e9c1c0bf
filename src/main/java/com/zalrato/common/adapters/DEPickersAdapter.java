/*
 * Lets the user edit a list of pickers inside a form. setInitialValues loads copies, and getView
 * builds one row per active picker; the row's text fields, kinship popup, photo and remove button
 * write straight into that picker. getValues then hands back the edited list, with removed pickers
 * marked inactive. Every notifyDataSetChanged also resizes the bound ListView to its full content
 * height. currentPicker is shared by the photo click and setCurrentImage, and records which picker
 * the next picked image belongs to.
 */
package com.zalrato.common.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.school.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Editable rows of the pickers of a student: photo, name, document, observation, kinship and a
 * remove button. Edits go into copies of the pickers given, so the originals show what changed.
 * Removed pickers stay in getValues() with isActive 0 until clearRemovedPickers().
 * A tap on a photo starts an image pick with request code PICK_PHOTO_REQUEST; the activity hands
 * the result back through setCurrentImage.
 */
public class DEPickersAdapter extends BaseAdapter {

    private static final int PICK_PHOTO_REQUEST = 3;

    /**
     * Longest side, in pixels, that a row's photo is decoded to.
     */
    private static final int PHOTO_SIZE = 200;

    private ArrayList<DEPicker> pickers = new ArrayList<DEPicker>();
    private ListView listView = null;
    /**
     * Set by a photo tap and cleared by setInitialValues; setCurrentImage ignores results while it
     * is null.
     */
    private DEPicker currentPicker = null;

    public DEPickersAdapter() {
    }

    /**
     * Shows copies of the pickers in listView, which is sized to show every row.
     */
    public void setInitialValues(ArrayList<DEPicker> pickers, ListView listView) {
        this.pickers = new ArrayList<DEPicker>();
        for (DEPicker picker : pickers) {
            this.pickers.add(copyOf(picker));
        }
        // listView is set before notifyDataSetChanged, so this first call already sizes it to the
        // new rows. currentPicker is reset so a late image result is not given to a picker of the
        // previous list.
        this.listView = listView;
        currentPicker = null;
        notifyDataSetChanged();
    }

    public void addPicker(DEPicker picker) {
        // The picker itself is added, not a copy, so edits in its row change the caller's object.
        pickers.add(picker);
        notifyDataSetChanged();
    }

    /**
     * All pickers, removed ones included.
     */
    public ArrayList<DEPicker> getValues() {
        return new ArrayList<DEPicker>(pickers);
    }

    public void clearRemovedPickers() {
        // Walking from the end keeps the indexes still to be visited valid when an item is
        // removed.
        for (int i = pickers.size() - 1; i >= 0; i--) {
            if (pickers.get(i).getIsActive() == 0) {
                pickers.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Gives the picked photo's descriptor to the picker whose photo was tapped last.
     */
    public void setCurrentImage(JSONObject image) {
        if (currentPicker != null) {
            currentPicker.setImageUpload(image);
            notifyDataSetChanged();
        }
    }

    private ArrayList<DEPicker> getActivePickers() {
        ArrayList<DEPicker> active = new ArrayList<DEPicker>();
        for (DEPicker picker : pickers) {
            // Positions count active pickers only: with A active, B removed and C active, position
            // 1 is C. Each call rebuilds the list, so a removal takes effect at once.
            if (picker.getIsActive() != 0) {
                active.add(picker);
            }
        }
        return active;
    }

    @Override
    public int getCount() {
        return getActivePickers().size();
    }

    @Override
    public Object getItem(int position) {
        return getActivePickers().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are not reused: each holds listeners bound to its own picker.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final DEPicker picker = getActivePickers().get(position);
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_picker_row, parent, false);

        EditText name = (EditText) row.findViewById(R.id.common_picker_name);
        // The text is set before the watcher is added, so filling the field does not fire
        // afterTextChanged and write the same value back.
        name.setText(picker.getName());
        name.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                picker.setName(s.toString());
            }
        });

        EditText document = (EditText) row.findViewById(R.id.common_picker_document);
        document.setText(picker.getDocument());
        document.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                picker.setDocument(s.toString());
            }
        });

        EditText observation = (EditText) row.findViewById(R.id.common_picker_observation);
        observation.setText(picker.getObservation());
        observation.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                picker.setObservation(s.toString());
            }
        });

        final DEPopupSelect kinship = (DEPopupSelect) row.findViewById(R.id.common_picker_kinship);
        final ArrayList<DEPicker.DEKinshipTypes> types = picker.getKinshipTypes();
        kinship.setTittle(parent.getContext().getString(R.string.common_picker_kinship));
        kinship.setItems(types);
        // setSelectedItem is called for each type whose id equals the picker's kinship type; when
        // none matches, it is not called.
        for (DEPicker.DEKinshipTypes type : types) {
            if (type.getIdKinshipType() == picker.getKinshipType()) {
                kinship.setSelectedItem(type);
            }
        }
        kinship.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int index) {
                // index is taken as a position in types, the same list given to setItems.
                picker.setKinshipType(types.get(index).getIdKinshipType());
            }
        });

        ImageView photo = (ImageView) row.findViewById(R.id.common_picker_photo);
        JSONObject image = picker.getImageUpload();
        // Only a picked image that carries a fileUri is shown. A decode failure is reported
        // through DEBug and leaves the photo unset.
        if (image.has("fileUri")) {
            try {
                Uri uri = Uri.parse(image.getString("fileUri"));
                // The parent's context must be an Activity, here and in the click handler below,
                // or the cast fails.
                photo.setImageBitmap(DEFileManager.doDecodeImageUri(uri, (Activity) parent.getContext(), PHOTO_SIZE));
            } catch (Exception e) {
                new DEBug(getClass().getSimpleName(), "getView", e).doReportBug();
            }
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the picker opens, so the result handed to setCurrentImage lands
                // on this row's picker.
                currentPicker = picker;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                ((Activity) parent.getContext()).startActivityForResult(intent, PICK_PHOTO_REQUEST);
            }
        });

        row.findViewById(R.id.common_picker_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker stays in the list with isActive 0; getCount then skips it, while
                // getValues still returns it.
                picker.setIsActive(0);
                notifyDataSetChanged();
            }
        });
        return row;
    }

    /**
     * Also sizes the list view to its rows, since it sits inside a scrolling form.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listView != null) {
            // Before the view is laid out its width is 0, so rows are then measured with no width
            // limit.
            int widthSpec = (listView.getWidth() > 0)
                    ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int height = 0;
            int count = getCount();
            for (int i = 0; i < count; i++) {
                View row = getView(i, null, listView);
                row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += row.getMeasuredHeight();
            }
            // Dividers sit only between rows: three rows 100 px high with a 2 px divider give 300
            // + 2 × 2 = 304. With no rows the height is 0.
            height += listView.getDividerHeight() * Math.max(count - 1, 0);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (params != null) {
                // Only the height is changed, and nothing is set while the list view has no layout
                // params yet.
                params.height = height;
                listView.setLayoutParams(params);
            }
        }
    }

    /**
     * Copies field by field through getters and setters, so any DEPicker field not listed here
     * starts at its default in the copy.
     */
    private static DEPicker copyOf(DEPicker picker) {
        DEPicker copy = new DEPicker();
        copy.setIdPicker(picker.getIdPicker());
        copy.setName(picker.getName());
        copy.setDocument(picker.getDocument());
        copy.setObservation(picker.getObservation());
        copy.setIdMediaContent(picker.getIdMediaContent());
        copy.setKinshipType(picker.getKinshipType());
        copy.setMediaURL(picker.getMediaURL());
        copy.setIsActive(picker.getIsActive());
        copy.setImageUpload(picker.getImageUpload());
        copy.setKinshipTypes(picker.getKinshipTypes());
        return copy;
    }

    /**
     * Abstract, with empty before and on methods, so each field's watcher only has to supply
     * afterTextChanged.
     */
    private abstract static class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
