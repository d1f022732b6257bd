/*
 * Shows a live camera preview under a crop frame, takes a picture when the snap button is tapped,
 * crops it to a cache file and opens ImageDisplayActivity with that file's path. Each onResume
 * opens and configures the camera through initCameraInstance and attaches a CameraPreview to the
 * container; onPause removes the preview and releases the camera. A snap tap runs capture, then
 * focus, then setLatestDeviceRotationAndCapture, then the mPicture callback, which saves and crops
 * through getSavedImagePath on a new thread. The rotation field is written by the orientation
 * listener and read just before takePicture, and isImageCaptureInProgress blocks repeated taps.
 */
package com.bellator.snapcentral;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.bellator.snapcentral.utils.Utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ImageCaptureActivity extends AbsFullScreenActivityM2 {

    private static final String CROP_IMAGE_FILE_NAME = "cropped.jpeg";
    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private FrameLayout fv_container;
    private CropImageView civ_001;
    private ProgressDialog progressDialog;
    private OrientationEventListener orientationEventListener;
    View root;
    /**
     * Set when snap is tapped and cleared in mPicture; while it is true, further snap taps are
     * ignored, and onPause dismisses the progress dialog.
     */
    private boolean isImageCaptureInProgress = false;
    /**
     * Result of Utils.CameraUtils.setFocusMode during camera setup; when false, focus() skips
     * autoFocus and takes the picture at once.
     */
    private boolean canAutofocus = false;
    /**
     * Reset before each autoFocus request so that only the first successful callback leads to a
     * picture.
     */
    private boolean isCapturingAfterFocused;
    /**
     * JPEG rotation in degrees, always a multiple of 90 below 360, kept current by the orientation
     * listener and pushed into the camera parameters right before takePicture.
     */
    private int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// stays on
        final LayoutInflater inflater = getLayoutInflater();
        // Inflating against a throwaway LinearLayout with attachToRoot false lets the layout's
        // root parameters resolve without attaching it to that parent.
        root = inflater.inflate(R.layout.activity_capture_image, new LinearLayout(this), false);
        setContentView(root);
        // Both calls must come before the check below, because setListeners is what creates
        // orientationEventListener.
        init(root);
        setListeners();

        // When the sensor cannot report orientation the listener stays off and rotation keeps its
        // initial value of 0.
        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable();
        else
            orientationEventListener.disable();
    }

    private void init(View root) {
        fv_container = root.findViewById(R.id.fv_container);
    }


    private void setListeners() {
        findViewById(R.id.bv_snap).setOnClickListener(onClickListener);
        findViewById(R.id.bv_cancel).setOnClickListener(onClickListener);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

                // Rounds to the nearest quarter turn: 100 becomes (100 + 45) / 90 * 90 = 90, and
                // 359 becomes 404 / 90 * 90 = 360.
                orientation = (orientation + 45) / 90 * 90;
                // Front lenses subtract the device angle and back lenses add it. With a sensor
                // orientation of 90 and a device angle of 90, a back lens gives (90 + 90) % 360 =
                // 180 and a front lens gives (90 - 90 + 360) % 360 = 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    rotation = (info.orientation - orientation + 360) % 360;
                else
                    rotation = (info.orientation + orientation) % 360;
            }
        };
    }

    private View.OnClickListener onClickListener = (v) -> {
        switch (v.getId()) {
            case R.id.bv_cancel:
                finish();
                break;
            case R.id.bv_snap:
                if (isImageCaptureInProgress) {
                    Utils.logW("Image capture already in progress");
                    return;
                }

                isImageCaptureInProgress = true;
                capture();
                break;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on each resume; the 100:30 ratio gives the crop frame a wide, short
        // shape.
        civ_001 = root.findViewById(R.id.civ_001);
        civ_001.setAspectRatio(100, 30);
        // A null camera shows an error toast and closes the screen, so the later code can assume
        // mCamera is set while resumed.
        mCamera = initCameraInstance();
        if (mCamera != null) {
            mCameraPreview = new CameraPreview(this, mCamera);
            fv_container.addView(mCameraPreview);
        } else {
            Toast.makeText(ImageCaptureActivity.this, R.string.camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isImageCaptureInProgress)
            dismissPD();

        // Removing the view destroys its surface, so CameraPreview.surfaceDestroyed stops the
        // preview before the camera is released.
        fv_container.removeView(mCameraPreview);
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is disabled only here, so it keeps running across pause and resume.
        orientationEventListener.disable();

    }

    /**
     * Creates one non-cancelable dialog on first use and reuses it; calling this again while the
     * dialog is showing does nothing.
     */
    private void showPD() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ImageCaptureActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }

        if (progressDialog.isShowing())
            return;

        progressDialog.show();
    }


    private void dismissPD() {
        if (progressDialog == null)
            return;

        if (!progressDialog.isShowing())
            return;

        progressDialog.dismiss();
    }

    @Override
    protected void onRefreshLocale(Locale locale) {
        ((TextView) findViewById(R.id.tv_info)).setText(R.string.capture_instruction);
        ((TextView) findViewById(R.id.bv_snap)).setText(R.string.snap);
        ((TextView) findViewById(R.id.bv_cancel)).setText(R.string.cancel);
    }

    private void focus() {

        if (!canAutofocus) {// If autofocus is not supported then set latest device rotation and capture image
            setLatestDeviceRotationAndCapture();
            return;
        }

        Utils.logD("autoFocus ");
        isCapturingAfterFocused = false;
        // The callback may arrive more than once. A failed focus still takes the picture, so a tap
        // always ends in a capture attempt.
        mCamera.autoFocus((success, camera) -> {
            Utils.logD("onAutoFocus " + success);

            if (!success) {
                Utils.logD("Focus not sharp changing focus mode to auto to manually autofocus");
                setLatestDeviceRotationAndCapture();
                return;
            }

            if (isCapturingAfterFocused) // Avoid multiple snapshots if we get more than 1 onAutoFocus callbacks
                return;

            isCapturingAfterFocused = true;
            Utils.logD("Focus is set, Capturing image");
            setLatestDeviceRotationAndCapture();
        });
    }

    private void setLatestDeviceRotationAndCapture() {
        // Reads the parameters, changes the rotation and writes them back, so the JPEG orientation
        // matches the device angle at the moment of capture.
        Camera.Parameters params = mCamera.getParameters();
        params.setRotation(rotation);
        mCamera.setParameters(params);
        mCamera.takePicture(null, null, mPicture);
    }

    private void capture() {
        focus();
    }

    Camera.PictureCallback mPicture = (data, camera) -> {
        // takePicture stops the preview, so it is restarted here to keep the live view running
        // behind the next screen.
        camera.startPreview();
        // Saving and cropping run on a new thread and the result comes back on the main thread.
        // The next screen receives every extra of this activity's intent plus the cropped file
        // path; any error shows the camera error toast.
        getSavedImagePath(data).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe((imgPath) -> {
            Intent intent = new Intent(ImageCaptureActivity.this, ImageDisplayActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra(ImageDisplayActivity.IMG_PATH, imgPath);
            startActivity(intent);
        }, (throwable) -> Toast.makeText(ImageCaptureActivity.this, R.string.camera_error, Toast.LENGTH_SHORT).show());

        // Cleared right after subscribing, before saving finishes, so a new snap is accepted while
        // the previous save is still running.
        isImageCaptureInProgress = false;

    };

    /**
     * Emits one path then completes. Every capture overwrites the same cache file. A picture that
     * can't be read or saved is passed to onError.
     */
    private Observable<String> getSavedImagePath(byte[] data) {
        return Observable.create((emitter) -> {
            try {
                File croppedImageFile = new File(getCacheDir(), CROP_IMAGE_FILE_NAME);
                if (croppedImageFile.exists())
                    croppedImageFile.delete();

                croppedImageFile.createNewFile();
                // The photo is written first so its EXIF orientation can be read; the crop then
                // overwrites it.
                FileOutputStream photo = new FileOutputStream(croppedImageFile);
                // The raw JPEG bytes from the camera are written unchanged, so ExifInterface can
                // read the camera's EXIF tags from the file.
                photo.write(data);
                photo.close();

                // Decodes the full-size photo; the crop call receives this bitmap together with
                // the EXIF data read from the file just written.
                final Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                final Bitmap croppedBitmap = civ_001.getCroppedImageWithoutUsingImageView(originalBitmap, new ExifInterface(croppedImageFile.getAbsolutePath()));

                FileOutputStream fos = new FileOutputStream(croppedImageFile);
                // Re-encodes the cropped bitmap as JPEG at quality 90 over the same file.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                emitter.onNext(croppedImageFile.getAbsolutePath());
                emitter.onComplete();

            } catch (IOException e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Binds the camera it was given to this view's surface: the preview starts when the surface is
     * created or changed and stops when it is destroyed.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mSurfaceHolder;
        private Camera mCamera;

        @SuppressWarnings("deprecation")
        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
            // A deprecated setting that newer platforms ignore, which is why the constructor
            // suppresses deprecation warnings.
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // This runs when the activity removes the view in onPause, which happens before
            // releaseCamera, so the camera is still open here.
            mCamera.stopPreview();
            Utils.logD("stopping preview. mCamera ->" + mCamera);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

            try {
                // Binds the holder again and restarts the preview each time the surface size or
                // format changes.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {

            }
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera initCameraInstance() {
        Camera c = null;
        try {
            c = Utils.CameraUtils.getCamera();// attempt to get a Camera instance

            // The same camera object is given a display orientation, a flash mode and a focus mode
            // before any size is chosen.
            Utils.CameraUtils.setCameraDisplayOrientation(this, c);
            Utils.CameraUtils.setFlashMode(c);
            canAutofocus = Utils.CameraUtils.setFocusMode(c);

            // The preferred video preview size is used only if it matches a supported picture size
            // exactly. For example, 1280x720 with 1280x720 in the list sets both preview and
            // picture size to it; with no match, the camera keeps its own defaults.
            Camera.Size cameraPreviewSize = c.getParameters().getPreferredPreviewSizeForVideo();

            List<Camera.Size> cameraSizeList = c.getParameters().getSupportedPictureSizes();
            for (Camera.Size size : cameraSizeList) {
                if (cameraPreviewSize.width == size.width && cameraPreviewSize.height == size.height) {
                    Camera.Parameters parameters = c.getParameters();
                    parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
                    parameters.setPictureSize(cameraPreviewSize.width, cameraPreviewSize.height);
                    c.setParameters(parameters);
                }
            }

        } catch (RuntimeException e) {
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * The null check and reset make a second call a no-op.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            Utils.logD("camera released");
        }
    }
}
