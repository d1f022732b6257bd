/*
 * Hosts the portal's mobile site in a WebView and connects it to native screens. onCreate sets up
 * the WebView, its two clients and the listeners, then loads either the login page or an incoming
 * app link on the portal host. CustomWebViewClient takes over the navigations it is offered and
 * routes them. Mail and phone links, language switches, custom-scheme actions (barcode scan,
 * support call), cheque pages and blocked URLs go to native code, and the rest are loaded with the
 * shared header map. Offline, every load path parks its URL in noInternetLoadUrl, which the
 * connectivity subscription replays on reconnect. Scan results return through onActivityResult as
 * a JavaScript call into the page, and PDF download completions arrive over EventBus while the
 * activity is resumed.
 */
package com.bellator.snapcentral;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkid.idbarcode.IdBarcodeRecognizer;
import com.microblink.util.RecognizerCompatibility;
import com.microblink.util.RecognizerCompatibilityStatus;
import com.bellator.snapcentral.services.AttachmentDownloadService;
import com.bellator.snapcentral.utils.HttpServerCalls;
import com.bellator.snapcentral.utils.PreferenceUtils;
import com.bellator.snapcentral.utils.Utils;

import de.greenrobot.event.EventBus;

import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends AbsActivity {


    /**
     * Request codes for the two scan launches; setUSDLInfo maps the primary code to "primary" and
     * any other code to "coapplicant", so the page knows which applicant the scan fills.
     */
    private static final int PRIMARY_USDL_RECOGNIZER_REQUEST_CODE = 3200;
    private static final int CO_APPLICANT_USDL_RECOGNIZER_REQUEST_CODE = 3201;


    private WebView wv_main = null;
    private ProgressBar pv_page_progress;
    private TextView bv_back;
    private View fv_splash;
    private ImageView imgv_splash;
    private View lv_nav_tab;
    private AlertDialog alertDialog;
    /**
     * The connectivity broadcast subscription created in listenForConnectivityChanges; it is
     * disposed in onDestroy so broadcasts stop reaching this activity.
     */
    private LambdaObserver mBroadcastSubscription;
    private Snackbar snackBar;
    private ProgressDialog progressDialog;

    private JSHandler jsHandler;
    private RelativeLayout topContainer;
    /**
     * Sent with every loadUrl issued by loadWebView, ajaxLoadWebView and shouldOverrideUrlLoading.
     * Accept-Language is set in init and replaced whenever a language URL changes the locale.
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Set when a dead-end URL is intercepted, read in onPageFinished to reveal the back button,
     * and cleared by the back button or the back key.
     */
    private boolean showBackNavigation = false;
    /**
     * Starts true, is set from Utils.isConnected in onCreate, and is refreshed on each
     * connectivity broadcast; it gates page loads and downloads.
     */
    private boolean isConnected = true;
    /**
     * Holds only the most recent URL requested while offline; a later offline request overwrites
     * it, and it is cleared after replay.
     */
    private String noInternetLoadUrl;
    /**
     * True until the first time page progress reaches 100; it also limits splash image swaps on
     * rotation to that period.
     */
    private boolean isSplashShowing = true;

    private IdBarcodeRecognizer barcodeRecognizer;
    private RecognizerBundle usdlRecognizerBundle;
    /**
     * Flipped locally by the menu's demo entry, then overwritten in onPageFinished from the
     * demo_mode cookie once the demo page loads.
     */
    private boolean turnOnDemoMode = false;

    /**
     * Built once in init and handed to the capture, call and server-call code, so those requests
     * carry the same user agent as the WebView.
     */
    private String modifiedUserAgent;

    private static final int REQUEST_VOIP = 3208;

    /**
     * Reset to false on each non-login navigation just before updateQuickSendAvailable, so that
     * method sends one request per such navigation.
     */
    public boolean isQuickSendChecked = false;

    /*
     * System UI visibility flags applied while a full screen custom view is shown.
     * */
    private static final int FULL_SCREEN_SETTING =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

    //for Crashlytics console log
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allPermission();


        // finish only marks the activity to close, so the toast is still shown and the setup below
        // still runs.
        RecognizerCompatibilityStatus status = RecognizerCompatibility.getRecognizerCompatibilityStatus(this);
        if (status != RecognizerCompatibilityStatus.RECOGNIZER_SUPPORTED) {
            finish();
            String errorMessage = "BlinkID is not supported! Reason: " + status.name();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }


        // Order matters: init finds bv_back and the WebView that setListeners uses, and
        // isConnected must be set before loadWebView decides whether to load or park the URL.
        init();
        setListeners();
        listenForConnectivityChanges();
        isConnected = Utils.isConnected(WebViewActivity.this);

        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();

        String loadUrl = "https://portal.example/Login.aspx?app=true&appstore=true";

        // An app link is used only when its host equals the portal host; any other link falls back
        // to the login URL above.
        if (appLinkData != null) {
            Uri baseUrl = Uri.parse("https://portal.example/");
            if (appLinkData.getHost().equals(baseUrl.getHost())) {
                loadUrl = appLinkData.toString();
            }
        }


        loadWebView(loadUrl);

        // Passing null makes the splash image follow the current display rotation, because no
        // Configuration is available yet.
        setSplashImageAccordingToOrientation(null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {

        wv_main = findViewById(R.id.wv_main);
        pv_page_progress = findViewById(R.id.pv_page_progress);
        fv_splash = findViewById(R.id.fv_splash);
        imgv_splash = findViewById(R.id.imgv_splash);
        lv_nav_tab = findViewById(R.id.lv_nav_tab);
        topContainer = findViewById(R.id.lv_parent_web_view);

        WebSettings webSettings = wv_main.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);
        String ua = webSettings.getUserAgentString();

        // The modified string is kept in a field so other screens and server calls can reuse it.
        modifiedUserAgent = Utils.modifyUAString(this, ua);
        webSettings.setUserAgentString(modifiedUserAgent);
        webSettings.setDomStorageEnabled(true);

        wv_main.setWebViewClient(new CustomWebViewClient());
        wv_main.setWebChromeClient(new CustomWebChromeClient());
        // Every download the page starts goes to downloadAttachment by URL alone; the user agent,
        // disposition, MIME type and length are not used.
        wv_main.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> downloadAttachment(url));
        jsHandler = new JSHandler();
        // Exposes setUSDLInfo to page scripts under this name; onActivityResult also calls the
        // same handler directly after a scan.
        wv_main.addJavascriptInterface(jsHandler, "ANDROID_NATIVE_DL_HANDLER");

        // Initial Accept-Language is the current locale's language code, for example "en".
        headers.put("Accept-Language", getLocale().getLanguage());
        bv_back = findViewById(R.id.bv_back);

        // Runs after the user agent is built, because the request bundle reads modifiedUserAgent.
        updatePDF417DemoLicenseKey();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only while the splash is still visible; isSplashShowing is cleared after the first full
        // load.
        if (isSplashShowing)
            setSplashImageAccordingToOrientation(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Extras come back from the cheque image screen. Success does a full load of the thank-you
        // page, and failure does an in-page change to search. Each extra is checked separately.
        if (intent.getBooleanExtra(ImageDisplayActivity.POST_CHEQUE_UPLOAD_REDIRECTION, false)) {
            wv_main.loadUrl("https://portal.example/thank_you_cheque.aspx", headers);
        }
        if (intent.getBooleanExtra(ImageDisplayActivity.CHEQUE_UPLOAD_FAIL_REDIRECTION, false)) {
            ajaxLoadWebView("https://portal.example/search.aspx");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is limited to onResume through onPause, so download events posted while
        // paused are not delivered to this activity.
        EventBus.getDefault().register(this);
        // The call button is disabled on tap and enabled again here, once the user is back from
        // the call screen.
        findViewById(R.id.imgv_nav_call).setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // A menu or script dialog left open is dismissed so it does not stay attached to a paused
        // window.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBroadcastSubscription.dispose();
    }


    @Override
    protected void onRefreshLocale(Locale locale) {
        // Re-reads the localized string and nav icons after a locale change. On Lollipop and later
        // the drawables are resolved against the current theme.
        bv_back.setText(R.string.back);

        ((ImageView) findViewById(R.id.imgv_nav_menu)).setImageDrawable(Utils.hasAtLeastLollipop() ? getResources().getDrawable(R.drawable.nav_menu, getTheme())
                : getResources().getDrawable(R.drawable.nav_menu));

        ((ImageView) findViewById(R.id.imgv_nav_calc)).setImageDrawable(Utils.hasAtLeastLollipop() ? getResources().getDrawable(R.drawable.nav_calc, getTheme())
                : getResources().getDrawable(R.drawable.nav_calc));

        ((ImageView) findViewById(R.id.imgv_nav_application)).setImageDrawable(Utils.hasAtLeastLollipop() ? getResources().getDrawable(R.drawable.nav_application, getTheme())
                : getResources().getDrawable(R.drawable.nav_application));

        ((ImageView) findViewById(R.id.imgv_nav_search)).setImageDrawable(Utils.hasAtLeastLollipop() ? getResources().getDrawable(R.drawable.nav_search, getTheme())
                : getResources().getDrawable(R.drawable.nav_search));

        ((ImageView) findViewById(R.id.imgv_nav_call)).setImageDrawable(Utils.hasAtLeastLollipop() ? getResources().getDrawable(R.drawable.nav_call, getTheme())
                : getResources().getDrawable(R.drawable.nav_call));
    }

    private void setListeners() {
        // Steps back only if the WebView has history, but always hides the button and clears the
        // flag.
        bv_back.setOnClickListener(view -> {
            if (wv_main.canGoBack())
                wv_main.goBack();
            bv_back.setVisibility(View.GONE);
            showBackNavigation = false;
        });

        findViewById(R.id.imgv_nav_menu).setOnClickListener(view -> {

            // The flag is a string compared case-insensitively. With quick send the menu has six
            // entries and without it five, so every index after the homepage shifts by one. For
            // example, change password is index 4 in the first menu and 3 in the second.
            if (Utils.IS_QUICK_SEND_AVAILABLE.equalsIgnoreCase("true")) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(WebViewActivity.this, android.R.layout.simple_list_item_1);
                adapter.add(getString(R.string.homepage));
                adapter.add(getString(R.string.quick_send));
                adapter.add(getString(R.string.training));

                if (turnOnDemoMode)
                    adapter.add(getString(R.string.demo_off));
                else
                    adapter.add(getString(R.string.demo_on));
                adapter.add(getString(R.string.change_pass));
                adapter.add(getString(R.string.sign_out));

                alertDialog = new AlertDialog.Builder(WebViewActivity.this).setTitle("Menu").setAdapter(adapter, (dialogInterface, i) -> {
                    switch (i) {
                        case 0:
                            ajaxLoadWebView("https://portal.example/default.aspx");
                            break;
                        case 1:
                            ajaxLoadWebView("https://portal.example/quicksend_link.aspx");
                            break;
                        case 2:
                            loadWebView("https://portal.example/training.aspx");
                            break;
                        case 3:
                            // Leaving demo mode does a full logout load, and entering it does an
                            // in-page change to the demo page. The flag flips at once and is
                            // corrected from the cookie in onPageFinished.
                            if (turnOnDemoMode) {
                                loadWebView("https://portal.example/Login.aspx?logout=1");
                                turnOnDemoMode = false;
                            } else {
                                ajaxLoadWebView("https://portal.example/demo_mode.aspx");
                                turnOnDemoMode = true;
                            }
                            break;
                        case 4:
                            ajaxLoadWebView("https://portal.example/change_password.aspx");
                            break;
                        case 5:
                            loadWebView("https://portal.example/Login.aspx?logout=1");
                            break;
                        default:
                            break;
                    }
                }).create();

            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(WebViewActivity.this, android.R.layout.simple_list_item_1);
                adapter.add(getString(R.string.homepage));
                adapter.add(getString(R.string.training));
                if (turnOnDemoMode)
                    adapter.add(getString(R.string.demo_off));
                else
                    adapter.add(getString(R.string.demo_on));
                adapter.add(getString(R.string.change_pass));
                adapter.add(getString(R.string.sign_out));
                alertDialog = new AlertDialog.Builder(WebViewActivity.this).setTitle("Menu").setAdapter(adapter, (dialogInterface, i) -> {
                    switch (i) {
                        case 0:
                            ajaxLoadWebView("https://portal.example/default.aspx");
                            break;
                        case 1:
                            loadWebView("https://portal.example/training.aspx");
                            break;
                        case 2:
                            if (turnOnDemoMode) {
                                loadWebView("https://portal.example/Login.aspx?logout=1");
                                turnOnDemoMode = false;
                            } else {
                                ajaxLoadWebView("https://portal.example/demo_mode.aspx");
                                turnOnDemoMode = true;
                            }
                            break;
                        case 3:
                            ajaxLoadWebView("https://portal.example/change_password.aspx");
                            break;
                        case 4:
                            loadWebView("https://portal.example/Login.aspx?logout=1");
                            break;
                        default:
                            break;
                    }
                }).create();
            }

            // The dialog is kept in alertDialog so onPause can dismiss it.
            alertDialog.show();

        });

        // The bottom nav buttons change pages in place through ajaxLoadWebView instead of
        // reloading.
        findViewById(R.id.imgv_nav_calc).setOnClickListener(view -> ajaxLoadWebView("https://portal.example/calculator_cost.aspx"));

        findViewById(R.id.imgv_nav_application).setOnClickListener(view -> ajaxLoadWebView("https://portal.example/new_application.aspx"));

        findViewById(R.id.imgv_nav_search).setOnClickListener(view -> ajaxLoadWebView("https://portal.example/search.aspx"));

        findViewById(R.id.imgv_nav_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to ignore repeat taps until onResume enables it again.
                findViewById(R.id.imgv_nav_call).setEnabled(false);
                initVoipCallActivity(wv_main.getUrl());
            }
        });
    }

    /**
     * Records the URL in the Utils request history, which error reports include, then does a full
     * load with the shared headers, or parks the URL while offline.
     */
    private void loadWebView(String url) {
        Utils.addLastTenRequests(url);
        if (isConnected)
            wv_main.loadUrl(url, headers);
        else
            noInternetLoadUrl = url;
    }

    /**
     * Navigates through a javascript: URL calling the current page's $.mobile.changePage, so it
     * needs a loaded page that provides it. The URL is placed inside single quotes in the script.
     * A URL parked while offline is later replayed by loadWebView as a full load, not in place.
     */
    private void ajaxLoadWebView(String url) {
        Utils.addLastTenRequests(url);
        if (isConnected) {
            String jsCall = "javascript:$.mobile.changePage('" + url + "')";
            wv_main.loadUrl(jsCall, headers);
        } else
            noInternetLoadUrl = url;
    }

    private void listenForConnectivityChanges() {

        // Each connectivity broadcast runs this lambda on the thread RxBroadcast delivers it on.
        mBroadcastSubscription = (LambdaObserver) RxBroadcast.fromBroadcast(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        ).subscribe(intent -> {
            // The assignment inside the condition refreshes isConnected before it is tested.
            if (isConnected = Utils.isConnected(getApplicationContext())) {
                if (snackBar != null)
                    snackBar.dismiss();

                // Replay goes through loadWebView, which checks isConnected again. The parked URL
                // is then cleared whether or not it existed.
                if (noInternetLoadUrl != null)
                    loadWebView(noInternetLoadUrl);
                noInternetLoadUrl = null;
            } else
                showNoConnectivitySnack();
        });


    }

    /**
     * Uses the new configuration's orientation when given; an undefined orientation leaves the
     * image unchanged. Without a configuration, display rotation 90 or 270 selects the landscape
     * image and 0 or 180 the portrait one.
     */
    private void setSplashImageAccordingToOrientation(Configuration newConfig) {
        if (newConfig != null) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    imgv_splash.setImageResource(R.drawable.splash_land);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    imgv_splash.setImageResource(R.drawable.splash_port);
                    break;
            }
        } else {
            int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                imgv_splash.setImageResource(R.drawable.splash_land);
            } else {
                imgv_splash.setImageResource(R.drawable.splash_port);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's history is written into the same bundle before the activity's own state,
        // and onRestoreInstanceState reads it back.
        wv_main.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        wv_main.restoreState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PRIMARY_USDL_RECOGNIZER_REQUEST_CODE || requestCode == CO_APPLICANT_USDL_RECOGNIZER_REQUEST_CODE) {

            // A fresh recognizer and bundle are created per result, and loadFromIntent fills the
            // recognizer from the returned intent. Only a Valid result reaches the page, together
            // with the request code that names the applicant.
            barcodeRecognizer = new IdBarcodeRecognizer();
            usdlRecognizerBundle = new RecognizerBundle(barcodeRecognizer);

            if (resultCode == RESULT_OK) {
                // load the result into all recognizers
                if (data != null) {
                    usdlRecognizerBundle.loadFromIntent(data);

                    IdBarcodeRecognizer.Result result = barcodeRecognizer.getResult();

                    if (result.getResultState() == Recognizer.Result.State.Valid) {
                        jsHandler.setUSDLInfo(result, requestCode);
                    }
                } else {
                    Utils.logW("No result found");
                }
            }
        } else if (requestCode == REQUEST_VOIP) {
            ajaxLoadWebView("https://portal.example/search.aspx");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only steps the WebView when a dead end URL enabled it, and is otherwise held while
        // the WebView has history; on the first page it leaves. Other keys keep their default.
        if (keyCode == KeyEvent.KEYCODE_BACK && showBackNavigation && wv_main.canGoBack()) {
            bv_back.setVisibility(View.GONE);
            showBackNavigation = false;
            wv_main.goBack();
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_BACK && wv_main.canGoBack() || super.onKeyDown(keyCode, event);
    }

    // android javascript interface for USDL read result
    private class JSHandler {
        /**
         * Turns the scan result into a JavaScript call through Utils.createJsCall, using the
         * request code to pick the fieldset. Loading the returned javascript: URL runs it in the
         * current page. A null call is skipped.
         */
        @JavascriptInterface
        public void setUSDLInfo(IdBarcodeRecognizer.Result usdlScanResult, int requestCode) {
            String scanType = requestCode == PRIMARY_USDL_RECOGNIZER_REQUEST_CODE ? "primary"
                    : "coapplicant";
            String usdlScanFillCall = Utils.createJsCall(usdlScanResult, scanType);
            if (usdlScanFillCall != null) {
                Utils.logD("javascript call -> " + usdlScanFillCall);
                wv_main.loadUrl(usdlScanFillCall);
            }
        }
    }

    /**
     * The request code passed here comes back in onActivityResult and decides which applicant's
     * fields get the scan.
     */
    private void initUSDLRecognizer(int requestCode) {
        Intent intent = new Intent(WebViewActivity.this, USDLScanActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Passes the WebView's cookies for the page URL and the modified user agent to the capture
     * screen.
     */
    private void initImageCaptureActivity(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        Intent intent = new Intent(WebViewActivity.this, ImageCaptureActivity.class);
        intent.putExtra("cookies", cookies);
        intent.putExtra("customUA", modifiedUserAgent);
        startActivity(intent);
    }

    /**
     * Offline, it returns without showing anything. Otherwise the progress dialog stays up until
     * onEventMainThread receives the service's DownloadEvent.
     */
    private void downloadAttachment(String url) {

        if (!isConnected)
            return;

        progressDialog = ProgressDialog.show(this, "", getString(R.string.download_progress_message));


        String cookies = CookieManager.getInstance().getCookie(url);
        Intent intent = new Intent(WebViewActivity.this, AttachmentDownloadService.class);
        // URLs containing the portal base are sent as private PDFs together with the session
        // cookies; any other URL is treated as public.
        if (url.contains("https://portal.example/"))
            intent.putExtra("AttachmentType", "private-pdf");
        else
            intent.putExtra("AttachmentType", "public-pdf");
        intent.putExtra("FileURL", url);
        intent.putExtra("cookies", cookies);
        startService(intent);
    }

    /**
     * Loads the support page with the current URL as a parameter, then opens the call screen. Its
     * result, REQUEST_VOIP, sends the WebView to the search page.
     */
    private void initVoipCallActivity(String url) {

        // Uri.encode escapes the current URL, so it travels as a single query value on the support
        // page.
        loadWebView("https://portal.example/call_support.aspx?url=" + Uri.encode(url));

        String cookies = CookieManager.getInstance().getCookie(url);
        Intent intent = new Intent(WebViewActivity.this, VoiceCallActivity.class);
        intent.putExtra("cookies", cookies);
        intent.putExtra("customUA", modifiedUserAgent);
        startActivityForResult(intent, REQUEST_VOIP);
    }


    /**
     * Intercepts navigations and decides which become native actions, which are blocked, and which
     * are loaded with the shared headers.
     */
    private class CustomWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
            Utils.logD("url -> " + request.getUrl().toString());
            String url = request.getUrl().toString();

            if (url.startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            } else if (url.startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }


            // The locale and header are updated before the load below, so that request already
            // carries the new language.
            if (Utils.hasLang(url)) {
                changeLocale(Utils.getLangLocale(url));
                headers.put("Accept-Language", getLocale().getLanguage());

            } else if (Utils.hasSnapScheme(url)) {
                switch (Utils.snapWhat(url)) {
                    case "co": {
                        // A scan type other than primary or coapplicant launches nothing, but the
                        // URL is still consumed.
                        String scanType = Utils.getUSDLScanFieldsetType(url);
                        if (scanType.equals("primary"))
                            initUSDLRecognizer(PRIMARY_USDL_RECOGNIZER_REQUEST_CODE);
                        else if (scanType.equals("coapplicant"))
                            initUSDLRecognizer(CO_APPLICANT_USDL_RECOGNIZER_REQUEST_CODE);

                        return true;
                    }
                    case "ca": {
                        initVoipCallActivity(url);
                        return true;
                    }
                }
            } else if (Utils.isChequeScanPage(url)) {
                initImageCaptureActivity(url);
                return true;
            } else if (Utils.isDeadEndUrl(url)) {
                // The dead-end URL is not loaded; the flag makes onPageFinished show the back
                // button.
                showBackNavigation = true;
                Utils.logD("Dead End url");
                return true;
            } else if (Utils.isDeniedUrl(url)) {
                Utils.logD("Denied url");
                return true;
            }

            // Login pages hide the bottom nav. Any other page shows it and repeats the quick send
            // check with that page's cookies.
            if (Utils.isLoginPage(url)) {
                hideNavigationBar();
            } else {
                showNavigationBar();
                isQuickSendChecked = false;
                String cookie = CookieManager.getInstance().getCookie(url);
                updateQuickSendAvailable(cookie);
            }

            // Offline, the URL is parked for replay and not added to the request history until
            // then.
            if (!isConnected) {
                noInternetLoadUrl = url;
                return true;
            } else {
                Utils.addLastTenRequests(url);
                wv_main.loadUrl(url, headers);
                return true;
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resets the bar for each new page; onProgressChanged advances it and onPageFinished
            // hides it.
            pv_page_progress.setVisibility(View.VISIBLE);
            pv_page_progress.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pv_page_progress.setVisibility(View.GONE);
            // The button appears only after a page finishes while a dead end is pending.
            if (showBackNavigation) {
                bv_back.setText(R.string.back);
                bv_back.setVisibility(View.VISIBLE);
            }
            // Demo mode is on only when the demo_mode cookie is "1". A missing cookie gives "" and
            // so turns it off.
            if (url.contains("demo_mode.aspx"))
                turnOnDemoMode = getValueFromCookies(url, "demo_mode").equals("1");
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            crashlytics.log("on received ssl error. Request URL: " + error.toString());
        }


        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {

            // track errors in Crashlytics
            crashlytics.log("Page Not Available Error in App");
            // Description, URL, headers, network type and the last ten requests are joined into
            // one exception message so a single Crashlytics report holds them all.
            CharSequence errorMessage = error.getDescription();
            String requestUrl = request.getUrl().toString();
            String requestHeaders = request.getRequestHeaders().toString();
            String networkType = "";

            // If the network type lookup throws, the report keeps an empty network type instead of
            // failing.
            try{
                networkType = Utils.getNetworkType(getApplicationContext());
            }catch (Exception e){}

            crashlytics.recordException(new Exception
                    ("Error Message: " + errorMessage + " ||| " +
                    "Request: " + requestUrl + " ||| " +
                    "Request  Headers: " + requestHeaders + " ||| " +
                    "Network Type: " + networkType + " ||| " +
                    "Last Ten Requests: " + Utils.LAST_TEN_REQUESTS.toString()));

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            crashlytics.log("HTTP Error");
            // Same report shape as onReceivedError, but it uses the response's toString in place
            // of an error description.
            String errorMessage = errorResponse.toString();
            String requestUrl = request.getUrl().toString();
            String requestHeaders = request.getRequestHeaders().toString();
            String networkType = "";
            try{
                networkType = Utils.getNetworkType(getApplicationContext());
            }catch (Exception e){}
            crashlytics.recordException(new Exception
                    ("Response: " + errorMessage + " ||| " +
                            "Request: " + requestUrl + " ||| " +
                            "Request  Headers: " + requestHeaders + " ||| " +
                            "Network Type: " + networkType + " ||| " +
                            "Last Ten Requests: " + Utils.LAST_TEN_REQUESTS.toString()));
        }

        @SuppressWarnings("deprecation")
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Legacy overload: any URL containing "/favicon.ico" in any case is answered from the
            // bundled asset as image/png. Returning null lets the request go to the network, which
            // also happens when the asset cannot be opened.
            if (url.toLowerCase().contains("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, new BufferedInputStream(view.getContext().getAssets().open("efavicon.ico")));
                } catch (Exception e) {
                    crashlytics.log(e.getMessage());
                    crashlytics.recordException(new Exception
                            ("Error Message: " + e.getMessage() + " ||| " +
                                    "Request: " + ""));
                }
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Newer overload: main-frame requests are never replaced; only sub-resources whose
            // path ends in "/favicon.ico" get the bundled icon.
            if (!request.isForMainFrame()) {
                if (request.getUrl().getPath().endsWith("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, new BufferedInputStream(view.getContext().getAssets().open("efavicon.ico")));
                    } catch (Exception e) {
                        crashlytics.log(e.getMessage());
                        crashlytics.recordException(new Exception
                                ("Error Message: " + e.getMessage() + " ||| " +
                                        "Request: " + ""));
                    }
                }
            }
            return null;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Utils.logD("onProgressChanged -> " + newProgress);
            pv_page_progress.setProgress(newProgress);
            if (newProgress == 100) {
                if (isSplashShowing) {
                    fv_splash.setVisibility(View.GONE);
                    isSplashShowing = false;
                }

            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The WebView waits on result until OK confirms or Cancel cancels it. Returning true
            // tells it this dialog replaces its own.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext()).setTitle("SNAPCentral")
                    .setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The result is confirmed right away, so the script resumes while the non-cancelable
            // alert is still on screen.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext()).setTitle("SNAPCentral")
                    .setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false);
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            result.confirm();

            return true;
        }

        /**
         * Non-null only while a full-screen custom view is attached to the decor view.
         */
        View customView;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        private CustomViewCallback mCustomViewCallback;

        CustomWebChromeClient() {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is up hides the current one and ignores the new
            // view and its callback.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // Saved so onHideCustomView can restore the system UI flags and requested orientation.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);

            // Full-screen content is forced into landscape following the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // When the system bars reappear, the listener re-applies full-screen layout and flags.
            customView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    updateControls();
                }
            });
        }

        /**
         * Makes the custom view fill the decor view with no margins and hides the bars again.
         */
        void updateControls() {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) customView.getLayoutParams();
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            customView.setLayoutParams(params);
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        }

    }

    /**
     * Hide the bottom navigation tab.
     */
    private void hideNavigationBar() {
        lv_nav_tab.setVisibility(View.GONE);
    }

    /**
     * Show the bottom navigation tab if it is not visible. Show with circular reveal animation.
     */
    private void showNavigationBar() {
        // Already visible, so no reveal animation is replayed.
        if (lv_nav_tab.getVisibility() == View.VISIBLE) {
            Utils.logD("View already visible.");
            return;
        }

        if (Utils.hasAtLeastLollipop()) {
            // get the center for the clipping circle
            int centerX = lv_nav_tab.getWidth() / 8;
            int centerY = 0;
            // The view must be visible before the reveal starts. The circle starts at one eighth
            // of the width on the top edge and grows from radius 0 to the full width; for a width
            // of 800 the centre is (100, 0) and the end radius is 800, over one second.
            lv_nav_tab.setVisibility(View.VISIBLE);
            // create the animator for this view (the start radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(lv_nav_tab, centerX, centerY, 0, lv_nav_tab.getWidth());

            // start the animation
            anim.setDuration(1000);
            anim.start();
        } else {
            lv_nav_tab.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows an AlertDialog with the given title and message.
     */
    private void popErrorAlert(String title, String msg) {
        // Kept in alertDialog so onPause dismisses it with the other dialogs.
        alertDialog = new AlertDialog.Builder(WebViewActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(R.string.ok, null)
                .create();
        alertDialog.show();
    }

    private void showNoConnectivitySnack() {
        // Kept in a field so the connectivity listener can dismiss it once the network returns.
        snackBar = Snackbar.make(topContainer, getString(R.string.no_connectivity), Snackbar.LENGTH_LONG);
        snackBar.show();
    }

    /**
     * Fetches the key on an IO thread and stores it from the main thread; empty responses are
     * dropped before saving.
     */
    private void updatePDF417DemoLicenseKey() {

        Bundle bundle = new Bundle();
        bundle.putString("customUA", modifiedUserAgent);

        HttpServerCalls.getPDF417DemoLicenceKey(bundle).filter(result -> !TextUtils.isEmpty(result)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(licenceKey -> PreferenceUtils.savePDF417DemoKey(getApplicationContext(), licenceKey));
    }

    /**
     * Runs at most once per reset of isQuickSendChecked. The request is sent with the user agent
     * and page cookies, and this method does nothing with the value it emits.
     */
    private void updateQuickSendAvailable(String cookies) {
        if (!isQuickSendChecked) {
            Bundle bundle = new Bundle();
            bundle.putString("customUA", modifiedUserAgent);
            bundle.putString("cookies", cookies);
            HttpServerCalls.getQuickSendAvailable(bundle).filter(result -> !TextUtils.isEmpty(result)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            isQuickSendChecked = true;
        }

    }

    /**
     * Returns the key only when it is non-empty, differs from the stored key, and has exactly
     * eight dash-separated groups of eight characters each. Eight such groups give the key back;
     * seven groups, or any group of another length, give null.
     */
    private String checkLicenceKeyValidation(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        } else {
            Utils.logD("PDF417 demo licence key received from server");
            if (key.equals(PreferenceUtils.getPDF417DemoKey(getApplicationContext())))
                return null;
            String[] parts = key.split("-");
            if (parts.length != 8)
                return null;
            else {
                for (String part : parts) {
                    if (part.length() != 8)
                        return null;
                }
            }
            return key;
        }
    }

    /**
     * EventBus's onEventMainThread naming delivers this on the main thread. The sticky copy is
     * removed so it is not delivered again, the progress dialog is closed, and a completed
     * download opens as a PDF in a viewer that stays out of the history.
     */
    public void onEventMainThread(final AttachmentDownloadService.DownloadEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (event.isCompleted()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(event.getPath())), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

    }

    /**
     * Reads the cookies CookieManager holds for the URL. Entries are split on ";", and any
     * entry containing the key matches, the last one winning. For "a=2; demo_mode=1" the result is
     * "1"; with no match it is "".
     */
    private String getValueFromCookies(String url, String key) {
        String value = "";
        String cookies = CookieManager.getInstance().getCookie(url);
        String[] entries = null;
        if (cookies != null)
            entries = cookies.split(";");
        if (entries != null) {
            for (String s : entries) {
                // A plain contains test, so any entry whose text includes the key matches. The
                // limit of -1 keeps an empty value, so "demo_mode=" gives "" instead of a
                // one-element array.
                if (s.contains(key))
                    value = s.split("=", -1)[1];
            }
        }
        return value;
    }

}
