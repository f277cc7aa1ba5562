/*
 * Lets a screen react to the back key in a text field before the input method or the activity acts
 * on it. With no listener set, the key goes the usual way.
 */
package com.renvevan.sharedspaceapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports the back key pressed while it has focus (also while the soft keyboard
 * is up) to its BackListener, instead of passing it on.
 */
public class BackEditText extends AppCompatEditText {

    private BackListener backListener;

    public interface BackListener {
        void back(BackEditText editText);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backListener != null) {
            // One call per press, on the key's release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backListener.back(this);
            }
            // Both the press and the release are consumed, so neither the keyboard nor the
            // activity sees the back key while a listener is set.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
