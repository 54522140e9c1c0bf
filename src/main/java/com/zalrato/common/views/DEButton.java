/*
 * A Button subclass whose three constructors pass straight to Button and add no behavior, so it
 * can be created from code or from XML layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DEButton extends Button {

    public DEButton(Context context) {
        super(context);
    }

    public DEButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
