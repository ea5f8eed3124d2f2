/*
 * Robolectric tests that drive TabFragment as the game page would. start() calls
 * TestServer.route() and then builds MainActivity. It runs pending main-thread work and takes the
 * first fragment as the home tab, along with that tab's WebView. show() passes HTML straight to
 * the object registered as HTMLOUT, as the loaded page would. Each test then checks what the
 * fragment did with it: activity fields and preferences, requests recorded by TestServer, the
 * logout broadcast and cookies, link routing, and going back.
 */
package com.jalnolor.mafiaway.view.fragment;

import static com.jalnolor.mafiaway.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.installations.FirebaseInstallations;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.TestServer;
import com.jalnolor.mafiaway.view.activity.MainActivity;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A tab's game page: loading, scraping, links and going back. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentTest {
    /**
     * The hidden inputs a logged-in page carries, minus playerName, which tests append. Traced
     * through the first test: belcredits 2500 becomes creditCount 2500 and newMessages 3 becomes
     * newMessagesCount 3. playerCash 1234567.89 is shown as "$1,234,567.89". apiKey "k 1" is sent
     * as api=k%201.
     */
    private static final String PAGE = "<input name=\"belcredits\" value=\"2500\"><input name=\"newMessages\" value=\"3\">"
            + "<input id=\"playerCash\" value=\"1234567.89\"><input id=\"playerBank\" value=\"50\"><input id=\"apiKey\" value=\"k 1\">";
    /**
     * Only set by tests that expect HTTP calls, so it stays null elsewhere.
     */
    private TestServer server;
    private MainActivity activity;
    private TabFragment home;
    private WebView webView;

    @After
    public void stopServer() {
        // Tests that never create a server would otherwise throw here in teardown.
        if (server != null) {
            server.close();
        }
    }

    private void start() {
        TestServer.route();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets posted fragment work finish, so getFragments() is not empty when read.
        ShadowLooper.idleMainLooper();
        home = (TabFragment) activity.getSupportFragmentManager().getFragments().get(0);
        webView = home.getView().findViewById(R.id.webview);
    }

    /**
     * The activity-private preference file, where the tests expect the fragment to keep
     * "username".
     */
    private SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** The page as the WebView hands it to the HTMLOUT bridge after loading. */
    private void show(String html) {
        ((TabFragment.ProcessHtmlJavaScript) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(html);
    }

    /**
     * Counts every registration seen since the server started, repeats included, so "once per
     * user" can be checked as an exact total.
     */
    private long registrations() {
        return server.requests.stream().filter(r -> r.uri.startsWith("/registerToken.php")).count();
    }

    @Test
    public void gamePageUpdatesScreenAndRegistersTokenOncePerUser() throws Exception {
        server = new TestServer().serve("/registerToken.php", 200, "ok");
        start();
        assertEquals("https://ios.game.example/index.php", shadowOf(webView).getLastLoadedUrl());

        show(PAGE + "<input id=\"playerName\" value=\"Piet Jan\">");
        // Both effects may land after show() returns, so the test polls for them instead of
        // asserting at once.
        idleUntil(() -> registrations() == 1 && activity.creditCount == 2500);

        assertEquals(3, activity.newMessagesCount);
        assertEquals(2500, activity.creditCount);
        assertEquals("$1,234,567.89", ((android.widget.TextView) activity.findViewById(R.id.player_cash_textview)).getText().toString());
        assertTrue(activity.loggedIn);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Piet Jan", prefs().getString("username", null));
        String token = FirebaseInstallations.getInstance().getToken(false).getResult().getToken();
        // Uri.encode turns the space in "Piet Jan" into %20 and the one in "k 1" into %201. The
        // Firebase token goes through the same encoding.
        assertEquals("/registerToken.php?player=Piet%20Jan&token=" + Uri.encode(token) + "&api=k%201&android=true",
                server.awaitRequest("/registerToken.php").uri);
        assertEquals("GET", server.requests.get(0).method);

        show(PAGE + "<input id=\"playerName\" value=\"Piet Jan\">");
        // Real time plus one more idle gives a second registration for the same name a chance to
        // appear before the count is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, registrations());

        // Only the name changed, so a second registration shows the once-only rule is per player
        // name.
        show(PAGE + "<input id=\"playerName\" value=\"Klaas\">");
        idleUntil(() -> registrations() == 2);
    }

    @Test
    public void pageWithoutPlayerLogsOut() {
        start();
        // Seeding a name and a session cookie lets the test see that the logout clears both.
        prefs().edit().putString("username", "Piet").apply();
        CookieManager.getInstance().setCookie("https://ios.game.example/", "session=1");
        boolean[] loggedOut = {false};
        activity.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra defaults to true, so only an explicit
                // loggedIn=false counts as a logout.
                loggedOut[0] = !intent.getBooleanExtra("loggedIn", true);
            }
        }, new IntentFilter(TabFragment.NOT_LOGGED_IN), Context.RECEIVER_NOT_EXPORTED);

        // A page with no playerName input is treated as logged out, even though other game fields
        // are present.
        show("<input name=\"newMessages\" value=\"0\">");

        idleUntil(() -> loggedOut[0]);
        assertFalse(activity.loggedIn);
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.player_cash_sub_bar).getVisibility());
        assertNull(prefs().getString("username", null));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void loginPageInAnotherScreenLogsOutWithoutIt() {
        // A plain FragmentActivity shows that the logout path does not need MainActivity.
        // commitNow attaches the fragment before the call below.
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabFragment tab = new TabFragment();
        other.getSupportFragmentManager().beginTransaction().add(tab, "tab").commitNow();
        CookieManager.getInstance().setCookie("https://ios.game.example/", "session=1");
        // Jsoup parses a bare login form and hands it straight to onProcessFinished, without going
        // through the JavaScript bridge.
        tab.onProcessFinished(Jsoup.parse("<input name=\"username\">"));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void externalLinksOpenOutsideWhenAnAppResolvesThem() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // These URLs must stay inside the WebView: the game host, its m. subdomain, reCAPTCHA and
        // the buycredits scheme.
        for (String url : new String[] {"https://ios.game.example/bank.php", "https://m.ios.game.example/", "https://www.google.com/recaptcha/x",
                "buycredits://belcredits.500"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }

        // A host that only ends with the game's name counts as external. It is overridden even
        // when nothing can open it, and then no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://xios.game.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a browser for this ACTION_VIEW intent makes the URL resolvable, so the
        // second call starts an activity for it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://xios.game.example/"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://xios.game.example/"));
        assertEquals(view.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void setUrlLoadsPageAndBackGoesBackOrReportsFalse() {
        start();
        home.setUrl("bank.php");
        assertEquals("https://ios.game.example/bank.php", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).setCanGoBack(false);
        assertFalse(home.handleGoBack());
        shadowOf(webView).setCanGoBack(true);
        assertTrue(home.handleGoBack());
        // One call in total proves the false case returned without calling goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
