/*
 * Covers the earlier app version: MainApplication's asset menus, the SplashActivity, and the
 * tabbed MainActivity. The splash fetches menu1.json and menu2.json from the base URL in
 * ApplicationConstants.BASE_URL_PROPERTY, which splash tests point at the local server. For the
 * tabbed MainActivity the tests check tabs, drawers, toolbar badges, the login broadcast, keyboard
 * insets, the back key, number formatting and the cash bar. Game pages load from the ios host,
 * which route() sends to the local server, and most tests check only the URL each tab's WebView
 * was last asked to load.
 */
package com.jalnolor.mafiaway.view.activity;

import static com.jalnolor.mafiaway.TestServer.idleUntil;
import static com.jalnolor.mafiaway.TestServer.pressBack;
import static com.jalnolor.mafiaway.TestServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.jalnolor.mafiaway.MainApplication;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.TestServer;
import com.jalnolor.mafiaway.util.ApplicationConstants;
import com.jalnolor.mafiaway.view.fragment.TabFragment;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The earlier version: application, splash and tabbed screen. */
@RunWith(RobolectricTestRunner.class)
public class ClassicScreenTest {
    /**
     * Every game page URL asserted here starts with this base.
     */
    private static final String GAME = "https://ios.game.example/";
    private TestServer server;

