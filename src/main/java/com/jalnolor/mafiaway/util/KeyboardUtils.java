/*
 * Each call installs an insets listener with its own state object, and forwards only changes in
 * IME visibility, starting with the first insets seen. Installing it replaces any earlier insets
 * listener on the content view.
 */
package com.jalnolor.mafiaway.util;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Reports when the soft keyboard shows or hides, from the window insets of the activity's
 * content view.
 */
public class KeyboardUtils {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isShow);
    }

    private Boolean keyboardShown;

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        KeyboardUtils state = new KeyboardUtils();
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            boolean isShow = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Null before the first insets, so the first pass always reports. After that, true
            // followed by true again gives one call.
            if (state.keyboardShown == null || state.keyboardShown != isShow) {
                state.keyboardShown = isShow;
                listener.onToggleSoftKeyboard(isShow);
            }
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
    }
}
