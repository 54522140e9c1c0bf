/*
 * Button showing a time that opens a 24-hour TimePickerDialog when tapped. onFinishInflate
 * inflates the button's layout into this view and links up the text and click handler, but only
 * when the context is an Activity. A picked time is written into the stored DETime and shown. When
 * a listener is set, that listener is also told about the new time.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;

public class DETimeSelectButton extends RelativeLayout {
    /**
     * Bound only in onFinishInflate, so setTime and time picking must come after inflation.
     */
    DETextView timeText;
    DETime time = new DETime();
    DETimeSelectListener selectListener;

    public DETimeSelectButton(Context context) {
        super(context);
    }

    public DETimeSelectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DETimeSelectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DETime getTime() {
        return time;
    }

    public void setTime(DETime time) {
        // Keeps a copy made through the text form, so later changes to the caller's DETime do not
        // reach this button.
        this.time = new DETime(time.toString());
        timeText.setText(time.toString());
    }

    public void setTimeSelectListener(DETimeSelectListener listener) {
        selectListener = listener;
    }

    protected void pickTime() {
        // The dialog opens at the stored hour and minute, and the last argument selects the
        // 24-hour display.
        TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The stored DETime is changed in place first, so getTime returns the new value
                // even when no listener is set.
                time.setHour(hourOfDay);
                time.setMinute(minute);
                timeText.setText(time.toString());
                if (selectListener != null) {
                    // Swaps in a fresh copy before notifying, so the DETime handed to the listener
                    // is not the one the button keeps and later edits.
                    setTime(time);
                    selectListener.onTimeSelect(time, DETimeSelectButton.this);
                }
            }
        }, time.getHour(), time.getMinute(), true);
        // Cancelling does nothing, so the stored time and the text stay as they were.
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        timePicker.show();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Because this view is passed as the root, the layout is attached as its child and
                // the returned view is this button, so a tap anywhere on it opens the picker.
                View viewSelectTime = inflater.inflate(R.layout.view_time_select, this);
                if (context instanceof Activity) {
                    timeText = (DETextView) findViewById(R.id.time_text);
                    timeText.setText(time.toString());
                    if (viewSelectTime != null) {
                        viewSelectTime.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pickTime();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Callback for picked times. It receives the button too, so one listener can serve several
     * buttons.
     */
    public static abstract class DETimeSelectListener {
        public abstract void onTimeSelect(DETime time, DETimeSelectButton view);
    }
}
