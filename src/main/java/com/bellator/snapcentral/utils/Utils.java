package com.bellator.snapcentral.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.microblink.entities.recognizers.blinkid.idbarcode.IdBarcodeRecognizer;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Utils {

    private static final String TAG = "SNAPCentral";

    /**
     * The portal's page and link forms the app reacts to.
     */
    // A link that changes the language: ...?lang=es
    private static final String LANG_PARAMETER = "lang";
    // An app command: snap://co?fieldset=primary (licence scan), snap://ca (voice call)
    private static final String SNAP_SCHEME = "snap:";
    private static final String FIELDSET_PARAMETER = "fieldset";
    private static final String CHEQUE_SCAN_PAGE = "cheque_scan.aspx";
    // A page the app has no screen for: it is not loaded and the back button is offered.
    private static final String DEAD_END_PAGE = "dead_end.aspx";
    private static final String DENIED_PAGE = "access_denied.aspx";
    private static final String LOGIN_PAGE = "Login.aspx";

    // The user agent marker that tells the portal the app made the request.
    private static final String UA_MARKER = " SNAPCentralApp/";

    // Smallest camera preview size that reads a licence barcode.
    private static final int MIN_DL_SCAN_PREVIEW_WIDTH = 1280;
    private static final int MIN_DL_SCAN_PREVIEW_HEIGHT = 720;

    public static final List<String> LAST_TEN_REQUESTS = new LinkedList<>();

    /**
     * "true" when the portal offers quick send to the signed-in user; set by
     * HttpServerCalls.getQuickSendAvailable.
     */
    public static volatile String IS_QUICK_SEND_AVAILABLE = "false";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logW(String msg) {
        Log.w(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo == null ? "NONE" : networkInfo.getTypeName();
    }

    public static boolean hasAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static synchronized void addLastTenRequests(String url) {
        LAST_TEN_REQUESTS.add(url);
        if (LAST_TEN_REQUESTS.size() > 10)
            LAST_TEN_REQUESTS.remove(0);
    }

    /**
     * The WebView's user agent with the app's marker and version name appended.
     */
    public static String modifyUAString(Context context, String ua) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        return ua + UA_MARKER + versionName;
    }

    /**
     * The javascript: call that hands a licence scan to the page's fillUSDLInfo, or null when the
     * result holds none of the fields.
     */
    public static String createJsCall(IdBarcodeRecognizer.Result result, String scanType) {
        String[][] fields = {
                {"firstName", result.getFirstName()},
                {"middleName", result.getMiddleName()},
                {"lastName", result.getLastName()},
                {"dateOfBirth", result.getDateOfBirth()},
                {"street", result.getStreet()},
                {"city", result.getCity()},
                {"state", result.getJurisdiction()},
                {"postalCode", result.getPostalCode()},
                {"licenceNumber", result.getDocumentNumber()}};
        JSONObject info = new JSONObject();
        try {
            for (String[] field : fields) {
                if (!field[1].isEmpty())
                    info.put(field[0], field[1]);
            }
            if (info.length() == 0)
                return null;
            info.put("scanType", scanType);
        } catch (JSONException e) {
            return null;
        }
        return "javascript:fillUSDLInfo(" + info + ")";
    }

    public static boolean hasLang(String url) {
        return queryParameter(url, LANG_PARAMETER) != null;
    }

    public static Locale getLangLocale(String url) {
        return Locale.forLanguageTag(queryParameter(url, LANG_PARAMETER));
    }

    public static boolean hasSnapScheme(String url) {
        return url.startsWith(SNAP_SCHEME);
    }

    /**
     * What a snap link asks for: its host, "co" or "ca"; "" when it has none.
     */
    public static String snapWhat(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    public static String getUSDLScanFieldsetType(String url) {
        String fieldset = queryParameter(url, FIELDSET_PARAMETER);
        return fieldset == null ? "" : fieldset;
    }

    public static boolean isChequeScanPage(String url) {
        return url.contains(CHEQUE_SCAN_PAGE);
    }

    public static boolean isDeadEndUrl(String url) {
        return url.contains(DEAD_END_PAGE);
    }

    public static boolean isDeniedUrl(String url) {
        return url.contains(DENIED_PAGE);
    }

    public static boolean isLoginPage(String url) {
        return url.toLowerCase(Locale.ROOT).contains(LOGIN_PAGE.toLowerCase(Locale.ROOT));
    }

    private static String queryParameter(String url, String name) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    /**
     * Whether the back camera's largest preview size reaches the size a licence scan needs; false
     * when the camera can't be read.
     */
    public static Observable<Boolean> checkMinCameraPreviewSize(Context context) {
        return Observable.fromCallable(() -> {
            Camera camera = CameraUtils.getCamera();
            try {
                for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                    if (size.width >= MIN_DL_SCAN_PREVIEW_WIDTH && size.height >= MIN_DL_SCAN_PREVIEW_HEIGHT)
                        return true;
                }
                return false;
            } finally {
                camera.release();
            }
        }).onErrorReturnItem(false);
    }

    public static class CameraUtils {

        public static Camera getCamera() {
            return Camera.open();
        }

        public static void setCameraDisplayOrientation(Activity activity, Camera camera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
            int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
            else
                camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }

        public static void setFlashMode(Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                camera.setParameters(parameters);
            }
        }

        /**
         * Returns whether autofocus is on.
         */
        public static boolean setFocusMode(Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                return true;
            }
            return false;
        }
    }
}
