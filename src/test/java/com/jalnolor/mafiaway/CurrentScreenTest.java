/*
 * Runs the current MainActivity under Robolectric. Each test builds it through start(), which
 * calls TestServer.route() first. Tests that need served files also create a TestServer answering
 * fixed paths, and the @After method closes it. Results are read back through shadows: the
 * WebView's last loaded URL, started intents, toasts, and the MenuCache and AppPrefs preferences.
 * Together the tests cover the start page, the side and bottom menus online and from cache, the
 * toolbar icons, back handling, refresh, the page bridge registered as Android, token sending,
 * link routing, teardown and view binding.
 */
package com.jalnolor.mafiaway;

import static com.jalnolor.mafiaway.TestServer.idleUntil;
import static com.jalnolor.mafiaway.TestServer.pressBack;
import static com.jalnolor.mafiaway.TestServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalnolor.mafiaway.databinding.ActivityMainBinding;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The current screen, com.jalnolor.mafiaway.MainActivity, against a local game server. */
@RunWith(RobolectricTestRunner.class)
public class CurrentScreenTest {
    private static final String BOTTOM = "{\"home\":\"https://app.example/home.php\",\"news\":\"https://app.example/bank.php?x=1\","
            + "\"shop\":\"https://app.example/forum.php?x=2\",\"about\":\"https://app.example/race.php\",\"contact\":\"https://app.example/crime.php\"}";

