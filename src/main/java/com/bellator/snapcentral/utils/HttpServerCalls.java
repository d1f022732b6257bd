package com.bellator.snapcentral.utils;

import android.os.Bundle;

import io.reactivex.rxjava3.core.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's own calls to the portal. The portal base comes from the portal.url setting (a system
 * property); requests carry the bundle's customUA as User-Agent and its cookies as Cookie.
 */
public class HttpServerCalls {

    private static final String PORTAL_URL_SETTING = "portal.url";
    private static final String DEFAULT_PORTAL_URL = "https://portal.example/";
    private static final String PDF417_DEMO_KEY_PAGE = "pdf417_demo_key.aspx";
    private static final String QUICK_SEND_AVAILABLE_PAGE = "quicksend_available.aspx";

    /**
     * Emits the demo licence key, or "" when the portal refuses or can't be reached.
     */
    public static Observable<String> getPDF417DemoLicenceKey(Bundle bundle) {
        return Observable.fromCallable(() -> fetch(PDF417_DEMO_KEY_PAGE, bundle));
    }

    /**
     * Emits "true" or "false" as the portal answers ("" on failure) and stores it in
     * Utils.IS_QUICK_SEND_AVAILABLE.
     */
    public static Observable<String> getQuickSendAvailable(Bundle bundle) {
        return Observable.fromCallable(() -> fetch(QUICK_SEND_AVAILABLE_PAGE, bundle))
                .doOnNext(answer -> Utils.IS_QUICK_SEND_AVAILABLE = answer);
    }

    public static String portalUrl(String page) {
        return System.getProperty(PORTAL_URL_SETTING, DEFAULT_PORTAL_URL) + page;
    }

    /**
     * GETs a portal page and returns its body, or "" on failure.
     */
    public static String fetch(String page, Bundle bundle) {
        try {
            return read(open(portalUrl(page), bundle));
        } catch (IOException e) {
            Utils.logW("Portal call failed: " + page + " " + e);
            return "";
        }
    }

    public static HttpURLConnection open(String url, Bundle bundle) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (bundle.getString("customUA") != null)
            connection.setRequestProperty("User-Agent", bundle.getString("customUA"));
        if (bundle.getString("cookies") != null)
            connection.setRequestProperty("Cookie", bundle.getString("cookies"));
        return connection;
    }

    /**
     * The trimmed body of a 200 answer; "" for any other.
     */
    public static String read(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(in, body);
                return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
