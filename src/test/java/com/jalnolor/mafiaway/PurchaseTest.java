/*
 * Drives in-app purchases through both main screens and checks three things afterwards: what the
 * billing account owns, which URL the WebView loads last, and which requests reach the local
 * TestServer. The current MainActivity buys through a buycredits link handed to
 * shouldOverrideUrlLoading, and the tabbed view.activity.MainActivity through
 * shouldInterceptRequest. Start helpers route the game's https hosts to the server; for the
 * current screen they also give the active network the internet capability. owned() reads
 * purchases back after idling the main looper. A test that leaves a purchase owned consumes it, so
 * later tests start from an empty account.
 */
package com.jalnolor.mafiaway;

import static com.jalnolor.mafiaway.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;
import android.webkit.WebView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.jalnolor.mafiaway.view.fragment.TabFragment;
import com.jalnolor.mafiaway.worker.VerifyPaymentsWorker;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Purchases of both versions against the billing stand-in and a local backend. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Only tests that need a backend set this; while it stays null, stopServer skips the close.
     */
    private TestServer server;

    /**
     * Closing also points the test port property at 9, so the app's later https calls in this JVM
     * fail to connect rather than reach an old port.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the store account owns now. */
    static List<Purchase> owned() {
        // The query answers through its callback; idling the main looper below before returning
        // lets that callback fill the list.
        List<Purchase> owned = new ArrayList<>();
        BillingClient.newBuilder(app()).setListener((r, p) -> { }).build()
                .queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> owned.addAll(purchases));
        ShadowLooper.idleMainLooper();
        return owned;
    }

    /** Buys the SKU outside the app, so that the account owns it. */
    private static void buyElsewhere(Activity activity, String sku) {
        // The success must be armed before the flow starts. The flow is launched from the SKU
        // details callback because the billing flow needs the details object, and details.get(0)
        // relies on the query returning the one SKU asked for.
        BillingClient.makeNextPurchaseSucceed(sku);
        BillingClient client = BillingClient.newBuilder(app()).setListener((r, p) -> { }).build();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of(sku)).setType(BillingClient.SkuType.INAPP).build(),
                (result, details) -> client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        ShadowLooper.idleMainLooper();
    }

    private static MainActivity startCurrent() {
        // route() runs before the activity is built, so its first https loads are already
        // redirected.
        TestServer.route();
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability, so the screen's connectivity check
        // sees a connection.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), internet);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void clickBuyLink(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // Hands the custom-scheme link to the WebViewClient as a page tap would; idling then runs
        // the billing callbacks.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "buycredits://belcredits.500");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        // No success is armed here, so the flow ends unpaid; the sleep and second idle give a late
        // verify call time to appear before the three checks that nothing is owned, loaded or
        // posted.
        server = new TestServer();
        MainActivity activity = startCurrent();
        WebView webView = activity.findViewById(R.id.webView);

        clickBuyLink(activity);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertTrue(owned().isEmpty());
        assertTrue(!shadowOf(webView).getLastLoadedUrl().contains("verifyPayment"));
        assertTrue(server.requests.stream().noneMatch(r -> r.uri.contains("verifyPayment")));
    }

    @Test
    public void storeErrorSaysPurchaseUnavailable() {
        MainActivity activity = startCurrent();
        // With no active network info, the store call fails and the screen reports it with this
        // Dutch toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        clickBuyLink(activity);

        assertEquals("Aankoop niet beschikbaar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseIsConsumedAndVerifiedByPageAndBackend() throws Exception {
        server = new TestServer().serve("/verifyPaymentAndroidBackend.php", 200, "ok");
        MainActivity activity = startCurrent();
        // The failed bottom.json fetch loads the fallback home page; waiting for it keeps it from
        // replacing the verify page below.
        idleUntil(() -> "https://app.example".equals(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl()));
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface)
                shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // Stores the login that the backend POST carries in its query; the space in Piet Jan
        // arrives as + in the asserted URI.
        bridge.updatePlayerName("Piet Jan", "k");
        BillingClient.makeNextPurchaseSucceed("belcredits.500");

        clickBuyLink(activity);
        // Blocks up to 10 s for the background POST, so the page URL read next has been set too.
        TestServer.Request post = server.awaitRequest("/verifyPaymentAndroidBackend.php");

        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        String prefix = "https://app.example/verifyPaymentAndroid.php?purchase_data=";
        assertTrue(page, page.startsWith(prefix));
        // purchase_data sits raw between the prefix and &signature=, and the 11 characters skipped
        // are the length of "&signature="; the signature is URL-decoded, while data is
        // Base64-decoded to JSON whose productId must name the bought SKU.
        String data = page.substring(prefix.length(), page.indexOf("&signature="));
        String signature = URLDecoder.decode(page.substring(page.indexOf("&signature=") + 11), "UTF-8");
        JSONObject json = new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("belcredits.500", json.getString("productId"));
        assertEquals("POST", post.method);
        assertEquals("/verifyPaymentAndroidBackend.php?login=Piet+Jan", post.uri);
        assertEquals("application/x-www-form-urlencoded", post.contentType);
        // The POST body must repeat both values form-encoded; an empty owned list afterwards shows
        // the purchase was consumed.
        assertTrue(post.body, post.body.contains("purchase_data=" + URLEncoder.encode(data, "UTF-8")));
        assertTrue(post.body, post.body.contains("signature=" + URLEncoder.encode(signature, "UTF-8")));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void backendErrorRetriesEveryFiveMinutesTenTimes() throws Exception {
        // The backend answers 500 every time, so each POST fails and gets rescheduled.
        server = new TestServer().serve("/verifyPaymentAndroidBackend.php", 500, "fout");
        MainActivity activity = startCurrent();
        BillingClient.makeNextPurchaseSucceed("belcredits.500");

        clickBuyLink(activity);
        // Eleven posts in all: the first attempt plus ten retries. Each round waits for the
        // expected count, allows 50 ms for a stray duplicate, checks none came, then advances the
        // looper clock five minutes to release the next retry.
        for (int attempt = 1; attempt <= 11; attempt++) {
            int expected = attempt;
            idleUntil(() -> posts() == expected);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            assertEquals(expected, posts());
            ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        }
        // Five more minutes after the eleventh post must bring no twelfth. No username was saved,
        // so the login is Onbekend, and the last toast says the retries ran out.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(11, posts());
        assertEquals("/verifyPaymentAndroidBackend.php?login=Onbekend", server.awaitRequest("/verifyPayment").uri);
        assertEquals("Maximale retries bereikt. Aankoop mislukt!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts only POSTs, so page-load GETs are not taken for verify attempts.
     */
    private long posts() {
        return server.requests.stream().filter(r -> r.method.equals("POST")).count();
    }

    @Test
    public void ownedPurchasesAreConsumedAtStartAndOnPageCheck() {
        // A plain Activity hosts the billing flow, so the purchase exists before MainActivity
        // starts.
        Activity buyer = Robolectric.buildActivity(Activity.class).setup().get();
        buyElsewhere(buyer, "belcredits.2000");
        assertEquals(1, owned().size());

        // Starting the screen consumes the purchase already owned.
        MainActivity activity = startCurrent();
        ShadowLooper.idleMainLooper();
        assertTrue(owned().isEmpty());

        // The second purchase is made after start, to check that a bridge call to
        // checkWebPurchases consumes it too.
        buyElsewhere(buyer, "belcredits.4000");
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface)
                shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        bridge.checkWebPurchases("1");
        ShadowLooper.idleMainLooper();
        assertTrue(owned().isEmpty());
    }

    private static com.jalnolor.mafiaway.view.activity.MainActivity startTabbed() {
        // Test WorkManager is set up before the tabbed screen starts, since its purchase path
        // queues work that the tests read back.
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        return Robolectric.buildActivity(com.jalnolor.mafiaway.view.activity.MainActivity.class).setup().get();
    }

    private static WebView homeWebView(com.jalnolor.mafiaway.view.activity.MainActivity activity) {
        // The home tab is the first fragment; its WebView id is the lower-case webview, unlike the
        // current screen's webView.
        TabFragment home = (TabFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return home.getView().findViewById(R.id.webview);
    }

    private static void buyInTab(WebView webView, String sku) {
        // The tabbed screen catches the buycredits scheme in shouldInterceptRequest; the response
        // it returns is ignored here.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "buycredits://" + sku);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabbedPurchaseOfKnownSkuIsVerifiedQueuedAndConsumed() throws Exception {
        com.jalnolor.mafiaway.view.activity.MainActivity activity = startTabbed();
        // The saved username becomes the login parameter of the queued verify URL.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("username", "Piet").apply();
        WebView home = homeWebView(activity);
        BillingClient.makeNextPurchaseSucceed("belcredits.10500");

        buyInTab(home, "belcredits.10500");

        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith("https://billing.example/verifyPaymentAndroid.php?purchase_data="));
        // Exactly one item tagged with the worker's class name must exist, and its input URL is
        // read from the stored WorkSpec.
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosByTag(VerifyPaymentsWorker.class.getName()).get();
        assertEquals(1, work.size());
        String url = WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString()).input.getString(VerifyPaymentsWorker.VERIFY_PAYMENT_URL);
        assertTrue(url, url.startsWith("https://billing.example/verifyPaymentAndroidBackend.php?login=Piet&purchase_data="));
        assertTrue(url, url.contains("&signature="));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void tabbedPurchaseOfUnknownSkuIsDropped() throws Exception {
        com.jalnolor.mafiaway.view.activity.MainActivity activity = startTabbed();
        WebView home = homeWebView(activity);
        // android.test.purchased is not one of the app's SKUs: the page must stay where it was, no
        // work is queued, and the purchase stays owned.
        String before = shadowOf(home).getLastLoadedUrl();
        BillingClient.makeNextPurchaseSucceed("android.test.purchased");

        buyInTab(home, "android.test.purchased");

        assertEquals(before, shadowOf(home).getLastLoadedUrl());
        assertTrue(WorkManager.getInstance(app()).getWorkInfosByTag(VerifyPaymentsWorker.class.getName()).get().isEmpty());
        assertEquals(1, owned().size());
        // Leaves the account as it was for the other tests.
        BillingClient.newBuilder(app()).setListener((r, p) -> { }).build().consumeAsync(
                com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken(owned().get(0).getPurchaseToken()).build(), (r, t) -> { });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabbedScreenQueriesPurchasesOnStartAndResume() {
        // Without network, each purchase query logs "Error in purchases response" under
        // InAppBilling.TAG. Counting those lines counts queries: two after setup and one more
        // after pause and resume.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowLog.clear();
        org.robolectric.android.controller.ActivityController<com.jalnolor.mafiaway.view.activity.MainActivity> controller =
                Robolectric.buildActivity(com.jalnolor.mafiaway.view.activity.MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        long queries = ShadowLog.getLogsForTag(com.jalnolor.mafiaway.services.InAppBilling.TAG).stream()
                .filter(l -> l.msg.startsWith("Error in purchases response")).count();
        assertEquals(2, queries);

        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ShadowLog.getLogsForTag(com.jalnolor.mafiaway.services.InAppBilling.TAG).stream()
                .filter(l -> l.msg.startsWith("Error in purchases response")).count());
    }

    /**
     * Leaves the URL out of the input when null, then runs doWork synchronously with the given run
     * attempt count.
     */
    private ListenableWorker.Result verify(String url, int attempts) {
        Data.Builder input = new Data.Builder();
        if (url != null) {
            input.putString(VerifyPaymentsWorker.VERIFY_PAYMENT_URL, url);
        }
        return TestWorkerBuilder.from(app(), VerifyPaymentsWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input.build()).setRunAttemptCount(attempts).build().doWork();
    }

    @Test
    public void verifyWorkerPostsAndMapsAnswers() throws Exception {
        // Expected answers: 200 maps to success, 401 to failure, 500 at attempt 6 to retry, a
        // refused port to retry, no URL to failure, and attempt 7 to failure before any POST. So
        // only three requests reach the server.
        server = new TestServer().serve("/ok", 200, "").serve("/denied", 401, "").serve("/broken", 500, "");

        assertEquals(ListenableWorker.Result.success(), verify(server.baseUrl() + "ok?login=a", 0));
        assertEquals("POST", server.requests.get(0).method);
        assertEquals("/ok?login=a", server.requests.get(0).uri);
        assertEquals(ListenableWorker.Result.failure(), verify(server.baseUrl() + "denied", 0));
        assertEquals(ListenableWorker.Result.retry(), verify(server.baseUrl() + "broken", 6));
        assertEquals(ListenableWorker.Result.retry(), verify("http://127.0.0.1:9/ok", 0));
        assertEquals(ListenableWorker.Result.failure(), verify(null, 0));
        assertEquals(ListenableWorker.Result.failure(), verify(server.baseUrl() + "ok", 7));
        assertEquals(3, server.requests.size());
    }
}
