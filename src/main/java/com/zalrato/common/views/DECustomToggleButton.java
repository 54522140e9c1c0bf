/*
 * A ToggleButton subclass whose three constructors only pass their arguments to ToggleButton and
 * add nothing, so it can be created both in code and from XML layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class DECustomToggleButton extends ToggleButton {

    public DECustomToggleButton(Context context) {
        super(context);
    }

    public DECustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DECustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
