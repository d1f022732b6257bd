/*
 * Follows an attachment from the WebView to the viewer. The DownloadListener must show a progress
 * dialog and start AttachmentDownloadService as public-pdf. The test then runs that service in
 * place. After that, the screen either opens the saved PDF in a viewer or, when the portal file is
 * missing, only closes the dialog.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.bellator.snapcentral.services.AttachmentDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest extends AppTest {

    private static void download(WebViewActivity activity, String url) {
        WebView webView = webView(activity);
        // Only the URL and the PDF mime type matter here. The dialog and the service start are
        // expected at once, before any download runs.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("public-pdf", service.getStringExtra("AttachmentType"));
        // handleIntent runs onHandleIntent on the test thread, so the sticky DownloadEvent has
        // already been posted when download returns.
        Robolectric.buildIntentService(AttachmentDownloadService.class, service).handleIntent();
    }

    @Test
    public void pdfDownloadOpensTheSavedFileAndAMissingOneOpensNothing() throws Exception {
        byte[] pdf = "%PDF-1.4\n% terms\n%%EOF\n".getBytes();
        new File(portalFolder, "public").mkdirs();
        Files.write(new File(portalFolder, "public/terms.pdf").toPath(), pdf);
        WebViewActivity activity = launch(null);

        download(activity, portal.url() + "public/terms.pdf");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer's data path points at the cached copy, which must hold exactly the bytes the
        // portal served.
        assertArrayEquals(pdf, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));

        // missing.pdf was never written, so the download fails and no viewer may be started.
        download(activity, portal.url() + "public/missing.pdf");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
