/*
 * Drives the cheque flow across three screens. A cheque_scan link in WebViewActivity starts
 * ImageCaptureActivity with the session cookies. The capture screen turns and crops the picture
 * and passes its path to ImageDisplayActivity. That screen's upload button starts
 * ImageUploadService, and the tests check the resulting dialogs and navigation.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellator.snapcentral.services.ImageUploadService;
import com.bellator.snapcentral.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChequeTest extends AppTest {
    /**
     * Joined with SESSION into one cookie string, this gives the portal an application id of 42,
     * and the successful upload is then expected at cheques/42.jpg.
     */
    private static final String APPLICATION = PortalServer.APPLICATION_COOKIE + "=42";

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed from an empty bitmap, so only the width and height carry meaning.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void chequeLinkOpensTheCameraAndSnapShowsTheCroppedCheque() throws Exception {
        setCookies(SESSION);
        WebViewActivity activity = launch(null);
        // true means the WebViewClient took the link instead of loading the page, and started the
        // capture screen in its place.
        assertTrue(follow(activity, "https://portal.example/cheque_scan.aspx"));
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertTrue(capture.getStringExtra("cookies").contains(SESSION));

        Camera.CameraInfo info = new Camera.CameraInfo();
        // A back camera mounted at 90 degrees. Together with the orientation reading of 90 sent
        // below, the test expects a picture rotation of 180.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ImageCaptureActivity camera = Robolectric.buildActivity(ImageCaptureActivity.class, capture).setup().get();
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.fv_container)).getChildCount());

        // Snap focuses, then takes the picture with the device's rotation; the empty picture
        // Robolectric hands back can't be decoded, which the screen reports.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The listener is reached by reflection and fed a 90 degree reading in place of the
        // sensor.
        ReflectionHelpers.<OrientationEventListener>getField(camera, "orientationEventListener").onOrientationChanged(90);
        camera.findViewById(R.id.bv_snap).performClick();
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);
        assertEquals(180, shadowOf(device.getParameters()).getRotation());
        // The error toast does not appear synchronously, so await pumps the looper until it shows.
        await(() -> camera.getString(R.string.camera_error).equals(ShadowToast.getTextOfLatestToast()));

        // A portrait picture whose EXIF says to turn it a quarter.
        File photo = File.createTempFile("photo", ".jpeg");
        // An 800 by 1000 portrait picture whose EXIF asks for a quarter turn; turned, it is 1000
        // wide and 800 high. The asserted 1000 by 300 result therefore shows the height was
        // cropped after the turn.
        Files.write(photo.toPath(), jpeg(800, 1000));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Calling the screen's picture callback with these bytes replays a capture without a real
        // camera.
        camera.mPicture.onPictureTaken(Files.readAllBytes(photo.toPath()), Camera.open());
        // The display screen is started asynchronously, so the test waits for it before reading
        // its Intent.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent display = shadowOf(camera).getNextStartedActivity();
        assertTrue(display.getStringExtra("cookies").contains(SESSION));
        Bitmap cheque = BitmapFactory.decodeFile(display.getStringExtra(ImageDisplayActivity.IMG_PATH));
        assertEquals(1000, cheque.getWidth());
        assertEquals(300, cheque.getHeight());

        ImageDisplayActivity shown = Robolectric.buildActivity(ImageDisplayActivity.class, display).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.imgv_cropped)).getDrawable());
    }

    private ImageDisplayActivity upload(byte[] image, String cookies) throws Exception {
        File file = File.createTempFile("cropped", ".jpeg");
        Files.write(file.toPath(), image);
        // cookies and customUA are the values the upload request's Cookie and User-Agent headers
        // come from.
        Intent intent = new Intent().putExtra(ImageDisplayActivity.IMG_PATH, file.getPath()).putExtra("cookies", cookies).putExtra("customUA", "test");
        ImageDisplayActivity activity = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
        activity.findViewById(R.id.bv_upload).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        // The service runs on the test thread, so all its sticky Responses are posted before
        // upload returns and the dialogs can be checked at once.
        Robolectric.buildIntentService(ImageUploadService.class, service).handleIntent();
        return activity;
    }

    /**
     * Clicks a button of the newest alert dialog, then idles the main looper so that whatever the
     * click starts has happened before the caller checks.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void uploadShowsProgressThenCompletionAndOkOpensTheThankYouPage() throws Exception {
        // The web screen is built first so the Intent sent back after OK can be delivered to it
        // through newIntent.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class).setup();
        byte[] image = jpeg(1000, 300);
        ImageDisplayActivity activity = upload(image, SESSION + "; " + APPLICATION);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals("Upload completed", shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getTitle());
        assertArrayEquals(image, Files.readAllBytes(new File(portalFolder, "cheques/42.jpg").toPath()));

        Intent back = shadowOf(activity).getNextStartedActivity();
        // CLEAR_TOP with SINGLE_TOP brings the existing web screen forward and hands it this
        // Intent instead of creating a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        web.newIntent(back);
        assertEquals("https://portal.example/thank_you_cheque.aspx", lastUrl(web.get()));
    }

    @Test
    public void uploadErrorsShowTheirDialogsAndCancelRedirects() throws Exception {
        // With no cookies, the answer leads to the Session expired dialog. Its negative button
        // starts a screen without the fail-redirection extra.
        ImageDisplayActivity activity = upload(jpeg(100, 30), "");
        assertEquals("Session expired", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getTitle());
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(ImageDisplayActivity.CHEQUE_UPLOAD_FAIL_REDIRECTION));

        // A session without an application cookie gives No application, and bytes that are not a
        // JPEG give Server error. These two dialogs are only read, not answered.
        upload(jpeg(100, 30), SESSION);
        assertEquals("No application", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        upload("not a picture".getBytes(), SESSION + "; " + APPLICATION);
        assertEquals("Server error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The test expects nothing to accept on port 1. The IOException message, containing
        // "refused", becomes the dialog text, and Cancel redirects with the fail flag set.
        System.setProperty("portal.url", "http://127.0.0.1:1/");
        activity = upload(jpeg(100, 30), SESSION + "; " + APPLICATION);
        AlertDialog failed = answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Upload failed", shadowOf(failed).getTitle());
        assertTrue(shadowOf(failed).getMessage().toString().contains("refused"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(ImageDisplayActivity.CHEQUE_UPLOAD_FAIL_REDIRECTION, false));
    }

    @Test
    public void uploadOfflineShowsTheNoConnectivityToast() {
        // While offline, the upload button must show the no-connectivity toast and start no
        // service.
        setOnline(false);
        Intent intent = new Intent().putExtra(ImageDisplayActivity.IMG_PATH, "cropped.jpeg");
        ImageDisplayActivity activity = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
        activity.findViewById(R.id.bv_upload).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connectivity_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
