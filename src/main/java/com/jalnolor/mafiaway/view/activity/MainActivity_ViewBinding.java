/*
 * Binds MainActivity's view fields to views in its layout and later releases them. The constructor
 * finds each view by resource id under a source view, and the ButterKnife lookup fails if a
 * required view is missing. Unbind nulls those same fields, and it can run only once because it
 * drops its own reference to the activity first.
 */
package com.jalnolor.mafiaway.view.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.view.CustomViewPager;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    /**
     * Searches from the window's decor view, so the activity's content view must already be set
     * before this runs.
     */
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        // Looked up without a type check, so a view of any class with this id is accepted.
        target.tabBorder = Utils.findRequiredView(source, R.id.tab_border, "field 'tabBorder'");
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.tab_viewpager, "field 'viewPager'", CustomViewPager.class);
        target.menuListView = Utils.findRequiredViewAsType(source, R.id.menu_listview, "field 'menuListView'", ListView.class);
        target.rightMenuListView = Utils.findRequiredViewAsType(source, R.id.menu_listview2, "field 'rightMenuListView'", ListView.class);
        target.playerCashSubBar = Utils.findRequiredViewAsType(source, R.id.player_cash_sub_bar, "field 'playerCashSubBar'", LinearLayout.class);
        target.playerCashTextView = Utils.findRequiredViewAsType(source, R.id.player_cash_textview, "field 'playerCashTextView'", TextView.class);
        target.playerBankTextView = Utils.findRequiredViewAsType(source, R.id.player_bank_textview, "field 'playerBankTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind call finds the target already null and throws rather than clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // These ten assignments mirror the ten made in the constructor, so the activity keeps no
        // view references after unbinding.
        target.drawer = null;
        target.toolbar = null;
        target.tabLayout = null;
        target.tabBorder = null;
        target.viewPager = null;
        target.menuListView = null;
        target.rightMenuListView = null;
        target.playerCashSubBar = null;
        target.playerCashTextView = null;
        target.playerBankTextView = null;
    }
}