    /**
     * Clears the base URL property, so a later splash does not read a closed server's address from
     * it.
     */
    @After
    public void stopServer() {
        System.clearProperty(ApplicationConstants.BASE_URL_PROPERTY);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void applicationLoadsAssetMenusAndGivesTabbedPreferences() {
        // Asset contents read at application start: the second left item is Profiel, the second
        // right item is events.php, there are six tab entries, plus the message and credits pages.
        assertEquals("Profiel", MainApplication.menuLijst.items.get(1).getNaam());
        assertEquals("events.php", MainApplication.menuLijstRight.items.get(1).getPagina());
        assertEquals(6, MainApplication.menuTab.items.size());
        assertEquals("message.php", MainApplication.berichten.getPagina());
        assertEquals("credits.php", MainApplication.credits.getPagina());

        MainActivity activity = start(false);
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(0);
        // getPreferences(fragment) must give the tabbed activity's own preferences, and null for a
        // fragment inside any other activity.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("k", "v").apply();
        assertEquals("v", MainApplication.getPreferences(tab).getString("k", null));
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment elsewhere = new Fragment();
        other.getSupportFragmentManager().beginTransaction().add(elsewhere, "x").commitNow();
        assertNull(MainApplication.getPreferences(elsewhere));
    }

    /**
     * menu1's status comes in as a string and is parsed; menu2 always answers 200.
     */
    private SplashActivity splash(String menu1Status, String menu1, String menu2) throws Exception {
        server = new TestServer().serve("/menu1.json", Integer.parseInt(menu1Status), menu1).serve("/menu2.json", 200, menu2);
        System.setProperty(ApplicationConstants.BASE_URL_PROPERTY, server.baseUrl());
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void splashLoadsServedMenusThenOpensTabbedScreen() throws Exception {
        // Once the splash finishes, the served menus have replaced the first items of both lists,
        // and the next started activity is the tabbed MainActivity.
        SplashActivity activity = splash("200", "{\"menu\":[{\"naam\":\"Garage\",\"pagina\":\"garage.php\",\"menu_id\":1}]}",
                "{\"menu\":[{\"naam\":\"Winkel\",\"pagina\":\"winkel.php\",\"menu_id\":1}]}");

        idleUntil(activity::isFinishing);

        assertEquals("Garage", MainApplication.menuLijst.items.get(0).getNaam());
        assertEquals("Winkel", MainApplication.menuLijstRight.items.get(0).getNaam());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashKeepsAssetMenuForBadJsonAndRightMenuWhenLeftFails() throws Exception {
        // An empty left menu and malformed right JSON leave the right list's asset contents in
        // place, with Credits first.
        SplashActivity activity = splash("200", "{\"menu\":[]}", "{menu: [");
        idleUntil(activity::isFinishing);
        assertEquals("Credits", MainApplication.menuLijstRight.items.get(0).getNaam());
        server.close();

        // With menu1 answering 500, the right menu still loads (Winkel), an error dialog shows,
        // and its positive button finishes the splash.
        SplashActivity failed = splash("500", "fout", "{\"menu\":[{\"naam\":\"Winkel\",\"pagina\":\"winkel.php\",\"menu_id\":1}]}");
        idleUntil(() -> "Winkel".equals(MainApplication.menuLijstRight.items.get(0).getNaam()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Er is een fout opgetreden.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void splashLeftWithBackOpensNothingAndOfflineShowsError() throws Exception {
        SplashActivity activity = splash("200", "{\"menu\":[{\"naam\":\"Garage\",\"pagina\":\"garage.php\",\"menu_id\":1}]}", "{\"menu\":[]}");
        // A 100 ms splash time lets back be pressed before the timer fires; 500 ms later, no
        // activity must have been started.
        activity._splashTime = 100;
        idleUntil(() -> "Garage".equals(MainApplication.menuLijst.items.get(0).getNaam()));
        pressBack(activity);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no active network, a new splash shows the error dialog during setup, without any
        // request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("Er is een fout opgetreden.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static MainActivity start(boolean loggedIn) {
        TestServer.route();
        if (loggedIn) {
            // Writes to the file named after the activity's local class name, the one the tabbed
            // activity's getPreferences uses.
            RuntimeEnvironment.getApplication().getSharedPreferences("view.activity.MainActivity", Context.MODE_PRIVATE)
                    .edit().putString("username", "Piet").apply();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the tab pages start loading before tests read their URLs.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView tabWebView(MainActivity activity, int tab) {
        // Fragment index equals tab index here; each tab keeps its WebView under the id webview.
        return activity.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.webview);
    }

    private static String tabUrl(MainActivity activity, int tab) {
        return shadowOf(tabWebView(activity, tab)).getLastLoadedUrl();
    }


    @Test
    public void tabsLoadTheirPagesWithTitlesAndIcons() {
        MainActivity activity = start(true);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        TextView title = activity.titleTextView;
        assertEquals(R.drawable.home_selected, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.bank_unselected, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());

        // Selecting tab 2 moves the pager, loads forum.php?sub=1 and sets the title. The chosen
        // tab gets its selected icon, and the previous one gets its unselected icon.
        tabs.getTabAt(2).select();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(GAME + "forum.php?sub=1", tabUrl(activity, 2));
        assertEquals("Forum", title.getText().toString());
        assertEquals(R.drawable.forum_selected, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.home_unselected, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());

        tabs.getTabAt(0).select();
        assertEquals(GAME + "index.php", tabUrl(activity, 0));
        assertEquals("Home", title.getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirPageInHomeTab() {
        MainActivity activity = start(true);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Starts from tab 3, to show that a drawer click jumps back to the home tab.
        tabs.getTabAt(3).select();

        drawer.openDrawer(GravityCompat.START, false);
        // Position 2 maps to the second left item, Profiel, because the header row is at position
        // 0; in the right list, position 1 maps to its first item, credits.php.
        activity.menuListView.performItemClick(null, 2, 2);
        settle(drawer);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(GAME + "profiel.php", tabUrl(activity, 0));
        assertEquals("Profiel", activity.titleTextView.getText().toString());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        tabs.getTabAt(0).select();
        // Reselecting Home reloads index.php and resets the title.
        assertEquals(GAME + "index.php", tabUrl(activity, 0));
        assertEquals("Home", activity.titleTextView.getText().toString());

        drawer.openDrawer(GravityCompat.END, false);
        activity.rightMenuListView.performItemClick(null, 1, 1);
        settle(drawer);
        assertEquals(GAME + "credits.php", tabUrl(activity, 0));
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void actionViewsShowCountsAndOpenPages() {
        MainActivity activity = start(true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ActionMenuView left = activity.findViewById(R.id.leftActionMenu);
        View messages = toolbar.getMenu().findItem(R.id.action_messages).getActionView();
        View credits = left.getMenu().findItem(R.id.action_credits).getActionView();
        TextView messageBadge = messages.findViewById(R.id.new_messages_badge);
        TextView creditsBadge = credits.findViewById(R.id.credits_badge);

        // The message badge starts hidden and shows once given a count. The credits badge uses
        // format, so 1500 shows 1.5K, and a count of 0 hides it.
        assertEquals(View.INVISIBLE, messageBadge.getVisibility());
        activity.updateMessageCount(4);
        assertEquals("4", messageBadge.getText().toString());
        assertEquals(View.VISIBLE, messageBadge.getVisibility());
        activity.updateCreditCount(1500);
        assertEquals("1.5K", creditsBadge.getText().toString());
        activity.updateCreditCount(0);
        assertEquals(View.INVISIBLE, creditsBadge.getVisibility());

        // Either action view opens its page in the home tab; the right-menu toolbar item opens the
        // end drawer.
        messages.performClick();
        assertEquals(GAME + "message.php", tabUrl(activity, 0));
        credits.performClick();
        assertEquals(GAME + "credits.php", tabUrl(activity, 0));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_right_menu));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void loginBroadcastAndKeyboardHideTheBars() {
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A down event at (10,10) probes whether the pager accepts touches.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // loggedIn false hides the action bar, locks the start drawer closed and makes the pager
        // refuse touches; loggedIn true undoes all three.
        activity.sendBroadcast(new Intent("not_logged_in_intent_flag").putExtra("loggedIn", false));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertFalse(activity.viewPager.onTouchEvent(down));

        activity.sendBroadcast(new Intent("not_logged_in_intent_flag").putExtra("loggedIn", true));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(activity.viewPager.onTouchEvent(down));

        // With loggedIn set, a visible IME inset of 600 px hides the tab bar and empty insets
        // bring it back; after layout the pager sits directly below the toolbar.
        activity.loggedIn = true;
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder().build());
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.toolbar.getBottom(), activity.viewPager.getTop());
    }

    @Test
    public void backKeyGoesBackThenClosesDrawerThenLeaves() {
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        WebView home = tabWebView(activity, 0);

        // Back works in order: the home WebView goes back while it can, then an open drawer
        // closes, and only then does the activity finish.
        shadowOf(home).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(home).getGoBackInvocations());

        shadowOf(home).setCanGoBack(false);
        drawer.openDrawer(GravityCompat.START, false);
        pressBack(activity);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }


    @Test
    public void formatAbbreviatesCounts() {
        // As asserted: 1500 gives 1.5K but 12345 gives 12K, 2000000 gives 2M, values under 1000
        // stay plain, and the minus sign is kept.
        assertEquals("999", MainActivity.format(999));
        assertEquals("1.5K", MainActivity.format(1500));
        assertEquals("12K", MainActivity.format(12345));
        assertEquals("2M", MainActivity.format(2_000_000));
        assertEquals("-1.5K", MainActivity.format(-1500));
    }

    @Test
    public void cashBarShowsAmountsOrHidesAndRatePromptIsSetUp() throws Exception {
        // AppRate keeps the context of the first screen of the JVM; this test's screen sets it up anew.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        MainActivity activity = start(true);
        // Cash gets a dollar sign, thousands separators and two decimals, so 1234567.891 shows as
        // 1,234,567.89; a whole bank amount of 20 shows none. Passing false hides the bar.
        activity.updatePlayerAmount(true, new BigDecimal("1234567.891"), new BigDecimal("20"));
        assertEquals(View.VISIBLE, activity.playerCashSubBar.getVisibility());
        assertEquals("$1,234,567.89", activity.playerCashTextView.getText().toString());
        assertEquals("$20", activity.playerBankTextView.getText().toString());

        activity.updatePlayerAmount(false, BigDecimal.ZERO, BigDecimal.ZERO);
        assertEquals(View.GONE, activity.playerCashSubBar.getVisibility());
        // Screen setup stored an install date in AppRate's preference file, which shows the rate
        // prompt was set up for this screen.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .getLong("android_rate_install_date", 0) > 0);
    }
}
