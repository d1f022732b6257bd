/*
 * The upload runs on the IntentService's worker thread. onHandleIntent hands the whole extras
 * Bundle to HttpServerCalls.open as the source of its headers, streams the file as the POST body
 * and reads the answer with HttpServerCalls.read. Every state change goes out through post as a
 * sticky Response, and each post replaces the previous one, so a screen that registers late sees
 * only the latest state.
 */
package com.bellator.snapcentral.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.bellator.snapcentral.ImageDisplayActivity;
import com.bellator.snapcentral.utils.HttpServerCalls;
import com.bellator.snapcentral.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends the cheque JPEG at img_path to the portal's upload page with the Intent's cookies and
 * customUA, and reports through sticky Response events: progress -1 as it starts, percentages as it
 * sends, then completed with 100 on "success", or completed below 100 with the server's word or the
 * failure's message.
 */
public class ImageUploadService extends IntentService {

    private static final String UPLOAD_PAGE = "cheque_upload.aspx";
    private static final String SUCCESS = "success";

    public ImageUploadService() {
        super("ImageUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The -1 start marker is posted before any file or network work, so listeners see it even
        // when the upload fails at once.
        post(new Response(false, -1, ""));
        Bundle extras = intent.getExtras();
        File image = new File(extras.getString(ImageDisplayActivity.IMG_PATH));
        try {
            HttpURLConnection connection = HttpServerCalls.open(HttpServerCalls.portalUrl(UPLOAD_PAGE), extras);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // The length is fixed from the file size before the body stream opens, so the request
            // is sent with that Content-Length and not buffered in full first.
            connection.setFixedLengthStreamingMode(image.length());
            try (InputStream in = new FileInputStream(image); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // Progress is the bytes sent so far over the file size. For a 20000-byte file
                    // read in 8192-byte chunks, the posts are 40, 81 and 100.
                    post(new Response(false, (int) (sent * 100 / image.length()), ""));
                }
            }
            String answer = HttpServerCalls.read(connection);
            // Only the exact trimmed body "success" yields 100. Any other answer, including "" for
            // a non-200 status, completes at 0 and carries that body as the message.
            post(new Response(true, SUCCESS.equals(answer) ? 100 : 0, answer));
        } catch (IOException e) {
            Utils.logE("Cheque upload failed: " + e);
            post(new Response(true, 0, String.valueOf(e.getMessage())));
        }
    }

    private void post(Response response) {
        EventBus.getDefault().postSticky(response);
    }

    public static class Response {
        private final boolean completed;
        private final int progress;
        private final String responseContent;

        Response(boolean completed, int progress, String responseContent) {
            this.completed = completed;
            this.progress = progress;
            this.responseContent = responseContent;
        }

        public boolean isCompleted() {
            return completed;
        }

        public int getProgress() {
            return progress;
        }

        public String getResponseContent() {
            return responseContent;
        }
    }
}
