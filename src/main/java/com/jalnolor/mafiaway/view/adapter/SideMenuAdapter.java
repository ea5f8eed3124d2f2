package com.jalnolor.mafiaway.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows the drawer's menu titles, one per row of the given text layout.
 */
public class SideMenuAdapter extends ArrayAdapter<String> {
    public SideMenuAdapter(Context context, int layout, String[] titles) {
        super(context, layout, titles);
    }
}
