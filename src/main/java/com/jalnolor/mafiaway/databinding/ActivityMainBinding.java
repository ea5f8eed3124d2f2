/*
 * Gives typed, direct access to the views of the activity_main layout, whose root is a
 * DrawerLayout. The inflate overloads build the view tree from that layout and pass its root to
 * bind, which looks up each required child by resource ID in a fixed order. Only when every lookup
 * succeeds does bind call the private constructor, which stores each view in a final field that
 * never changes afterwards. If any lookup returns null, bind stops and throws a
 * NullPointerException that names the first missing ID.
 */
package com.jalnolor.mafiaway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalnolor.mafiaway.R;

/**
 * Instances come only from the static inflate and bind methods, because the constructor is
 * private. So every field of a built binding holds a non-null view from one view tree.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final ImageView backIcon;
    public final BottomNavigationView bottomNavigation;
    public final TextView creditsBadge;
    public final ImageView creditsIcon;
    /**
     * This is the same object as rootView: bind casts the root view to DrawerLayout and passes
     * that one reference for both parameters.
     */
    public final DrawerLayout drawerLayout;
    public final FrameLayout eventContainer;
    public final ImageView eventIcon;
    public final TextView eventLabel;
    public final ImageView hamburgerIconLeft;
    public final ImageView hamburgerIconRight;
    public final TextView messageBadge;
    public final FrameLayout messageContainer;
    public final ImageView messageIcon;
    public final NavigationView navigationViewLeft;
    public final NavigationView navigationViewRight;
    public final TextView playerBalanceText;
    /**
     * Kept private and exposed through getRoot, which the ViewBinding interface requires. The
     * public drawerLayout field points to the same view.
     */
    private final DrawerLayout rootView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final Toolbar toolbar;
    public final TextView toolbarTitle;
    public final WebView webView;

    /**
     * Stores the references exactly as bind supplies them and does no checks of its own. Callers
     * must already have confirmed that each view exists, which bind does before calling it.
     */
    private ActivityMainBinding(DrawerLayout rootView, ImageView backIcon, BottomNavigationView bottomNavigation, TextView creditsBadge, ImageView creditsIcon, DrawerLayout drawerLayout, FrameLayout eventContainer, ImageView eventIcon, TextView eventLabel, ImageView hamburgerIconLeft, ImageView hamburgerIconRight, TextView messageBadge, FrameLayout messageContainer, ImageView messageIcon, NavigationView navigationViewLeft, NavigationView navigationViewRight, TextView playerBalanceText, SwipeRefreshLayout swipeRefreshLayout, Toolbar toolbar, TextView toolbarTitle, WebView webView) {
        this.rootView = rootView;
        this.backIcon = backIcon;
        this.bottomNavigation = bottomNavigation;
        this.creditsBadge = creditsBadge;
        this.creditsIcon = creditsIcon;
        this.drawerLayout = drawerLayout;
        this.eventContainer = eventContainer;
        this.eventIcon = eventIcon;
        this.eventLabel = eventLabel;
        this.hamburgerIconLeft = hamburgerIconLeft;
        this.hamburgerIconRight = hamburgerIconRight;
        this.messageBadge = messageBadge;
        this.messageContainer = messageContainer;
        this.messageIcon = messageIcon;
        this.navigationViewLeft = navigationViewLeft;
        this.navigationViewRight = navigationViewRight;
        this.playerBalanceText = playerBalanceText;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
        this.webView = webView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public DrawerLayout getRoot() {
        // Returns the DrawerLayout that bind cast from the view it was given. This is the view to
        // install as the activity's content.
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Calls the three-argument overload with no parent and attachToParent false. The caller
        // must then attach the returned root itself.
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, because parent.addView is then called on
     * it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated with attachToParent false, even when the caller asked for
        // attachment. Attaching happens in the next step, so bind receives the layout's own root
        // rather than the parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both paths, attached or not, end in bind, so a layout missing a required view fails the
        // same way here as in a direct bind call.
        return bind(root);
    }

    /**
     * The given view must be the layout root and must be a DrawerLayout. The cast to DrawerLayout
     * happens inside this method, and a root of another type fails with a ClassCastException.
     */
    public static ActivityMainBinding bind(View rootView) {
        // viewId is set to each ID just before that ID is looked up. When a lookup returns null,
        // viewId still holds the ID that failed, and the error message after the nested checks
        // reports it.
        int viewId = R.id.backIcon;
        // Each lookup casts its result to the field's type. A view that exists under this ID but
        // has a different class fails with a ClassCastException rather than with the missing-view
        // message.
        ImageView backIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.backIcon);
        if (backIcon != null) {
            viewId = R.id.bottom_navigation;
            BottomNavigationView bottomNavigation = (BottomNavigationView) ViewBindings.findChildViewById(rootView, R.id.bottom_navigation);
            if (bottomNavigation != null) {
                viewId = R.id.creditsBadge;
                TextView creditsBadge = (TextView) ViewBindings.findChildViewById(rootView, R.id.creditsBadge);
                if (creditsBadge != null) {
                    viewId = R.id.creditsIcon;
                    ImageView creditsIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.creditsIcon);
                    if (creditsIcon != null) {
                        // The root is cast rather than looked up, so viewId is not updated here.
                        // The cast runs only after the first four lookups succeed, so a layout
                        // missing backIcon is still reported as a missing view before any
                        // ClassCastException can occur.
                        DrawerLayout drawerLayout = (DrawerLayout) rootView;
                        viewId = R.id.eventContainer;
                        FrameLayout eventContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.eventContainer);
                        if (eventContainer != null) {
                            viewId = R.id.eventIcon;
                            ImageView eventIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.eventIcon);
                            if (eventIcon != null) {
                                viewId = R.id.eventLabel;
                                TextView eventLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.eventLabel);
                                if (eventLabel != null) {
                                    viewId = R.id.hamburgerIconLeft;
                                    ImageView hamburgerIconLeft = (ImageView) ViewBindings.findChildViewById(rootView, R.id.hamburgerIconLeft);
                                    if (hamburgerIconLeft != null) {
                                        viewId = R.id.hamburgerIconRight;
                                        ImageView hamburgerIconRight = (ImageView) ViewBindings.findChildViewById(rootView, R.id.hamburgerIconRight);
                                        if (hamburgerIconRight != null) {
                                            viewId = R.id.messageBadge;
                                            TextView messageBadge = (TextView) ViewBindings.findChildViewById(rootView, R.id.messageBadge);
                                            if (messageBadge != null) {
                                                viewId = R.id.messageContainer;
                                                FrameLayout messageContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.messageContainer);
                                                if (messageContainer != null) {
                                                    viewId = R.id.messageIcon;
                                                    ImageView messageIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.messageIcon);
                                                    if (messageIcon != null) {
                                                        viewId = R.id.navigationViewLeft;
                                                        NavigationView navigationViewLeft = (NavigationView) ViewBindings.findChildViewById(rootView, R.id.navigationViewLeft);
                                                        if (navigationViewLeft != null) {
                                                            viewId = R.id.navigationViewRight;
                                                            NavigationView navigationViewRight = (NavigationView) ViewBindings.findChildViewById(rootView, R.id.navigationViewRight);
                                                            if (navigationViewRight != null) {
                                                                viewId = R.id.playerBalanceText;
                                                                TextView playerBalanceText = (TextView) ViewBindings.findChildViewById(rootView, R.id.playerBalanceText);
                                                                if (playerBalanceText != null) {
                                                                    // The lookup order sets which problem gets reported.
                                                                    // If both swipeRefreshLayout and webView were
                                                                    // missing, only swipeRefreshLayout would appear in
                                                                    // the message, because bind stops at the first null.
                                                                    viewId = R.id.swipeRefreshLayout;
                                                                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, R.id.swipeRefreshLayout);
                                                                    if (swipeRefreshLayout != null) {
                                                                        viewId = R.id.toolbar;
                                                                        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, R.id.toolbar);
                                                                        if (toolbar != null) {
                                                                            viewId = R.id.toolbarTitle;
                                                                            TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.toolbarTitle);
                                                                            if (toolbarTitle != null) {
                                                                                viewId = R.id.webView;
                                                                                WebView webView = (WebView) ViewBindings.findChildViewById(rootView, R.id.webView);
                                                                                if (webView != null) {
                                                                                    // Reached only when all nineteen lookups returned
                                                                                    // non-null views. drawerLayout is passed twice,
                                                                                    // first as the private root and then as the public
                                                                                    // drawerLayout field.
                                                                                    return new ActivityMainBinding(drawerLayout, backIcon, bottomNavigation, creditsBadge, creditsIcon, drawerLayout, eventContainer, eventIcon, eventLabel, hamburgerIconLeft, hamburgerIconRight, messageBadge, messageContainer, messageIcon, navigationViewLeft, navigationViewRight, playerBalanceText, swipeRefreshLayout, toolbar, toolbarTitle, webView);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after some lookup returned null. getResourceName gives the full
        // "package:type/entry" name. For example, a missing webView would be reported as "Missing
        // required view with ID: com.jalnolor.mafiaway:id/webView".
        String missingId = rootView.getResources().getResourceName(viewId);
        // concat joins the fixed prefix with the resolved name. A NullPointerException is thrown
        // instead of returning a partly filled binding, so no binding ever holds a null view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
