/*
 * Turns keyboard height reports from a KeyboardPopup into named show and hide events for one
 * KeyboardListener, and hides or toggles the soft keyboard through InputMethodManager. The popup
 * is created in the constructor and kept until destroy, which removes its layout listener and
 * dismisses it.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard helper: reports soft keyboard show/hide and hides or toggles it.
 */
public class KeyboardHelper {

    private final Activity activity;
    private KeyboardListener listener;
    private KeyboardPopup popup;

    public KeyboardHelper(Activity activity) {
        this.activity = activity;
        this.popup = new KeyboardPopup(activity);
        this.popup.setHeightListener(this::onKeyboardHeightChanged);
    }

    private void onKeyboardHeightChanged(int height) {
        if (listener == null) {
            return;
        }
        // A positive height means the keyboard is showing. The popup reports 0 on close, which
        // becomes keyboardDidHide with height 0.
        if (height > 0) {
            listener.onKeyboardEvent("keyboardDidShow", height);
        } else {
            listener.onKeyboardEvent("keyboardDidHide", 0);
        }
    }

    public void destroy() {
        setKeyboardListener(null);
        if (popup != null) {
            popup.detach();
            popup.dismiss();
            popup = null;
        }
        listener = null;
    }

    public boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.activity.getCurrentFocus();
        // Hiding needs the window token of the focused view; with nothing focused, nothing is
        // hidden and false is returned.
        if (v == null) {
            return false;
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    interface KeyboardListener {
        void onKeyboardEvent(String event, int keyboardHeight);
    }
}
