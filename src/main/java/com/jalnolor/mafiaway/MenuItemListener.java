/*
 * Registers itself as the given view's click listener, but onClick has an empty body.
 */
package com.jalnolor.mafiaway;

import android.view.View;

public class MenuItemListener implements View.OnClickListener {
    public MenuItemListener(View view, String action) {
        view.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
    }

}
