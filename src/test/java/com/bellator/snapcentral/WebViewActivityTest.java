/*
 * Exercises WebViewActivity end to end against the portal.example host. It covers the launch
 * request with its language header, user agent and demo-key fetch, and which links load, leave for
 * other apps or stay put. It also covers the tab bar and the menu, whose items depend on the
 * quick-send answer and the demo_mode cookie, plus offline deferral, page dialogs, full-screen
 * video, the bundled favicon and error reports. The last tests check that a lang link relocalises
 * later screens and that rotation swaps the splash image and keeps the page. Most checks compare
 * lastUrl with the exact URL or changePage script expected.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.snapcentral.utils.PreferenceUtils;
import com.bellator.snapcentral.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends AppTest {

    /**
     * Builds the jQuery Mobile changePage script that tabs and menu items load in place of a full
     * page load, for a page on portal.example.
     */
    private static String changePage(String page) {
        return "javascript:$.mobile.changePage('https://portal.example/" + page + "')";
    }

    @Test
    public void launcherOpensLoginWithAppUserAgentAndLanguageAndAsksForTheDemoKey() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bellator.snapcentral");
        WebViewActivity activity = launch(launcher);
        WebView webView = webView(activity);

        assertEquals(LOGIN, lastUrl(activity));
        // The first load carries Accept-Language en, and the user agent ends with the app tag,
        // which the portal also sees on the demo key request.
        assertEquals("en", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SNAPCentralApp/1.0"));
        await(() -> portal.requests.contains("GET /pdf417_demo_key.aspx " + webView.getSettings().getUserAgentString()));
        // The licence server refuses: no key is kept.
        assertNull(PreferenceUtils.getPDF417DemoKey(activity));

        assertTrue(activity.findViewById(R.id.fv_splash).isShown());
        // The splash stays until the page reports progress 100.
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(activity.findViewById(R.id.fv_splash).isShown());
    }

    @Test
    public void outsideLinksOpenOnlyOnThePortalHost() {
        String search = "https://portal.example/search.aspx";
        // A VIEW link on the portal host is loaded as is; any other host falls back to the login
        // page.
        assertEquals(search, lastUrl(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(search)))));
        assertEquals(LOGIN, lastUrl(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/search.aspx")))));
    }

    @Test
    public void tabsChangePageAndCallTabOpensTheCall() {
        WebViewActivity activity = launch(null);
        View call = activity.findViewById(R.id.imgv_nav_call);
        call.performClick();
        // The call tab disables itself, loads call_support.aspx with the current URL encoded as
        // the url parameter and starts VoiceCallActivity for a result.
        assertFalse(call.isEnabled());
        assertEquals("https://portal.example/call_support.aspx?url=" + Uri.encode(LOGIN), lastUrl(activity));
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.findViewById(R.id.imgv_nav_calc).performClick();
        assertEquals(changePage("calculator_cost.aspx"), lastUrl(activity));
        activity.findViewById(R.id.imgv_nav_application).performClick();
        assertEquals(changePage("new_application.aspx"), lastUrl(activity));
        activity.findViewById(R.id.imgv_nav_search).performClick();
        assertEquals(changePage("search.aspx"), lastUrl(activity));
    }

    /**
     * Opens the menu and reads the latest alert dialog's adapter items as strings, in display
     * order.
     */
    private static String[] openMenu(WebViewActivity activity) {
        activity.findViewById(R.id.imgv_nav_menu).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String[] items = new String[menu.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(menu.getAdapter().getItem(i));
        return items;
    }

    /**
     * Opens a new menu before each click, so the index refers to the list at that moment: with
     * Quick send present, Demo sits at 3 rather than 2.
     */
    private static void clickMenu(WebViewActivity activity, int item) {
        openMenu(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void menuOffersQuickSendWhenThePortalSaysSo() throws Exception {
        setCookies(SESSION);
        WebViewActivity activity = launch(null);
        assertTrue(follow(activity, "https://portal.example/default.aspx"));
        // Quick send is only offered after the portal answers true for the session, which sets the
        // static flag polled here.
        await(() -> Utils.IS_QUICK_SEND_AVAILABLE.equals("true"));

        assertEquals(Arrays.asList("Homepage", "Quick send", "Training", "Demo on", "Change password", "Sign out"), Arrays.asList(openMenu(activity)));
        clickMenu(activity, 1);
        assertEquals(changePage("quicksend_link.aspx"), lastUrl(activity));
        // Demo on loads demo_mode.aspx and flips the label to Demo off; choosing Demo off then
        // loads the logout login URL.
        clickMenu(activity, 3);
        assertEquals(changePage("demo_mode.aspx"), lastUrl(activity));
        assertEquals("Demo off", openMenu(activity)[3]);
        clickMenu(activity, 3);
        assertEquals("https://portal.example/Login.aspx?logout=1", lastUrl(activity));

        // A demo_mode cookie without a value leaves demo mode off.
        setCookies("demo_mode=");
        webView(activity).getWebViewClient().onPageFinished(webView(activity), "https://portal.example/demo_mode.aspx");
        assertEquals("Demo on", openMenu(activity)[3]);
    }

    @Test
    public void menuWithoutQuickSendKeepsItsOrder() throws Exception {
        WebViewActivity activity = launch(null);
        assertTrue(follow(activity, "https://portal.example/default.aspx"));
        // Without a session cookie the quicksend request is still made; idling the main looper
        // lets its answer be applied before the menu is read.
        await(() -> portal.requests.stream().anyMatch(request -> request.startsWith("GET /quicksend_available.aspx")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Homepage", "Training", "Demo on", "Change password", "Sign out"), Arrays.asList(openMenu(activity)));
        clickMenu(activity, 0);
        assertEquals(changePage("default.aspx"), lastUrl(activity));
        clickMenu(activity, 1);
        // Training loads its page directly rather than through changePage.
        assertEquals("https://portal.example/training.aspx", lastUrl(activity));
        clickMenu(activity, 3);
        assertEquals(changePage("change_password.aspx"), lastUrl(activity));
        clickMenu(activity, 4);
        assertEquals("https://portal.example/Login.aspx?logout=1", lastUrl(activity));
    }

    /**
     * Sends a full back press, down then up, through dispatchKeyEvent.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksGoToOtherAppsDeadEndsAndDeniedPagesStayAndLoginHidesTabs() {
        WebViewActivity activity = launch(null);
        assertTrue(follow(activity, "mailto:help@portal.example"));
        // mailto and tel links are handed to other apps as SENDTO and DIAL intents, and follow
        // reports them as handled.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(follow(activity, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory("https://portal.example/default.aspx");
        shadowOf(webView).pushEntryToHistory("https://portal.example/search.aspx");
        // dead_end.aspx is swallowed: follow returns true and nothing new loads.
        assertTrue(follow(activity, "https://portal.example/dead_end.aspx"));
        assertEquals(LOGIN, lastUrl(activity));
        // Finishing a page while the WebView has history shows the back button; clicking it goes
        // back once and hides it again.
        webView.getWebViewClient().onPageFinished(webView, LOGIN);
        View back = activity.findViewById(R.id.bv_back);
        assertTrue(back.isShown());
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(back.isShown());

        assertTrue(follow(activity, "https://portal.example/access_denied.aspx"));
        assertEquals(LOGIN, lastUrl(activity));

        View tabs = activity.findViewById(R.id.lv_nav_tab);
        // Tabs show on portal pages and hide on the login URL, which still loads.
        follow(activity, "https://portal.example/search.aspx");
        assertTrue(tabs.isShown());
        follow(activity, "https://portal.example/Login.aspx?logout=1");
        assertFalse(tabs.isShown());
        assertEquals("https://portal.example/Login.aspx?logout=1", lastUrl(activity));

        // Other keys keep their default; back stays while the WebView has history, and leaves
        // from the first page.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // One history entry keeps back inside the WebView; with history cleared, back finishes the
        // activity.
        shadowOf(webView).pushEntryToHistory("https://portal.example/search.aspx");
        pressBack(activity);
        assertFalse(activity.isFinishing());
        webView.clearHistory();
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineDefersNavigationWithSnackbarAndReplaysOnReconnect() {
        WebViewActivity activity = launch(null);
        // Losing connectivity shows a snackbar saying No connectivity.
        setOnline(false);
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No connectivity", snack.getText().toString());

        // While offline, links and tabs report handled but load nothing.
        assertTrue(follow(activity, "https://portal.example/search.aspx"));
        activity.findViewById(R.id.imgv_nav_calc).performClick();
        assertEquals(LOGIN, lastUrl(activity));

        setOnline(true);
        // On reconnect the deferred calculator tab loads as a plain page URL, not the changePage
        // script it uses online.
        assertEquals("https://portal.example/calculator_cost.aspx", lastUrl(activity));
    }

    @Test
    public void pageDialogsFullScreenVideoAndBundledFavicon() throws Exception {
        WebViewActivity activity = launch(null);
        WebView webView = webView(activity);
        WebChromeClient chrome = webView.getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The confirm dialog shows the page's message; its positive button completes the JsResult
        // with true.
        chrome.onJsConfirm(webView, LOGIN, "Delete?", new JsResult(result -> confirmed[0] = result.getResult()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        // The alert's callback clears the flag with no button clicked, so its JsResult is
        // completed before any button is pressed.
        chrome.onJsAlert(webView, LOGIN, "Saved", new JsResult(result -> confirmed[0] = false));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(confirmed[0]);

        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The full-screen view goes onto the window's decor view in sensor landscape; hiding
        // removes it, calls the page's callback and restores user orientation.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        WebViewClient client = webView.getWebViewClient();
        // With the request built with false, the portal favicon is answered byte for byte from the
        // efavicon.ico asset; built with true, the client returns null and the WebView loads it
        // itself.
        WebResourceResponse favicon = client.shouldInterceptRequest(webView, request("https://portal.example/favicon.ico", false));
        try (InputStream asset = activity.getAssets().open("efavicon.ico")) {
            assertTrue(Arrays.equals(asset.readAllBytes(), favicon.getData().readAllBytes()));
        }
        assertNull(client.shouldInterceptRequest(webView, request("https://portal.example/favicon.ico", true)));
    }

    @Test
    public void pageHttpAndSslErrorsAreReportedWithTheLastTenRequests() {
        WebViewActivity activity = launch(null);
        WebView webView = webView(activity);
        WebViewClient client = webView.getWebViewClient();
        // A DNS failure, an HTTP 500 and an untrusted certificate each go to the client's error
        // handlers.
        client.onReceivedError(webView, request(LOGIN, true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        client.onReceivedHttpError(webView, request(LOGIN, true), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        // The null certificate is cast to pick the SslError constructor that takes a certificate;
        // the handler passed is null.
        client.onReceivedSslError(webView, null, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, LOGIN));

        String reports = "";
        // Each report line joins the log message with its throwable's message when there is one,
        // so text carried by an exception is searched too.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics"))
            reports += item.msg + (item.throwable == null ? "" : item.throwable.getMessage()) + "\n";
        assertTrue(reports, reports.contains("Error Message: net::ERR_NAME_NOT_RESOLVED ||| Request: " + LOGIN));
        // The report lists the recent requests, ending with the login URL, the latest one.
        assertTrue(reports, reports.contains("Last Ten Requests: [") && reports.contains(LOGIN + "]"));
        assertTrue(reports, reports.contains("HTTP Error"));
        assertTrue(reports, reports.contains("on received ssl error"));
    }

    @Test
    public void languageLinkChangesTheLocaleOfEveryScreen() {
        WebViewActivity activity = launch(null);
        String spanish = "https://portal.example/default.aspx?lang=es";
        // A lang=es link loads as is and switches both the Accept-Language header and the
        // activity's own labels to Spanish.
        assertTrue(follow(activity, spanish));
        assertEquals(spanish, lastUrl(activity));
        assertEquals("es", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("Atrás", ((TextView) activity.findViewById(R.id.bv_back)).getText().toString());

        Intent display = new Intent().putExtra(ImageDisplayActivity.IMG_PATH, "cropped.jpeg");
        // A screen started afterwards also comes up in Spanish, so the locale holds beyond this
        // activity.
        ImageDisplayActivity next = Robolectric.buildActivity(ImageDisplayActivity.class, display).setup().get();
        assertEquals("Subir", ((TextView) next.findViewById(R.id.bv_upload)).getText().toString());
    }

    @Test
    public void rotationTurnsTheSplashAndKeepsTheHistory() {
        // Built with no intent, so it opens on the default page.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change, the splash image is wider than it is tall.
        controller.configurationChange(landscape);
        Drawable splash = ((ImageView) controller.get().findViewById(R.id.imgv_splash)).getDrawable();
        assertTrue(splash.getIntrinsicWidth() > splash.getIntrinsicHeight());

        shadowOf(webView(controller.get())).pushEntryToHistory("https://portal.example/search.aspx");
        // Recreating the activity keeps the WebView's current page.
        controller.recreate();
        assertEquals("https://portal.example/search.aspx", webView(controller.get()).getUrl());
    }
}
