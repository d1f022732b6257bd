/*
 * Each request Intent runs on the IntentService's worker thread, one at a time: onHandleIntent
 * builds a header Bundle for HttpServerCalls.open, rejects any status but 200, streams the body
 * into a cache file and reports the result once through the nested DownloadEvent. Because
 * greenrobot EventBus keeps the last sticky event of each class, a screen that registers after the
 * download ends still receives the result, and each later download replaces it.
 */
package com.bellator.snapcentral.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bellator.snapcentral.utils.HttpServerCalls;
import com.bellator.snapcentral.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the attachment at FileURL into the app's cache under the URL's file name; a private-pdf
 * is fetched with the Intent's cookies, a public-pdf without. Posts a sticky DownloadEvent,
 * completed with the saved path, or not completed on failure.
 */
public class AttachmentDownloadService extends IntentService {

    private static final String PRIVATE_PDF = "private-pdf";

    public AttachmentDownloadService() {
        super("AttachmentDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("FileURL");
        // Only cookies go into this Bundle, so HttpServerCalls.open never sets a User-Agent here.
        // For any type other than private-pdf, a missing type included, the Bundle stays empty and
        // the request carries no Cookie.
        Bundle request = new Bundle();
        if (PRIVATE_PDF.equals(intent.getStringExtra("AttachmentType")))
            request.putString("cookies", intent.getStringExtra("cookies"));
        try {
            HttpURLConnection connection = HttpServerCalls.open(url, request);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            // The URL's last path segment becomes the name, so .../public/terms.pdf is saved as
            // terms.pdf in the cache, and a later download with the same name overwrites it.
            File file = new File(getCacheDir(), Uri.parse(url).getLastPathSegment());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                HttpServerCalls.copy(in, out);
            }
            EventBus.getDefault().postSticky(new DownloadEvent(true, file.getAbsolutePath()));
        } catch (IOException e) {
            Utils.logE("Attachment download failed: " + url + " " + e);
            EventBus.getDefault().postSticky(new DownloadEvent(false, null));
        }
    }

    public static class DownloadEvent {
        private final boolean completed;
        private final String path;

        DownloadEvent(boolean completed, String path) {
            this.completed = completed;
            this.path = path;
        }

        public boolean isCompleted() {
            return completed;
        }

        public String getPath() {
            return path;
        }
    }
}
