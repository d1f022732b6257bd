/*
 * The app's start in its host, Robolectric: Robolectric creates SNAPApplication from the manifest;
 * this starts the portal replacement, points portal.url at it, launches WebViewActivity as the
 * launcher does and prints what the screen holds. Run: see README.md.
 */
package com.bellator.snapcentral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bellator.snapcentral.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;

/**
 * Uses port 0 so the portal takes any free loopback port, sets up the activity from the package's
 * launch intent, polls up to 50 times at 100 ms for the portal's first request, then idles the
 * main looper so posted work runs before anything is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PortalServer portal = new PortalServer(Files.createTempDirectory("portal").toFile(), 0);
        System.setProperty("portal.url", portal.url());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, launcher).setup().get();
        for (int i = 0; i < 50 && portal.requests.isEmpty(); i++)
            Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.wv_main);
        ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Portal replacement: " + portal.url() + " " + portal.requests);
        System.out.println("Loaded page: " + shadowWebView.getLastLoadedUrl());
        System.out.println("Accept-Language: " + shadowWebView.getLastAdditionalHttpHeaders().get("Accept-Language"));
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        print(activity.getWindow().getDecorView(), "");
        portal.stop();
    }

    private static void print(View view, String indent) {
        // App views only: their ids are in the app's package, 0x7f.
        boolean own = view.getId() >>> 24 == 0x7f;
        if (own)
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ") " + (view.isShown() ? "shows" : "hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), own ? indent + "  " : indent);
        }
    }
}
