/*
 * Hooks the pre-IME key path to run an optional listener on BACK, after which the key is handled
 * as usual.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells a listener when the soft keyboard is closed with BACK.
 */
public class DEEditText extends EditText {

    public interface KeyboardHideListener {
        void onHideKeyboard();
    }

    private KeyboardHideListener keyboardHideListener;

    public DEEditText(Context context) {
        super(context);
    }

    public DEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardHideListener(KeyboardHideListener listener) {
        keyboardHideListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one press calls the listener once instead of for both down and
        // up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyboardHideListener != null) {
            keyboardHideListener.onHideKeyboard();
        }
        // Returning super's result leaves BACK unconsumed, so the key goes on through the normal
        // chain as it would with no listener.
        return super.onKeyPreIme(keyCode, event);
    }
}
