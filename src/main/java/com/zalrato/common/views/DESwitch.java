/*
 * Switch subclass whose three constructors only pass their arguments to Switch, so it acts as a
 * plain Switch from code or layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class DESwitch extends Switch {

    public DESwitch(Context context) {
        super(context);
    }

    public DESwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DESwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
