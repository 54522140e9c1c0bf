/*
 * TextView subclass adding no behaviour; each of its three constructors hands its arguments
 * straight to TextView, so it works from code or layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DETextView extends TextView {

    public DETextView(Context context) {
        super(context);
    }

    public DETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DETextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
