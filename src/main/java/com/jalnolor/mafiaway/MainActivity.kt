package com.jalnolor.mafiaway

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var webView: WebView
    private lateinit var navigationViewLeft: NavigationView
    private var playerName: String? = null
    private var navUrls: NavUrls? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var customWebChromeClient: CustomWebChromeClient
    private lateinit var billingClient: BillingClient

    private var retryCount = 0
    private val maxRetries = 10
    /**
     * With 10 retries 5 minutes apart, one verification keeps trying for at most about 50 minutes.
     */
    private val retryInterval = 300000L  // 300000 ms = 5 minuten

    fun clearAllNotifications(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    fun getPlayerName(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        return sharedPreferences.getString("playerName", "") ?: ""
    }

    fun shouldShowReviewDialog(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        val firstInstallTime = sharedPreferences.getLong("firstInstallTime", 0L)
        val lastReviewTime = sharedPreferences.getLong("lastReviewTime", 0L)
        val neverAskReview = sharedPreferences.getBoolean("neverAskReview", false)
        val reviewCompleted = sharedPreferences.getBoolean("reviewCompleted", false)

        // Als de gebruiker al een review heeft gegeven of nooit meer wil, niet tonen
        if (neverAskReview || reviewCompleted) return false

        val currentTime = System.currentTimeMillis()

        // Eerste keer opstarten? Sla de eerste installatietijd op en sla deze keer over
        if (firstInstallTime == 0L) {
            sharedPreferences.edit().putLong("firstInstallTime", currentTime).apply()
            return false // Sla de eerste dag volledig over
        }

        // When lastReviewTime is still 0 this difference counts from 1970, so it is only read
        // behind the lastReviewTime != 0 check.
        val daysSinceFirstInstall = TimeUnit.MILLISECONDS.toDays(currentTime - firstInstallTime)
        val daysSinceLastReview = TimeUnit.MILLISECONDS.toDays(currentTime - lastReviewTime)

        // Toon de vraag pas 3 dagen na installatie
        if (daysSinceFirstInstall >= 3 && lastReviewTime == 0L) {
            return true
        }

        // Toon elke 7 dagen opnieuw
        if (lastReviewTime != 0L && daysSinceLastReview >= 7) {
            return true
        }

        return false
    }

    fun askForReview(context: Context) {
        if (!shouldShowReviewDialog(context)) {
            Log.d("RateApp", "Reviewvraag wordt deze keer niet getoond.")
            return
        }

        AlertDialog.Builder(context)
            .setTitle("Beoordeel onze app")
            .setMessage("Vind je de app leuk? Geef ons een beoordeling!")
            .setPositiveButton("Ja, zeker!") { _, _ ->
                Log.d("RateApp", "Gebruiker klikt op 'Ja, zeker!' → Beoordelingsprompt openen.")
                showRateAppDialog(context)
            }
            .setNegativeButton("Later") { dialog, _ ->
                Log.d("RateApp", "Gebruiker klikt op 'Later' → Reviewvraag wordt pas over 7 dagen opnieuw getoond.")
                saveLastReviewTime(context)
                dialog.dismiss()
            }
            .setNeutralButton("Nooit meer vragen") { _, _ ->
                Log.d("RateApp", "Gebruiker klikt op 'Nooit meer vragen' → Reviewvraag wordt nooit meer getoond.")
                neverAskForReviewAgain(context)
            }
            .show()
    }

    fun showRateAppDialog(context: Context) {
        Log.d("RateApp", "Play Store beoordelingsprompt wordt aangevraagd...")

        val reviewManager = ReviewManagerFactory.create(context)
        val request = reviewManager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result  // Deze waarde wordt opgehaald

                // Precondition: the context must be an Activity, or this cast throws.
                val flow = reviewManager.launchReviewFlow(context as Activity, reviewInfo)
                // The review flow completes whether or not the user actually left a rating.
                // Completing it is treated as a finished review, and the prompt is never shown
                // again.
                flow.addOnCompleteListener {
                    Log.d("RateApp", "Beoordelingsprompt is getoond!")
                    saveLastReviewTime(context)
                    setReviewCompleted(context) // Nooit meer vragen als de gebruiker een review gaf!
                }
            } else {
                Log.e("RateApp", "Kon de beoordelingsprompt niet laden.")
            }
        }
    }

    fun setReviewCompleted(context: Context) {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit {
            putBoolean("reviewCompleted", true) // Nooit meer vragen na een review
        }
        Log.d("RateApp", "Gebruiker heeft een review gegeven. Nooit meer vragen!")
    }

    fun saveLastReviewTime(context: Context) {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit {
            putLong("lastReviewTime", System.currentTimeMillis())
        }
    }

    fun neverAskForReviewAgain(context: Context) {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit {
            putBoolean("neverAskReview", true) // Nooit meer vragen
        }
        Log.d("RateApp", "Gebruiker wil geen review meer zien.")
    }

    // vraag voor push berichten
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions grant it at
        // install, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("FCM", "Asking push permissions")
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    private fun getFCMToken() {
        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val lastRefresh = sharedPreferences.getLong("lastFCMUpdate", 0L)
        val currentTime = System.currentTimeMillis()
        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an Int. Token work is
        // skipped unless it is the first launch or a day has passed.
        if (!isFirstLaunch && currentTime - lastRefresh < 24 * 60 * 60 * 1000) {
            return
        }

        // On API 33 and up this asks for notification permission before the token is fetched.
        requestNotificationPermission()

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("FCM", "Token ophalen mislukt", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            val playerName = getPlayerName(this) // Haal de spelernaam op vanuit SharedPreferences

            if (playerName.isNotEmpty()) {
                sendTokenToServer(this, playerName, token) // Geef de context door als eerste argument
            } else {
                Log.e("FCM", "Spelernaam is niet beschikbaar, token wordt niet verzonden.")
            }

            Log.d("FCM", "FCM-token ontvangen")
        }

        // Bewaar de te laatst ontvangen tijd van FCM token
        sharedPreferences.edit().apply {
            // Update de tijd van de laatste refresh
            putLong("lastFCMUpdate", currentTime)
            // Na de eerste keer, markeer dat dit niet meer de eerste opstart is
            putBoolean("isFirstLaunch", false)
            apply()
        }
    }

    private fun sendTokenToServer(context: Context, username: String, firebaseToken: String) {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val apiKey = sharedPreferences.getString("apiKey", "") ?: ""

        // Each query value is URL-encoded, so characters such as & or spaces in a name, token or
        // key cannot break the query string.
        val encodedUsername = URLEncoder.encode(username, "UTF-8")
        val encodedToken = URLEncoder.encode(firebaseToken, "UTF-8")
        val encodedApiKey = URLEncoder.encode(apiKey, "UTF-8")
        val url = "https://app.example/registerToken.php?player=$encodedUsername&token=$encodedToken&api=$encodedApiKey&android=true"
        Log.d("FCM", "Token wordt verzonden naar: https://app.example/registerToken.php")

        val requestQueue = Volley.newRequestQueue(context)
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response -> Log.d("FCM", "Server response: $response") },
            { error -> Log.e("FCM", "Fout bij verzenden van token: ${error.message}") }
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Missing extras fall back to default Dutch texts, so the popup always has a title and a
     * message.
     */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val title = intent?.getStringExtra("title") ?: "Nieuw bericht"
            val message = intent?.getStringExtra("message") ?: "Je hebt een nieuw bericht ontvangen."

            Log.d("FCM", "BroadcastReceiver ontvangen: Titel=$title, Bericht=$message")

            // Toon een popup met de titel en tekst
            showPushPopup(title, message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Stel de kleur in
        val hexColor = "#323232"
        val color = Color.parseColor(hexColor)

        // Voor Android 15+ (API level 35+) statusbar kleur instellen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and up the window draws edge to edge. Instead of setting a status bar
            // colour, the decor view is painted and padded by the status bar inset, so content
            // starts below it.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(color) // Stel de achtergrondkleur in
                view.setPadding(0, statusBarInsets.top, 0, 0) // Laat de inhoud onder de statusbalk beginnen
                // The insets are returned unconsumed so child views still receive them.
                insets
            }
        } else {
            // Below API 35 the status bar is coloured directly, with the same colour as the
            // WebView background.
            window.statusBarColor = color
        }

        // Firebase crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        //Firebase Analytics initialiseren
        firebaseAnalytics = Firebase.analytics

        // Vraag om een review
        askForReview(this)

        // Registreer ontvanger voor pushberichten
        registerReceiver(pushReceiver, IntentFilter("SHOW_PUSH_POPUP"), RECEIVER_NOT_EXPORTED)

        // Componenten koppelen
        drawerLayout = findViewById(R.id.drawerLayout)
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        webView = findViewById(R.id.webView)
        navigationViewLeft = findViewById(R.id.navigationViewLeft)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                handlePurchase(billingResult, purchases)
            }
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })


        // Initialiseer de CustomWebChromeClient
        customWebChromeClient = CustomWebChromeClient(this)

        // Stel deze in op je webView
        webView.webChromeClient = customWebChromeClient

        // Haal de SwipeRefreshLayout op
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        // Stel de refresh listener in
        swipeRefreshLayout.setOnRefreshListener {
            // De pagina herladen
            webView.reload()
        }

        // Enable JavaScript in the WebView
        webView.settings.javaScriptEnabled = true

        // Set a custom WebViewClient to handle URL loading in the WebView itself
        webView.webViewClient = object : WebViewClient() {
            // Runs after every page load and reports hidden inputs on the page to the "Android"
            // bridge: login state, balances, unread messages, player name and API key, credits,
            // event status and a purchase check. A missing loginState, newMessages or CurrentEvent
            // input is sent as 0; balances and the player name are sent only when their inputs exist.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Get the hidden input value and send it to Android
                val javascript = """
                (function() {
                    var input = document.getElementById('loginState');
                    if (input) {
                        Android.checkLoginState(input.value);
                    }
                    else {
                        Android.checkLoginState(0);
                    }
                    
                    var cashInput = document.getElementById('playerCash');
                    var bankInput = document.getElementById('playerBank');
                     
                    if (cashInput && bankInput) {
                        Android.updatePlayerBalances(cashInput.value, bankInput.value);
                    }
                    
                    var messagesInput = document.getElementsByName('newMessages')[0];
                    var messageCount = messagesInput ? messagesInput.value : "0";

                    Android.updateNewMessages(messageCount);
                    
                    var playerName = (document.getElementById('playerName') || {}).value;
                    var apiKey = (document.getElementById('apiKey') || {}).value;
                    
                    if (playerName) {
                        Android.updatePlayerName(playerName, apiKey);
                    }
                    
                    var creditsInput = document.getElementById('belcredits');
                    
                    if (creditsInput) {
                        Android.updateBelCredits(creditsInput.value);
                    }
                    
                    // Check for the CurrentEvent input
                    var eventInput = document.getElementsByName('CurrentEvent')[0];
                    var eventStatus = eventInput ? eventInput.value : "0";
                    
                    Android.checkEventStatus(eventStatus);
                    
                    var checkPurchasesInput = document.getElementById('checkPurchases');
                    
                    if (checkPurchasesInput) {
                        Android.checkWebPurchases(checkPurchases.value);
                    }
                })();
            """.trimIndent()

                webView.evaluateJavascript(javascript, null)
                // Stops the pull-to-refresh spinner after every finished page, including loads
                // that were not started by a swipe.
                swipeRefreshLayout.isRefreshing = false // Klaar!
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url != null) {
                        // Controleer op aankooplinks
                        if (url.startsWith("buycredits://")) {
                            val productId = Uri.parse(url).host
                            if (productId != null) {
                                Log.d("InAppPurchase", "Start aankoop voor product: $productId")
                                startPurchase(productId) // Start de Google Play Billing Flow
                            }
                            return true // Voorkom standaard laden van URL
                        }
                    }

                // Controleer of de URL NIET naar de eigen site gaat of van Google reCAPTCHA komt
                if (!isAllowedInWebView(Uri.parse(url!!))) {

                    // Open zowel https als tel: links in externe apps
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w("WebView", "Geen app voor $url")
                    }
                    return true // voorkom dat de link wordt geladen in de WebView
                }
                // Als de link wel naar de eigen site gaat of van reCAPTCHA komt, laat de WebView het laden
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        // Add JavaScript interface for communication with WebView
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        // Load a website
        webView.loadUrl("https://app.example/")

        // Schakel hardware acceleration in voor de WebView
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // This matches the #323232 used for the status bar, so both show the same dark colour.
        webView.setBackgroundColor(Color.parseColor("#323232")) // Voeg de donkere achtergrondkleur toe

