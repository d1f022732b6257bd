/*
 * Shows the cropped image named by the IMG_PATH extra and, on upload, starts ImageUploadService
 * with that path. It then follows the upload through ImageUploadService.Response events, which it
 * receives as sticky EventBus events only while resumed. Events still in progress drive a
 * horizontal progress dialog. Completed events close that dialog and show either an error alert
 * with retry, or a completion alert, whose buttons lead to WebViewActivity. The current alert type
 * is saved in displayAlertType across recreation and shown again through showAlert.
 */
package com.bellator.snapcentral;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellator.snapcentral.services.ImageUploadService;
import com.bellator.snapcentral.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class ImageDisplayActivity extends AbsActivity {
    /**
     * Key for extraMsg, which holds the latest progress value as text in the saved state.
     */
    private static final String EXTRA_MSG = "extra_msg";
    private static final String DISPLAY_ALERT_TAG = "display_alert_tag";
    /**
     * Codes stored in displayAlertType for the three kinds of dialog; 0 means no dialog, and
     * showAlert ignores it.
     */
    private static final int DISPLAY_ERROR_MESSAGE = 101;
    private static final int DISPLAY_COMPLETE_MESSAGE = 102;
    private static final int DISPLAY_UPLOAD_PROGRESS = 103;
    public static final String IMG_PATH = "img_path";
    public static final String CHEQUE_UPLOAD_FAIL_REDIRECTION = "cheque_upload_fail_redirection";
    private String imgPath;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    private int displayAlertType;
    private String extraMsg;
    public static final String POST_CHEQUE_UPLOAD_REDIRECTION = "post_cheque_upload_redirection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_displayer);
        init(savedInstanceState);
        setListeners();
    }

    private void init(Bundle savedInstanceState) {
        imgPath = getIntent().getStringExtra(IMG_PATH);
        // Without a path there is no image to show, so the screen closes at once.
        if (imgPath == null) {
            Utils.logW("No input image");
            finish();
        } else {
            final Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            ((ImageView) findViewById(R.id.imgv_cropped)).setImageBitmap(bmp);
            // onSaveInstanceState always writes this key, so after any recreation it is present,
            // holding 0 when no dialog was up. Only the type comes back; an error dialog is
            // rebuilt with an empty title and message.
            if (savedInstanceState != null && savedInstanceState.containsKey(DISPLAY_ALERT_TAG))
                showAlert(savedInstanceState.getInt(DISPLAY_ALERT_TAG), "", "");
        }
    }

    private void setListeners() {
        findViewById(R.id.bv_try_again).setOnClickListener(onClickListener);
        findViewById(R.id.bv_upload).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bv_try_again:
                    finish();
                    break;
                case R.id.bv_upload:
                    startUploadService();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Sticky registration delivers the last Response posted while this screen was paused, so
        // no update is lost between pause and resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, events are not delivered; the latest one waits as a sticky event until
        // onResume registers again.
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the type lets a recreated activity show the same dialog again through init.
        outState.putInt(DISPLAY_ALERT_TAG, displayAlertType);
        outState.putString(EXTRA_MSG, extraMsg);
        super.onSaveInstanceState(outState);
    }


    private void startUploadService() {
        if (Utils.isConnected(ImageDisplayActivity.this)) {
            Intent intent = new Intent(ImageDisplayActivity.this, ImageUploadService.class);
            // Copies every extra the screen was started with and adds the image path, so the
            // service gets the same context the capture screen had.
            intent.putExtras(getIntent());
            intent.putExtra(ImageDisplayActivity.IMG_PATH, imgPath);
            startService(intent);
        } else
            Toast.makeText(ImageDisplayActivity.this, R.string.no_connectivity_msg, Toast.LENGTH_LONG).show();
    }


    public void onEventMainThread(final ImageUploadService.Response response) {
        // Removing the sticky event keeps it from being delivered again when onResume registers
        // once more.
        EventBus.getDefault().removeStickyEvent(response);
        // Called first on every event so mProgressDialog exists before the progress branch below
        // uses it.
        showPD();
        if (response.isCompleted()) {
            dismissPD();
            // A completed upload counts as successful only at progress 100; for example,
            // completing at 40 leads to the error alert.
            if (response.getProgress() < 100) {
                String errorType = getString(R.string.error_in_upload);
                String errorMessage = response.getResponseContent();
                // A switch on a String needs getResponseContent to be non-null. Three known codes
                // map to localized titles and messages; any other content is shown as the message
                // under the generic upload error title.
                switch (response.getResponseContent()) {
                    case "bad_application":
                        errorType = getString(R.string.bad_application);
                        errorMessage = getString(R.string.bad_application_message);
                        break;
                    case "bad_session":
                        errorType = getString(R.string.session_expired);
                        errorMessage = getString(R.string.session_expired_message);
                        break;
                    case "error":
                        errorType = getString(R.string.server_error);
                        errorMessage = getString(R.string.server_error_message);
                        break;
                    default:
                        errorMessage = response.getResponseContent();
                }
                showAlert(DISPLAY_ERROR_MESSAGE, errorType, errorMessage);
            } else {
                showAlert(DISPLAY_COMPLETE_MESSAGE, "", "");
            }
        } else {
            displayAlertType = DISPLAY_UPLOAD_PROGRESS;
            extraMsg = String.valueOf(response.getProgress());
            // A progress of -1 means the amount is unknown, so the bar is set to indeterminate;
            // any other value is shown as the bar position.
            if (response.getProgress() == -1) {
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgress(-1);
            } else {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(response.getProgress());
            }
        }
    }


    /**
     * Creates one non-cancelable horizontal dialog on first use; later calls only show it again if
     * it is hidden.
     */
    private void showPD() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.uploading_cheque_image_alert_title);
            mProgressDialog.setCancelable(false);
        }

        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }


    private void dismissPD() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void showAlert(final int alertType, final String errorTitle, final String errorMessage) {

        // Recorded before the dialog is built, so a save happening while the dialog is up stores
        // this type.
        displayAlertType = alertType;
        if (alertType == DISPLAY_ERROR_MESSAGE) {
            final AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this).setTitle(errorTitle)
                    .setMessage(errorMessage).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the type keeps a later recreation from showing this dialog
                            // again.
                            ImageDisplayActivity.this.displayAlertType = 0;
                            startUploadService();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            // Matches the title against the same localized strings that
                            // onEventMainThread used to build it; these two cases open
                            // WebViewActivity without extras or flags.
                            if (getString(R.string.session_expired).equals(errorTitle) || getString(R.string.bad_application).equals(errorTitle)) {
                                intent = new Intent(ImageDisplayActivity.this, WebViewActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                intent = new Intent(ImageDisplayActivity.this, WebViewActivity.class);
                                intent.putExtra(CHEQUE_UPLOAD_FAIL_REDIRECTION, true);
                                // CLEAR_TOP with SINGLE_TOP brings an existing WebViewActivity to
                                // the front, closing whatever is above it, rather than starting a
                                // new copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
            mAlertDialog = mAlertBuilder.create();
            mAlertDialog.show();
        } else if (alertType == DISPLAY_COMPLETE_MESSAGE) {
            final AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.upload_completed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImageDisplayActivity.this.displayAlertType = 0;
                            Intent intent = new Intent(ImageDisplayActivity.this, WebViewActivity.class);
                            intent.putExtra(POST_CHEQUE_UPLOAD_REDIRECTION, true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
            mAlertDialog = mAlertBuilder.create();
            mAlertDialog.show();
        } else if (alertType == DISPLAY_UPLOAD_PROGRESS) {
            showPD();
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgress(-1);
        }
    }

    @Override
    protected void onRefreshLocale(Locale loc) {
        ((TextView) findViewById(R.id.bv_try_again)).setText(R.string.btn_cheque_try_again);
        ((TextView) findViewById(R.id.bv_upload)).setText(R.string.btn_cheque_upload);
    }
}
