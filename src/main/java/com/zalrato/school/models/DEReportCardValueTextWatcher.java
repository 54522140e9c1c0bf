/*
 * Connects a text field to a report card value: after each edit, the field's text is passed to
 * setValue and the status icon is redrawn from the value's record status.
 */
package com.zalrato.school.models;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

public class DEReportCardValueTextWatcher implements TextWatcher {

    DEReportCardValue value;
    ImageView statusImage;

    public DEReportCardValueTextWatcher(DEReportCardValue value, ImageView statusImage) {
        this.value = value;
        this.statusImage = statusImage;
    }

    /**
     * Rebinds the watcher to another value and icon without creating a new watcher.
     */
    public void setValue(DEReportCardValue value, ImageView statusImage) {
        this.value = value;
        this.statusImage = statusImage;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        value.setValue(editable.toString());
        value.putStatusInImageView(statusImage);
    }
}