    /**
     * Left null by tests that run with no server, which is how the offline cases are set up.
     */
    private TestServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * setup() takes the activity through create, start and resume before returning, so the views
     * and the WebView client exist for the assertions that follow.
     */
    private MainActivity start() {
        TestServer.route();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String lastUrl(MainActivity activity) {
        // Robolectric's WebView records loadUrl calls rather than fetching, so the last requested
        // URL stands in for what the page shows.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    @Test
    public void startLoadsServedHomeUrl() throws Exception {
        server = new TestServer().serve("/bottom.json", 200, BOTTOM);
        MainActivity activity = start();

        // idleUntil keeps idling until the served home URL is loaded, rather than asserting
        // straight after setup.
        idleUntil(() -> "https://app.example/home.php".equals(lastUrl(activity)));
    }

    @Test
    public void startWithServerDownLoadsDefaultHome() {
        MainActivity activity = start();

        // With nothing served, the expected start page is the bare host with no path.
        idleUntil(() -> "https://app.example".equals(lastUrl(activity)));
    }

    @Test
    public void sideMenusComeFromServerThenFromCacheOffline() throws Exception {
        // The left JSON has two entries, one with an empty URL, and the right JSON has one. Two
        // left items show that an empty URL still gets a menu entry.
        server = new TestServer()
                .serve("/kotlin.json", 200, "{\"Profiel\":\"https://app.example/profiel.php\",\"Leeg\":\"\"}")
                .serve("/kotlin2.json", 200, "{\"Winkel\":\"https://app.example/shop.php\"}");
        MainActivity activity = start();
        NavigationView left = activity.findViewById(R.id.navigationViewLeft);
        NavigationView right = activity.findViewById(R.id.navigationViewRight);
        idleUntil(() -> left.getMenu().size() == 2 && right.getMenu().size() == 1);
        assertEquals("Profiel", left.getMenu().getItem(0).getTitle().toString());
        assertEquals("Winkel", right.getMenu().getItem(0).getTitle().toString());
        // The raw left menu JSON is stored in MenuCache under menuLeftCache, and the later offline
        // start reads its items back from there.
        assertTrue(prefs("MenuCache").getString("menuLeftCache", "").contains("profiel.php"));

        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        TextView title = activity.findViewById(R.id.toolbarTitle);
        drawer.openDrawer(left, false);
        // Tapping the empty-URL entry closes the drawer and leaves the toolbar title at Home.
        tap(left, 1);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(left));
        assertEquals("Home", title.getText().toString());

        drawer.openDrawer(left, false);
        // Tapping an entry with a URL loads that URL, sets the title to the entry's name and
        // closes the drawer.
        tap(left, 0);
        settle(drawer);
        assertEquals("https://app.example/profiel.php", lastUrl(activity));
        assertEquals("Profiel", title.getText().toString());
        assertFalse(drawer.isDrawerOpen(left));

        // Closed early so the second activity starts with the server down. Nulled so that @After
        // skips it.
        server.close();
        server = null;
        MainActivity offline = start();
        NavigationView cached = offline.findViewById(R.id.navigationViewLeft);
        // Checked right after setup with no waiting, so the cached menu must already be built. The
        // offline toast is awaited afterwards.
        assertEquals("Profiel", cached.getMenu().getItem(0).getTitle().toString());
        idleUntil(() -> "Geen internet - Gecachete versie gebruikt".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fires the item through MenuBuilder, so the NavigationView's selection listener runs without
     * a touch event.
     */
    private static void tap(NavigationView view, int index) {
        MenuItem item = view.getMenu().getItem(index);
        ((MenuBuilder) view.getMenu()).performItemAction(item, 0);
    }

    @Test
    public void bottomNavigationLoadsServedUrlsAndSavesThem() throws Exception {
        server = new TestServer().serve("/bottom.json", 200, BOTTOM);
        MainActivity activity = start();
        idleUntil(() -> "https://app.example/home.php".equals(lastUrl(activity)));
        // Served URLs are saved in AppPrefs under the JSON's own keys, for example about holds the
        // race.php URL.
        assertEquals("https://app.example/race.php", prefs("AppPrefs").getString("about", null));

        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        TextView title = activity.findViewById(R.id.toolbarTitle);
        // Home comes last, so every setSelectedItemId call changes the selection from the item
        // before it. Each step checks the loaded URL and the toolbar title together.
        int[] items = {R.id.nav_news, R.id.nav_shop, R.id.nav_about, R.id.nav_contact, R.id.nav_home};
        String[] urls = {"bank.php?x=1", "forum.php?x=2", "race.php", "crime.php", "home.php"};
        String[] titles = {"Bank", "Forum", "Straatrace", "Misdaad", "Home"};
        for (int i = 0; i < items.length; i++) {
            bottom.setSelectedItemId(items[i]);
            assertEquals("https://app.example/" + urls[i], lastUrl(activity));
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void bottomNavigationOfflineUsesSavedUrlsThenDefaults() {
        // Only home is saved. With no server the saved home is used at start, while contact falls
        // back to its built-in default.
        prefs("AppPrefs").edit().putString("home", "https://app.example/saved.php").apply();
        MainActivity activity = start();
        idleUntil(() -> "https://app.example/saved.php".equals(lastUrl(activity)));

        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        bottom.setSelectedItemId(R.id.nav_contact);
        assertEquals("https://app.example/misdaad_mobi.php", lastUrl(activity));
    }

    @Test
    public void toolbarTogglesDrawersAndLoadsPages() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);

        // Each pair is an icon id and the gravity of the drawer it controls. The inner loop clicks
        // twice and expects open, then closed.
        int[][] hamburgers = {{R.id.hamburgerIconLeft, Gravity.START}, {R.id.hamburgerIconRight, Gravity.END}};
        for (int[] hamburger : hamburgers) {
            for (boolean open : new boolean[] {true, false}) {
                activity.findViewById(hamburger[0]).performClick();
                settle(drawer);
                assertEquals(open, drawer.isDrawerOpen(hamburger[1]));
            }
        }

        // Each icon loads a fixed page on the same host, checked right after its click.
        int[] icons = {R.id.messageIcon, R.id.eventIcon, R.id.creditsIcon};
        String[] pages = {"message.php", "events.php", "credits.php"};
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            assertEquals("https://app.example/" + pages[i], lastUrl(activity));
        }
    }

    @Test
    public void backIconAndBackKeyGoBackInTheWebViewOrLeave() {
        MainActivity activity = start();
        WebView webView = webView(activity);

        // With no history the back icon shows a toast and does not navigate.
        shadowOf(webView).setCanGoBack(false);
        activity.findViewById(R.id.backIcon).performClick();
        assertEquals("Geen vorige pagina!", ShadowToast.getTextOfLatestToast());

        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.backIcon).performClick();
        // When history exists, the icon and the back key each call goBack once, so the count goes
        // 1 then 2 and the activity stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pressBack(activity);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // With no history left, the back key finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }


    @Test
    public void pullToRefreshReloadsAndFinishedPageRunsBridgeScript() throws Exception {
        MainActivity activity = start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        WebView webView = webView(activity);

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A finished page is expected to run script containing Android.checkLoginState and to turn
        // the refresh indicator off.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.checkLoginState"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pageBridgeUpdatesTheScreen() {
        MainActivity activity = start();
        // The object registered under the name Android, called directly as page script would call
        // it.
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        TextView balance = activity.findViewById(R.id.playerBalanceText);
        TextView messages = activity.findViewById(R.id.messageBadge);
        TextView credits = activity.findViewById(R.id.creditsBadge);

        bridge.updatePlayerBalances("1234567", "2000");
        // 1234567 becomes $1.234.567 and 2000 becomes 2.000, with dots grouping thousands, joined
        // by fixed separator characters.
        assertEquals("$1.234.567 \uD83D\uDCB0 | \uD83C\uDFE6 2.000", balance.getText().toString());
        bridge.updateNewMessages("3");
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals("3", messages.getText().toString());
        bridge.updateBelCredits("2500000");
        // 2500000 is shown as 2M. Together with 1500 showing as 1K below, this shows the fraction
        // is dropped.
        assertEquals("2M", credits.getText().toString());
        bridge.checkEventStatus("1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventIcon).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventLabel).getVisibility());

        // State 1 hides the toolbar, bottom bar and balance, and resets isFirstLaunch to true and
        // lastFCMUpdate to 0. State 0 shows the three views again.
        bridge.checkLoginState("1");
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.GONE, balance.getVisibility());
        assertTrue(prefs("AppPrefs").getBoolean("isFirstLaunch", false));
        assertEquals(0L, prefs("AppPrefs").getLong("lastFCMUpdate", -1));
        bridge.checkLoginState("0");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.VISIBLE, balance.getVisibility());
    }

    @Test
    public void pageBridgeReadsTextAsNothing() {
        MainActivity activity = start();
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        TextView messages = activity.findViewById(R.id.messageBadge);
        TextView credits = activity.findViewById(R.id.creditsBadge);

        // Text that is not a number counts as zero for the balance and for messages. For credits
        // it leaves the previous badge as it was.
        bridge.updatePlayerBalances("veel", "5");
        assertEquals("$0 \uD83D\uDCB0 | \uD83C\uDFE6 5", ((TextView) activity.findViewById(R.id.playerBalanceText)).getText().toString());
        // Each GONE check comes right after setting 2, so the hiding can only come from the input
        // under test.
        bridge.updateNewMessages("2");
        bridge.updateNewMessages("geen");
        assertEquals(View.GONE, messages.getVisibility());
        bridge.updateNewMessages("2");
        bridge.updateNewMessages("0");
        assertEquals(View.GONE, messages.getVisibility());
        bridge.updateBelCredits("1500");
        assertEquals("1K", credits.getText().toString());
        bridge.updateBelCredits("veel");
        assertEquals("1K", credits.getText().toString());
        assertEquals(View.VISIBLE, credits.getVisibility());
        // Zero credits hide the badge, while non-numeric credits did not.
        bridge.updateBelCredits("0");
        assertEquals(View.GONE, credits.getVisibility());
        bridge.checkEventStatus("0");
        assertEquals(View.GONE, activity.findViewById(R.id.eventIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.eventLabel).getVisibility());
    }

    @Test
    public void playerNameIsStoredAndTokenSentToServer() throws Exception {
        // Only registerToken.php is served. Storing the name and key through the bridge should
        // also send the current push token there.
        server = new TestServer().serve("/registerToken.php", 200, "ok");
        MainActivity activity = start();
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");

        bridge.updatePlayerName("Piet Jan", "k&1");
        assertEquals("Piet Jan", prefs("AppPrefs").getString("playerName", null));
        assertEquals("k&1", prefs("AppPrefs").getString("apiKey", null));
        TestServer.Request request = server.awaitRequest("/registerToken.php");
        // Read from the same FirebaseMessaging instance, so the full query can be compared
        // exactly.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("GET", request.method);
        // Values are form-encoded: a space becomes + and & becomes %26. android=true comes last.
        assertEquals("/registerToken.php?player=Piet+Jan&token=" + token + "&api=k%261&android=true", request.uri);
    }

    @Test
    public void linksStayInWebViewOnlyForAllowedHosts() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String loaded = lastUrl(activity);

        // The buycredits scheme is handled in place, with no new URL loaded and no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "buycredits://belcredits.500"));
        assertEquals(loaded, lastUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // false means the WebView loads these itself. They are the app host, its subdomains, and a
        // few third-party script hosts.
        for (String url : new String[] {"https://app.example/x.php", "https://m.app.example/", "https://cloudflare.com/a",
                "https://www.google.com/recaptcha/api.js", "https://www.gstatic.com/r.js"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        // Other hosts, other paths on a host that is allowed only for one path, and non-web
        // schemes return true and are sent out as ACTION_VIEW intents carrying the same URL.
        for (String url : new String[] {"https://other.example/", "https://www.google.com/maps", "tel:0612345678"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent. A
        // scheme nothing handles is still reported as handled rather than failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geenapp://x"));
    }

    @Test
    public void destroyUnregistersPushReceiverAndResetsFlags() {
        TestServer.route();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Set to non-default values after setup, so any reset must come from the teardown below.
        prefs("AppPrefs").edit().putBoolean("isFirstLaunch", false).putLong("lastFCMUpdate", 5L).apply();

        controller.pause().stop().destroy();

        assertTrue(prefs("AppPrefs").getBoolean("isFirstLaunch", false));
        assertEquals(0L, prefs("AppPrefs").getLong("lastFCMUpdate", -1));
        // No registered receiver may still listen for SHOW_PUSH_POPUP after destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("SHOW_PUSH_POPUP")));
    }

    @Test
    public void bindingBindsEveryViewAndNamesAMissingOne() {
        // The activity is built but never created. It serves only as the inflation context.
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(MainActivity.class).get());
        ActivityMainBinding binding = ActivityMainBinding.inflate(inflater);
        assertEquals(R.id.webView, binding.webView.getId());
        // The binding's root is the drawer layout itself.
        assertEquals(binding.getRoot(), binding.drawerLayout);

        ViewGroup parent = (ViewGroup) binding.toolbarTitle.getParent();
        // Removing a required view makes bind throw a NullPointerException whose message names the
        // missing id in full resource form.
        parent.removeView(binding.toolbarTitle);
        try {
            ActivityMainBinding.bind(binding.getRoot());
            throw new AssertionError("bind accepted a tree without toolbarTitle");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.jalnolor.mafiaway:id/toolbarTitle", e.getMessage());
        }
    }
}