// Optimaliseer de WebView-instellingen om inzoomproblemen te voorkomen
        webView.settings.apply {
            useWideViewPort = true // Zorgt ervoor dat de pagina wordt geschaald naar tabletbreedte
            loadWithOverviewMode = true // Herschaal de pagina bij laden naar volledig scherm
            builtInZoomControls = true // Pinch-to-zoom inschakelen
            displayZoomControls = false // Verberg de standaard zoomknoppen
            domStorageEnabled = true // JavaScript opslag inschakelen voor betere prestaties
        }

        // Hamburger icons and DrawerLayouts
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val hamburgerIconLeft = findViewById<ImageView>(R.id.hamburgerIconLeft)
        val hamburgerIconRight = findViewById<ImageView>(R.id.hamburgerIconRight)

        val navigationViewLeft = findViewById<NavigationView>(R.id.navigationViewLeft)
        val navigationViewRight = findViewById<NavigationView>(R.id.navigationViewRight)

        // Toggle drawers
        hamburgerIconLeft.setOnClickListener {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START)
            } else {
                drawerLayout.openDrawer(Gravity.START)
            }
        }

        hamburgerIconRight.setOnClickListener {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END)
            } else {
                drawerLayout.openDrawer(Gravity.END)
            }
        }

        // Click events for message, event, and credits icons
        val messageIcon = findViewById<ImageView>(R.id.messageIcon)
        messageIcon.setOnClickListener {
            val webView = findViewById<WebView>(R.id.webView)
            webView.loadUrl("https://app.example/message.php")
        }

        val eventIcon = findViewById<ImageView>(R.id.eventIcon)
        eventIcon.setOnClickListener {
            webView.loadUrl("https://app.example/events.php")
        }

        val creditsIcon = findViewById<ImageView>(R.id.creditsIcon)
        creditsIcon.setOnClickListener {
            webView.loadUrl("https://app.example/credits.php")
        }

        // Handle back button click from the custom toolbar
        val backIcon = findViewById<ImageView>(R.id.backIcon)
        backIcon.setOnClickListener {
            // If WebView has navigation history, go back
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                Toast.makeText(this, "Geen vorige pagina!", Toast.LENGTH_SHORT).show()
            }
        }

        loadMenuFromJson("https://app.example/kotlin.json", navigationViewLeft, "menuLeftCache")
        loadMenuFromJson("https://app.example/kotlin2.json", navigationViewRight, "menuRightCache")

        // Fetch URLs from backend
        fetchUrlsFromJson()

        // Controleer de bestaande aankopen van verbruikbare producten bij het starten van de app
        checkPurchases()

        // Get the TextView for the toolbar title
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)

        // Taps do nothing until navUrls is set by fetchUrlsFromJson, but returning true still
        // marks the item as selected.
        bottomNavigationView.setOnItemSelectedListener { menuItem ->
            navUrls?.let {
                // Set URL based on selected item
                when (menuItem.itemId) {
                    R.id.nav_home -> {
                        webView.loadUrl(it.home)
                        toolbarTitle.text = "Home"  // Update title to "Home"
                    }
                    R.id.nav_news -> {
                        webView.loadUrl(it.news)
                        toolbarTitle.text = "Bank"  // Update title to "Bank"
                    }
                    R.id.nav_shop -> {
                        webView.loadUrl(it.shop)
                        toolbarTitle.text = "Forum"  // Update title to "Forum"
                    }
                    R.id.nav_about -> {
                        webView.loadUrl(it.about)
                        toolbarTitle.text = "Straatrace"  // Update title to "Straatrace"
                    }
                    R.id.nav_contact -> {
                        webView.loadUrl(it.contact)
                        toolbarTitle.text = "Misdaad"  // Update title to "Misdaad"
                    }
                }
            }
            true
        }
    }

    private fun isAllowedInWebView(uri: Uri): Boolean {
        if (uri.scheme.equals("buycredits", ignoreCase = true)) return true
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device language.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        fun matches(domain: String) = host == domain || host.endsWith(".$domain")
        return matches("app.example") ||
            matches("cloudflare.com") ||
            (matches("google.com") && (uri.path ?: "").startsWith("/recaptcha")) ||
            matches("gstatic.com")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Controleer of het resultaat van de bestandskiezer van CustomWebChromeClient is
        if (requestCode == CustomWebChromeClient.FILE_CHOOSER_REQUEST_CODE) {
            customWebChromeClient.handleFileChooserResult(if (resultCode == Activity.RESULT_OK) data else null)
        }
    }

    class WebAppInterface(private val activity: MainActivity) {

        /**
         * Integer division truncates, so 1_500 becomes "1K" and 2_999_999 becomes "2M". An Int
         * tops out near 2.1 billion, so the B branch shows at most "2B".
         */
        private fun formatBelCredits(value: Int): String {
            return when {
                value >= 1_000_000_000 -> "${value / 1_000_000_000}B" // UK/US Billion
                value >= 1_000_000 -> "${value / 1_000_000}M"         // Million
                value >= 1_000 -> "${value / 1_000}K"                 // Thousand
                else -> "$value"                                      // Geen suffix
            }
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so every view
         * change is posted with runOnUiThread.
         */
        @JavascriptInterface
        fun checkLoginState(state: String) {
            activity.runOnUiThread {
                val bottomNavigationView = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
                val playerBalanceText = activity.findViewById<TextView>(R.id.playerBalanceText)

                // Only "1" hides the toolbar, the bottom bar and the balance. It also resets the
                // FCM throttle flags, so the next player name that arrives fetches and sends a
                // token again.
                if (state != "1") {
                    // Show the menus if loginState is not 1
                    bottomNavigationView.visibility = View.VISIBLE
                    toolbar.visibility = View.VISIBLE
                    playerBalanceText.visibility = View.VISIBLE  // Show the PlayerBalance text balance
                } else {
                    // Hide the menus if loginState is 1
                    bottomNavigationView.visibility = View.GONE
                    toolbar.visibility = View.GONE
                    playerBalanceText.visibility = View.GONE  // Hide you're PlayerBalance text balance

                    // Reset SharedPreferences bij uitloggen
                    val sharedPreferences = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()

                    // Hernieuw opstartstatus en refresh tijd
                    editor.putBoolean("isFirstLaunch", true)
                    editor.putLong("lastFCMUpdate", 0L)
                    editor.apply()

                    Log.d("AppLifecycle", "Player logged out, reset token refresh time")
                }
            }
        }

        @JavascriptInterface
        fun updatePlayerBalances(cash: String, bank: String) {
            activity.runOnUiThread {
                val playerBalanceText = activity.findViewById<TextView>(R.id.playerBalanceText)

                try {
                    // Format cash
                    val cashValue = cash.toLongOrNull() ?: 0L
                    // Locale.GERMANY groups with dots, so 1234567 becomes "1.234.567". Input that
                    // is not a number counts as 0.
                    val formattedCash = NumberFormat.getNumberInstance(Locale.GERMANY).format(cashValue)

                    // Format bank
                    val bankValue = bank.toLongOrNull() ?: 0L
                    val formattedBank = NumberFormat.getNumberInstance(Locale.GERMANY).format(bankValue)

                    // Update UI
                    playerBalanceText.text = "$$formattedCash \uD83D\uDCB0 | \uD83C\uDFE6 $formattedBank"
                } catch (e: Exception) {
                    e.printStackTrace()
                    playerBalanceText.text = "Saldo: €0 | Bank: €0"
                }
            }
        }

        @JavascriptInterface
        fun updateNewMessages(newMessages: String) {
            activity.runOnUiThread {
                val messageBadge = activity.findViewById<TextView>(R.id.messageBadge)
                try {
                    // Text that is not a number becomes 0, which hides the badge.
                    val messageCount = newMessages.toIntOrNull() ?: 0
                    if (messageCount > 0) {
                        messageBadge.text = messageCount.toString()
                        messageBadge.visibility = View.VISIBLE
                    } else {
                        messageBadge.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    messageBadge.visibility = View.GONE
                }
            }
        }

        @JavascriptInterface
        fun updatePlayerName(name: String, apiKey: String) {
            activity.runOnUiThread {
                activity.playerName = name

                // Opslaan in SharedPreferences
                val sharedPreferences = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString("playerName", name)
                editor.putString("apiKey", apiKey) // Sla ook de API-sleutel op
                editor.apply()

                // Als de naam niet leeg is, stuur token naar server
                if (name.isNotEmpty()) {
                    activity.getFCMToken()
                }

                Log.d("WebAppInterface", "Spelernaam bijgewerkt: $name")
            }
        }

        @JavascriptInterface
        fun updateBelCredits(credits: String) {
            activity.runOnUiThread {
                val creditsBadge = activity.findViewById<TextView>(R.id.creditsBadge)
                try {
                    // toInt throws on text that is not a number or does not fit an Int. The catch
                    // then leaves the badge as it was.
                    val creditCount = credits.toInt()
                    if (creditCount > 0) {
                        creditsBadge.text = formatBelCredits(creditCount)
                        creditsBadge.visibility = View.VISIBLE
                    } else {
                        creditsBadge.visibility = View.GONE
                    }
                } catch (e: NumberFormatException) {
                    Log.e("WebAppInterface", "Fout bij converteren van belcredits: ${e.message}")
                }
            }
        }

        // Interface functie die JavaScript kan aanroepen
        @JavascriptInterface
        fun checkWebPurchases(credits: String) {
            // Controleer openstaande aankopen
            activity.checkPurchases()
        }

        @SuppressLint("ResourceType")
        @JavascriptInterface
        fun checkEventStatus(status: String) {
            activity.runOnUiThread {
                val eventIcon = activity.findViewById<ImageView>(R.id.eventIcon)
                val eventLabel = activity.findViewById<TextView>(R.id.eventLabel)

                // Only "1" shows the icon and label and starts the pulse. Any other value stops
                // the animation and hides both.
                if (status == "1") {
                    eventIcon.visibility = View.VISIBLE
                    eventLabel.visibility = View.VISIBLE // Maak het label zichtbaar
                    val dashAnimation = AnimationUtils.loadAnimation(activity, R.anim.pulse_animation)
                    eventIcon.startAnimation(dashAnimation)
                } else {
                    eventIcon.clearAnimation()
                    eventIcon.visibility = View.GONE
                    eventLabel.visibility = View.GONE // Verberg het label wanneer er geen event is
                }
            }
        }
    }

    private fun showPushPopup(title: String, message: String) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss() // Sluit de popup even
                    // cancelAll removes every notification this app has posted, not only the one
                    // this popup came from.
                    clearAllNotifications(this) // Verwijder meldingen uit de Android-notificatiebar
                }
                .show()
        }
    }

    /**
     * Resets the FCM throttle flags, so the next launch fetches and sends the token again
     * regardless of the 24-hour window.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Verwijder de ontvanger als de activiteit wordt gesloten
        unregisterReceiver(pushReceiver)

        // Reset de SharedPreferences wanneer de app wordt afgesloten
        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            // Reset naar de oorspronkelijke staat
            putBoolean("isFirstLaunch", true) // Zet terug naar true
            putLong("lastFCMUpdate", 0L) // Zet terug naar 0
            apply()
        }

        Log.d("AppLifecycle", "App is gekilled!") // Log in Logcat
    }

    fun saveMenuToCache(key: String, json: String) {
        val sharedPreferences = getSharedPreferences("MenuCache", MODE_PRIVATE)
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun getCachedMenu(key: String): String? {
        val sharedPreferences = getSharedPreferences("MenuCache", MODE_PRIVATE)
        return sharedPreferences.getString(key, null)
    }

    /**
     * The cached menu is shown first, then replaced when the network copy arrives. A failed
     * request keeps the cached menu; with no cache the drawer stays empty.
     */
    fun loadMenuFromJson(url: String, navigationView: NavigationView, cacheKey: String) {
        val requestQueue = Volley.newRequestQueue(this)

        // Laad de gecachete menu's eerst als deze beschikbaar zijn
        val cachedMenu = getCachedMenu(cacheKey)
        cachedMenu?.let {
            populateMenuFromJson(it, navigationView)  // gebruik bewerkte cache menu
        }

        // Laad menu's van URL
        val jsonRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                val jsonString = response.toString()
                saveMenuToCache(cacheKey, jsonString)  // Cache het nieuwe menu
                populateMenuFromJson(jsonString, navigationView)  // vul het navigatiemenu in
            },
            { error ->
                error.printStackTrace()
                Toast.makeText(this, "Geen internet - Gecachete versie gebruikt", Toast.LENGTH_SHORT).show()
            }
        )

        requestQueue.add(jsonRequest)
    }

    fun populateMenuFromJson(jsonString: String, navigationView: NavigationView) {
        val menu = navigationView.menu
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        // Clearing first keeps the network fill from duplicating items already added from the
        // cache.
        menu.clear()

        val jsonObject = JSONObject(jsonString)
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val url = jsonObject.optString(key, "")

            // Each JSON key becomes the item title. Its value travels as the "url" extra, and a
            // missing value becomes "".
            val menuItem = menu.add(key)
            menuItem.intent = Intent().putExtra("url", url)
        }

        // Koppel de klik-event aan de menu-items
        navigationView.setNavigationItemSelectedListener { menuItem ->
            val webView = findViewById<WebView>(R.id.webView)

            // Haal de URL op uit de intent van de menu-item
            val url = menuItem.intent?.getStringExtra("url")
            // An item with an empty URL loads nothing and leaves the title unchanged, but still
            // closes the drawer.
            if (!url.isNullOrEmpty()) {
                // Laad de URL in de WebView
                webView.loadUrl(url)

                // Update de TextView met de titel van het geselecteerde menu-item
                toolbarTitle.text = menuItem.title.toString()
            }

            // Sluit de DrawerLayout wanneer een item wordt geselecteerd
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(navigationView)
            true
        }
    }

    // get navigation buttons
    private fun fetchUrlsFromJson() {
        val requestQueue = Volley.newRequestQueue(this)
        val url = "https://app.example/bottom.json"

        val jsonRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                // Assuming the JSON response contains the URL for each section
                val home = response.getString("home")
                val news = response.getString("news")
                val shop = response.getString("shop")
                val about = response.getString("about")
                val contact = response.getString("contact")

                // Opslaan in NavUrls
                navUrls = NavUrls(home, news, shop, about, contact)

                // Opslaan in SharedPreferences
                val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString("home", navUrls?.home)
                editor.putString("news", navUrls?.news)
                editor.putString("shop", navUrls?.shop)
                editor.putString("about", navUrls?.about)
                editor.putString("contact", navUrls?.contact)
                editor.apply()

                // When the bottom bar URLs arrive, the home URL replaces the page loaded by the
                // first loadUrl.
                webView.loadUrl(navUrls?.home ?: "https://app.example/")
            },
            { error ->
                error.printStackTrace()
                // Gebruik opgeslagen URL's als internetverbinding mislukt
                val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                // Used when the request fails. URLs saved by an earlier successful fetch take
                // priority over these built-in defaults.
                val home = sharedPreferences.getString("home", "https://app.example")!!
                val news = sharedPreferences.getString("news", "https://app.example/bank.php")!!
                val shop = sharedPreferences.getString("shop", "https://app.example/forum.php?sub=1")!!
                val about = sharedPreferences.getString("about", "https://app.example/straatrace.php")!!
                val contact = sharedPreferences.getString("contact", "https://app.example/misdaad_mobi.php")!!

                navUrls = NavUrls(home, news, shop, about, contact)
                webView.loadUrl(navUrls?.home ?: "https://app.example")
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Consumes every owned in-app purchase, so any product can be bought again. Nothing is
     * verified or credited in this pass.
     */
    private fun checkPurchases() {
        Log.d("Billing", "Checking for purchases")
        // Gebruik queryPurchasesAsync zoals aangeraden
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchases ->  // Gebruik 'purchases' in plaats van 'purchasesList'
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Iterate over de purchases
                for (purchase in purchases) {  // Loop door de retourlijst van purchases
                    Log.e("Billing", "Consuming on start")
                    consumePurchase(purchase)  // Verbruik de aankoop zodat deze opnieuw gekocht kan worden
                }
            }
        }
    }

    private fun startPurchase(productId: String) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(productId))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    if (skuDetails.sku == productId) {
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build()
                        billingClient.launchBillingFlow(this, billingFlowParams)
                    }
                }
            } else {
                Toast.makeText(this, "Aankoop niet beschikbaar", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only PURCHASED items are handled. Purchases in another state, such as pending, are left for
     * a later checkPurchases pass.
     */
    private fun handlePurchase(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Consuming runs asynchronously, and verification reads the Purchase object it
                    // was given, so starting the consume first does not remove the data that is
                    // sent.
                    consumePurchase(purchase) // Verbruik direct de aankoop

                    // Verifieer de aankoop bij de backend
                    verifyPurchaseWithServer(purchase)

                    // Toast bericht na succesvolle aankoop
                    Toast.makeText(this, "Aankoop voltooid! Credits toegevoegd.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build()

        billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Product is verbruikt, nu is het teruggekocht mogelijk
                Log.d("InAppPurchase", "Product succesvol verbruikt: $outToken")
            } else {
                Log.e("InAppPurchase", "Fout bij consumeren: ${billingResult.responseCode}")
            }
        }
    }

    /**
     * NET_CAPABILITY_INTERNET only means the network should reach the internet, not that a
     * connection was confirmed.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The purchase is reported twice: once as a page load in the WebView with the data in the
     * query string, and once as a form POST to the backend. Without a stored name the login is
     * sent as "Onbekend".
     */
    private fun verifyPurchaseWithServer(purchase: Purchase) {
        val serverUrl = "https://app.example/verifyPaymentAndroidBackend.php?login=${URLEncoder.encode(playerName ?: "Onbekend", "UTF-8")}"

        // Maak gebruik van Volley voor het maken van de verzoek
        val requestQueue = Volley.newRequestQueue(this)

        // Zet purchase data om naar base64
        val purchaseData = purchase.originalJson
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the parameter.
        val purchaseDataBase64 = Base64.encodeToString(purchaseData.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Bouw de URL voor de WebView
        val encodedSignature = URLEncoder.encode(purchase.signature, "UTF-8")
        val webViewUrl = "https://app.example/verifyPaymentAndroid.php?purchase_data=$purchaseDataBase64&signature=$encodedSignature"
        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl(webViewUrl)  // Laad de URL in de WebView

        // Voorwaarde om te controleren of netwerk beschikbaar is
        if (!isInternetAvailable()) {
            Log.e("InAppPurchase", "Geen internetverbinding. Probeer opnieuw over $retryInterval ms...")
            scheduleRetry(purchase) // Herplan de verificatie
            return
        }

        val activity = this

        val postRequest = object : StringRequest(
            Method.POST, serverUrl,
            Response.Listener { response ->
                Log.d("InAppPurchase", "Server antwoord: $response")
                // retryCount is shared by all purchases in this activity, so a success resets the
                // budget for all of them.
                retryCount = 0 // Reset retry counter bij succes
            },
            Response.ErrorListener { error ->
                Log.e("InAppPurchase", "Fout bij servervalidatie: ${error.message}")
                error.networkResponse?.let {
                    val responseData = String(it.data, Charsets.UTF_8)
                    Log.e("InAppPurchase", "Server Response: $responseData")
                }
                // Controleer maximale retry-poging
                if (retryCount < maxRetries) {
                    scheduleRetry(purchase)
                } else {
                    Toast.makeText(activity, "Maximale retries bereikt. Aankoop mislukt!", Toast.LENGTH_LONG).show()
                }
            }
        ) {
            // Voeg parameters toe voor het POST-verzoek
            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "purchase_data" to purchaseDataBase64,
                    "signature" to purchase.signature
                )
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/x-www-form-urlencoded"
                return headers
            }
        }

        // Voeg het verzoek toe aan de wachtrij
        requestQueue.add(postRequest)
    }

    /**
     * Every retry reruns verifyPurchaseWithServer in full, including the WebView load, on the main
     * looper after retryInterval.
     */
    private fun scheduleRetry(purchase: Purchase) {
        if (retryCount >= maxRetries) {
            Log.e("InAppPurchase", "Maximale retries bereikt. Geen nieuwe pogingen.")
            return // Stop verdere pogingen na maximaal aantal retries
        }

        // Increase the retry counter
        retryCount++
        Log.d("InAppPurchase", "Retry poging $retryCount van $maxRetries... opnieuw over $retryInterval ms")

        // Capture de activity-context voor toegang buiten de lambda
        val activity = this

        Handler(Looper.getMainLooper()).postDelayed({
            // Gebruik de vastgelegde activity-context in plaats van `this@MainActivity`
            activity.verifyPurchaseWithServer(purchase)
        }, retryInterval)
    }

    // Handle back button press to go back in the WebView history
    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
