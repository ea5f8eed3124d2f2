/*
 * Starts each screen class under Robolectric and checks that its layout's key views exist. For the
 * current MainActivity these are the WebView, a five-item bottom navigation and the drawer; for
 * the splash, its view; for the tabbed screen, five tabs and two drawer lists sized from
 * MainApplication's menus. The current screen's test points the server port at a socket that
 * accepts connections but never replies, so the start page is still the last loaded URL when
 * checked.
 */
package com.jalnolor.mafiaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jalnolor.mafiaway.view.activity.SplashActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen starts from its class and opens its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Test
    public void currentScreenOpensWebViewAndBottomNavigation() throws Exception {
        // A server that takes connections and never answers keeps the start page in place.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        TestServer.route();
        // The port property is set after route() so the redirected start page connects to the
        // silent socket, which is closed only once setup has returned.
        System.setProperty("test.server.port", String.valueOf(silent.getLocalPort()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        silent.close();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        assertEquals(5, bottom.getMenu().size());
        assertNotNull(activity.findViewById(R.id.drawerLayout));
    }

    @Test
    public void splashShowsSplashView() {
        // Only onCreate runs, which is enough for the splash layout to be in place.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();

        assertNotNull(activity.findViewById(R.id.splash));
    }

    @Test
    public void tabbedScreenOpensFiveTabsAndBothDrawers() {
        com.jalnolor.mafiaway.view.activity.MainActivity activity =
                Robolectric.buildActivity(com.jalnolor.mafiaway.view.activity.MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        ListView left = activity.findViewById(R.id.menu_listview);
        ListView right = activity.findViewById(R.id.menu_listview2);
        // The header row comes first in each drawer list.
        assertEquals(MainApplication.menuLijst.items.size() + 1, left.getAdapter().getCount());
        assertEquals(MainApplication.menuLijstRight.items.size() + 1, right.getAdapter().getCount());
        // The left drawer's asset menu holds three items, so its list shows four rows.
        assertEquals(3, MainApplication.menuLijst.items.size());
    }
}
