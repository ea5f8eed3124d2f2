/*
 * Shows one tab's web page in a WebView and feeds the login state, message and credit counts, and
 * cash and bank amounts it reads from game pages back into the hosting MainActivity. newInstance
 * or setUrl sets the page address, and onCreateView binds the views and calls setupWebView, which
 * installs the clients and the JavaScript bridge and then loads the page. When a game page
 * finishes loading, injected JavaScript passes its HTML to ProcessHtmlJavaScript. That class
 * parses the HTML on a worker thread and calls onProcessFinished on the UI thread.
 * onProcessFinished updates the activity, preferences and cookies, then fetches a Firebase
 * Installations token that processToken may register with the game server.
 */
package com.jalnolor.mafiaway.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.jalnolor.mafiaway.MainApplication;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.model.MenuJSON;
import com.jalnolor.mafiaway.util.ApplicationConstants;
import com.jalnolor.mafiaway.view.activity.MainActivity;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TabFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the full tab address that onCreate reads back.
     */
    private static final String ARG_TAB_URL = "TabUrl";

    /**
     * Pages on this host or any of its subdomains count as game pages, which get HTML processing
     * and the delayed progress bar.
     */
    private static final String GAME_HOST = "ios.game.example";
    /**
     * Scheme prefix of in-page purchase links; the text after it is passed to the billing API as
     * the package name.
     */
    private static final String PURCHASE_URL_PREFIX = "buycredits://";

    /**
     * Action of the broadcast sent after every processed game page, in both login states, with a
     * "loggedIn" boolean extra giving the state.
     */
    public static final String NOT_LOGGED_IN = "not_logged_in_intent_flag";

    @BindView(R.id.webview)
    WebView webView;
    @BindView(R.id.progress_bar_big)
    ProgressBar bigProgressBar;

    private String url;
    /**
     * Set by setUrl so that the next onPageFinished clears the WebView history, which makes back
     * navigation stop at the newly set page; reload resets it.
     */
    private boolean clearHistory;

    /**
     * Shared by onProcessFinished and processToken; processToken writes through whatever editor
     * was last created here.
     */
    SharedPreferences.Editor editor;
    /**
     * Set whenever the stored username is removed or changed, so that processToken registers the
     * token again even if it equals the saved one; processToken clears it once it sends.
     */
    private boolean userHasChanged = false;
    /**
     * Pending task that shows the big progress bar after a delay; startDelayedProgressBar replaces
     * it and both progress methods cancel it.
     */
    Timer timer;

    public TabFragment() {
        // Required empty public constructor
    }

    public static TabFragment newInstance(MenuJSON pageInfo) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        // Joins the default base address with the menu entry's page path, so the argument alone is
        // enough to rebuild the tab's URL.
        args.putString(ARG_TAB_URL, ApplicationConstants.getDefaultUrl() + pageInfo.getPagina());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A page set through setUrl before the fragment was created wins over the argument.
        if (args != null && url == null) {
            url = args.getString(ARG_TAB_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        // Fills webView and bigProgressBar from the inflated layout; this has to happen before
        // setupWebView uses them.
        ButterKnife.bind(this, view);

        // Without a URL the WebView stays unconfigured, and a later setUrl only loads a page into
        // it.
        if (url != null) {
            setupWebView(webView, url);
        }

        return view;
    }

    private void setupWebView(WebView webView, String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        changeLoadingSpinnerVisibility(View.VISIBLE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Exposes the bridge to page scripts as window.HTMLOUT; onPageFinished calls its
        // processHTML with the page's HTML.
        webView.addJavascriptInterface(new ProcessHtmlJavaScript(this::onProcessFinished), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                // Game pages, reCAPTCHA pages and purchase links stay in the WebView, and so does
                // every link while no MainActivity is attached; any other link goes to an external
                // app.
                if (isGameUrl(requestUrl) || isRecaptchaUrl(requestUrl) || isPurchaseUrl(requestUrl) || getMainActivity() == null) {
                    return super.shouldOverrideUrlLoading(view, requestUrl);
                }

                // The link opens only if some app can handle it. Returning true keeps the WebView
                // from loading it either way, so a link with no handler does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }

                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                // Each .php request to the game host pushes the activity's current message and
                // credit counts to it again. It also arms the 2000 ms progress timer, which
                // onPageFinished cancels if the page finishes first.
                if (url.contains(".php") && isGameUrl(url)) {
                    Log.i("In App Billing", "Updated message count");
                    if(getMainActivity() != null) {
                        getMainActivity().updateMessageCount(getMainActivity().newMessagesCount);
                        getMainActivity().updateCreditCount(getMainActivity().creditCount);
                    }
                    startDelayedProgressBar();
                }

                if (isPurchaseUrl(url) && MainActivity.billingAPI != null) {

                    view.post(() -> {
                        MainActivity.billingAPI.webView = view;
                        view.stopLoading();
                    });

                    String packageName = url.substring(PURCHASE_URL_PREFIX.length());
                    MainActivity.billingAPI.purchase(packageName);

                    return null;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.requestFocus(View.FOCUS_DOWN);

                if (isGameUrl(url)) {
                    // Sends the inner HTML of the root html element to the HTMLOUT bridge, which
                    // starts parsing in ProcessHtmlJavaScript.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                    if (bigProgressBar != null) {
                        stopDelayedProgressBar();
                    }
                }

                changeLoadingSpinnerVisibility(View.GONE);

                // True only after setUrl, so the history is cleared once the new page is in place
                // and the flag is consumed.
                if (clearHistory) {
                    clearHistory = false;
                    view.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The activity keeps the callback so its result handling for
                // FILE_CHOOSER_RESULT_CODE can return the picked image; this path assumes a
                // MainActivity is attached because it uses the activity without a check.
                getMainActivity().filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                getMainActivity().startActivityForResult(Intent.createChooser(intent, "Image Chooser"), MainActivity.FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });

        // A touch down or up gives the WebView focus when it lacks it. Returning false still lets
        // the WebView handle the touch itself.
        webView.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        });
        // A second set of options on the same settings object: cached content is used whenever
        // present, before the network.
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setBackgroundColor(0x00000000);
        // The load starts last, after all clients are installed, so the first page already passes
        // through the handlers above.
        loadUrl(webView, url);
    }

    /**
     * Accepts only the http or https scheme, with the host equal to the game host or ending in a
     * dot plus it, compared case-insensitively. A host that merely ends with the same letters,
     * without the dot before them, is rejected.
     */
    private static boolean isGameUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(GAME_HOST) || host.endsWith("." + GAME_HOST);
    }

    /**
     * Any scheme passes, but the host must be google.com or a subdomain of it and the path must
     * start with /recaptcha.
     */
    private static boolean isRecaptchaUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return (host.equals("google.com") || host.endsWith(".google.com")) && path.startsWith("/recaptcha");
    }

    private static boolean isPurchaseUrl(String url) {
        return url != null && url.regionMatches(true, 0, PURCHASE_URL_PREFIX, 0, PURCHASE_URL_PREFIX.length());
    }

    /**
     * Any earlier timer is cancelled, so only the latest call's 2000 ms delay can show the bar.
     * The task runs on the timer thread and switches to the UI thread to change visibility.
     */
    void startDelayedProgressBar() {
        if (bigProgressBar == null) {
            return;
        }

        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> bigProgressBar.setVisibility(View.VISIBLE));
                }
            }
        }, 2000);
    }

    /**
     * Cancels any pending show and hides the bar at once. It goes through the UI thread because
     * WebView callbacks can call it.
     */
    void stopDelayedProgressBar() {
        if (bigProgressBar == null) {
            return;
        }

        if (timer != null) {
            timer.cancel();
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> bigProgressBar.setVisibility(View.GONE));
        }
    }

    public void loadUrl(WebView webView, String url) {
        // Shows the activity's small spinner, which onPageFinished hides again.
        changeLoadingSpinnerVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    public void setUrl(String url) {
        // The path is appended to the same default base as in newInstance. It is stored even
        // before the view exists, so onCreate keeps it and onCreateView loads it.
        this.url = ApplicationConstants.getDefaultUrl() + url;

        if (webView != null) {
            loadUrl(webView, this.url);
            // Set after the load has started; that load's onPageFinished clears the history.
            clearHistory = true;
        }
    }


    public void reload() {
        if (webView != null) {
            loadUrl(webView, url);
            // A reload keeps the existing back history.
            clearHistory = false;
        }
    }

    /**
     * Tries to go back in browser history
     *
     * @return true if the webview went back, false if the back button event should not be intercepted
     */
    public boolean handleGoBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return false;
    }

    /**
     * Reads hidden input fields by name or id, taking the first match for each; any missing field
     * becomes "". The player is treated as logged in only when a playerName input is present.
     */
    public void onProcessFinished(Document doc) {
        if (doc == null) return;

        String newMessages;
        String belCredits;
        String apiKey;

        Element belCredit = doc.select("input[name=belcredits]") != null ? doc.select("input[name=belcredits]").first() : null;
        Element newMessage = doc.select("input[name=newMessages]") != null ? doc.select("input[name=newMessages]").first() : null;
        Element apiKeyElement = doc.select("input[id=apiKey]") != null ? doc.select("input[id=apiKey]").first() : null;

        Element playerName = doc.select("input[id=playerName]") != null ? doc.select("input[id=playerName]").first() : null;
        Element playerCash = doc.select("input[id=playerCash]") != null ? doc.select("input[id=playerCash]").first() : null;
        Element playerBank = doc.select("input[id=playerBank]") != null ? doc.select("input[id=playerBank]").first() : null;

        boolean isLoggedIn = false;

        belCredits = belCredit != null ? belCredit.attr("value") : "";
        newMessages = newMessage != null ? newMessage.attr("value") : "";
        if (playerName != null) {
            isLoggedIn = true;
        }
        String username = playerName != null ? playerName.attr("value") : "";
        String cash = playerCash != null ? playerCash.attr("value") : "";
        String bank = playerBank != null ? playerBank.attr("value") : "";
        apiKey = apiKeyElement != null ? apiKeyElement.attr("value") : "";

        if (!newMessages.equals("") && getMainActivity() != null) {
            // The counts must be plain integer strings; a non-numeric value makes parseInt throw
            // NumberFormatException here.
            getMainActivity().updateMessageCount(Integer.parseInt(newMessages));
        }

        if (!belCredits.equals("") && getMainActivity() != null) {
            getMainActivity().updateCreditCount(Integer.parseInt(belCredits));
        }

        // Amounts are shown only when both cash and bank are present. For example, a page with
        // playerCash but no playerBank sends false with two zeros.
        if (!"".equals(cash) && !"".equals(bank)) {
            if (getMainActivity() != null) {
                getMainActivity().updatePlayerAmount(true, new BigDecimal(cash), new BigDecimal(bank));
            }
        } else if (getMainActivity() != null) {
            getMainActivity().updatePlayerAmount(false, BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // Logged-out path: broadcast the state, clear the activity flag, hide the tab bar, drop
        // the saved username, mark the user as changed and delete all cookies.
        if (!isLoggedIn) {
            //actions if user is not logged in
            Log.i("Login", "Logged out");

            Intent loginIntent = new Intent(NOT_LOGGED_IN);
            loginIntent.putExtra("loggedIn", false);
            if (getActivity() != null) {
                getActivity().sendBroadcast(loginIntent);
            }

            if (getMainActivity() != null) {
                getMainActivity().loggedIn = false;
            }

            // Hiding the tab bar also shrinks the pager's bottom margin; see
            // changeTabBarVisibility.
            changeTabBarVisibility(View.GONE);

            if (getMainActivity() != null) {
                editor = getMainActivity().sharedPreferences.edit();
                Log.i("User", "Editor for sharedPreferences Status: OK");
            }
            if (editor != null) {
                editor.remove(getString(R.string.username));
                editor.apply();
                Log.i("User", "Username was removed from preferences Status: OK");
                userHasChanged = true;
            }

            removeCookies();
        } else {
            //actions if user is logged in
            Log.i("Login", "Logged in");

            Intent loginIntent = new Intent(NOT_LOGGED_IN);
            loginIntent.putExtra("loggedIn", true);
            if (getActivity() != null) {
                getActivity().sendBroadcast(loginIntent);
            }

            if (getMainActivity() != null) {
                getMainActivity().loggedIn = true;
                changeTabBarVisibility(View.VISIBLE);
            }

            //save to preferences if username has changed.
            if (getMainActivity() != null) {
                // Only a username that differs from the stored one is written. Writing it sets
                // userHasChanged, so the token is sent again for the new player.
                if (!username.equals(MainApplication.getPreferences(this).getString(getString(R.string.username), ""))) {

                    editor = getMainActivity().sharedPreferences.edit();
                    Log.i("User", "Editor for sharedPreferences Status: OK");
                    if (editor != null) {
                        editor.putString(getString(R.string.username), username);
                        editor.apply();
                        Log.i("User", "Username was saved to preferences Status: OK");
                        userHasChanged = true;
                    }

                }
            }
        }
        // The token request follows every processed game page; processToken decides whether
        // anything is actually sent.
        if (MainApplication.getPreferences(this) != null) {
            if (apiKey == null) {
                return;
            }
            if (username == null) {
                return;
            }
            // With false the cached token may be returned; a failed task or a null result ends
            // without registering.
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    return;
                }
                processToken(task.getResult().getToken(), username, apiKey, "Firebase");
            });
        }
    }

    /**
     * CookieManager is shared by the app's WebViews, so this clears the web session cookies for
     * every tab.
     */
    private void removeCookies() {
        Log.i("User", "Remove all cookies");

        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getContext());
        cookieSyncMngr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
    }

    /**
     * Returns early when the fragment is detached, the token is empty, or the token equals the
     * saved one while the user is unchanged. An empty username or API key also returns before
     * userHasChanged is cleared, so a later call can still send.
     */
    private void processToken(String token, String username, String apiKey, String source) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        String check = MainApplication.getPreferences(this).getString(getString(R.string.firebase_token), "");

        if (token.equals("") || ((token.equals(check) && !userHasChanged))) {
            return;
        }
        if (username.equals("") || apiKey.equals("")) {
            return;
        }

        Log.i(source, "Token has changed");

        userHasChanged = false;
        if (getMainActivity() != null) {
            editor = getMainActivity().sharedPreferences.edit();
            Log.i(source, "Editor for sharedPreferences Status: OK");
        }

        if (editor != null) {
            editor.putString(getString(R.string.firebase_token), token);
            editor.apply();
            Log.i(source, "Token was saved to preferences Status: OK");
        } else {
            Log.i(source, "Token was changed but not saved in the app. Status: WARNING");
        }

        // All three values are URL-encoded, so characters such as "&" or spaces in the username
        // cannot break the query string.
        final String link = "https://ios.game.example/registerToken.php?player=" + Uri.encode(username) + "&token=" + Uri.encode(token) + "&api=" + Uri.encode(apiKey) + "&android=true";

        // A new queue is created on every registration and stopped once the server answers.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext()); // creates a request queue
        // Stops the single-use queue after its one request finishes, whether it succeeded or
        // failed.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(link,
                response -> Log.i(source, "Updated Firebase tag in database!"), error -> Log.i(source, "Oops! Didn't Firebase tag in database!"));
        Log.i(source, "Registering token");

        requestQueue.add(stringRequest);
    }

    /**
     * Assumes the activity's viewPager sits in a CoordinatorLayout, because the cast to its layout
     * params fails otherwise.
     */
    private void changeTabBarVisibility(int visibility) {
        MainActivity activity = getMainActivity();

        if (activity != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) activity.viewPager.getLayoutParams();
            TabLayout tabLayout = activity.tabLayout;
            View tabBorder = activity.tabBorder;

            // Bottom margin of the pager depends on whether the tab bar is shown
            layoutParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visibility == View.VISIBLE ? -6 : -56, getResources().getDisplayMetrics()));

            activity.viewPager.setLayoutParams(layoutParams);

            if (tabLayout != null) {
                tabLayout.setVisibility(visibility);
            }
            if (tabBorder != null) {
                tabBorder.setVisibility(visibility);
            }
        }
    }

    /**
     * Controls the activity's small loading spinner, not this fragment's bigProgressBar.
     */
    private void changeLoadingSpinnerVisibility(int visibility) {
        MainActivity activity = getMainActivity();

        if (activity != null) {
            ProgressBar progressBar = activity.progressBar;

            if (progressBar != null) {
                progressBar.setVisibility(visibility);
            }
        }
    }

    /**
     * Null when the fragment is detached or hosted by another activity; callers check for null
     * before use, except the file chooser.
     */
    private MainActivity getMainActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }

        return null;
    }

    /**
     * Bridge object whose processHTML the page's JavaScript calls; the parsing runs on a new
     * thread so the bridge call returns at once.
     */
    class ProcessHtmlJavaScript {
        private final OnProcessFinishedListener onProcessFinishedListener;

        public ProcessHtmlJavaScript(OnProcessFinishedListener listener) {
            this.onProcessFinishedListener = listener;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(final String html) {
            new Thread(() -> {
                Document document = Jsoup.parse(html);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Delivers the parsed document only while the WebView still exists and its
                        // current page is a game page.
                        if (webView != null && isGameUrl(webView.getUrl())) {
                            onProcessFinishedListener.onProcessFinished(document);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Callback for a parsed page; TabFragment passes its own onProcessFinished as a method
     * reference.
     */
    interface OnProcessFinishedListener {
        void onProcessFinished(Document doc);
    }
}
