/*
 * Subclasses run under Robolectric. Before each test, startPortal points portal.url at a
 * PortalServer, resets the quick-send flag and grants the camera and microphone permissions. After
 * each test, the default EventBus is dropped. The static helpers launch WebViewActivity and find
 * its WebView. They also feed its WebViewClient hand-built requests, seed cookies, switch
 * connectivity, and wait for background work by pumping the main looper.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.bellator.snapcentral.portal.PortalServer;
import com.bellator.snapcentral.utils.Utils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the portal replacement behind portal.url, the launched shell and waits for
 * the app's background work.
 */
public abstract class AppTest {
    static final String LOGIN = "https://portal.example/Login.aspx?app=true&appstore=true";
    static final String SESSION = PortalServer.SESSION_COOKIE + "=s1";
    static PortalServer portal;
    static File portalFolder;

    @Before
    public void startPortal() throws Exception {
        // The server and its folder are made only once and kept in static fields, so every later
        // test in the same JVM shares them, along with any files earlier tests wrote into
        // portalFolder.
        if (portal == null) {
            portalFolder = Files.createTempDirectory("portal").toFile();
            portal = new PortalServer(portalFolder, 0);
        }
        // This is reset before every test because a test may point portal.url elsewhere, as the
        // refused-connection upload case does.
        System.setProperty("portal.url", portal.url());
        Utils.IS_QUICK_SEND_AVAILABLE = "false";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void newEventBus() {
        // Screens of earlier tests stay registered on the default bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    static WebViewActivity launch(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.wv_main);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static boolean follow(Activity activity, String url) {
        // Calls shouldOverrideUrlLoading directly with a main-frame request and returns its
        // answer. true means the client took the link over instead of letting the WebView load it.
        return webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request(url, true));
    }

    static void setCookies(String... cookies) {
        for (String cookie : cookies)
            CookieManager.getInstance().setCookie("https://portal.example/", cookie);
    }

    static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast tells registered receivers that connectivity changed. Idling the main
        // looper delivers it before the helper returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make up the five seconds. Idling after each sleep runs whatever
        // background threads posted to the main thread, and the final assert fails the test if
        // time runs out.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the members a WebViewClient reads are filled in: a GET that carries a gesture and
        // no headers, and is never a redirect.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }
}
