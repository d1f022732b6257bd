/*
 * Stand-in for com.edmodo.cropper.CropImageView: the served 1.0.1 lacks
 * getCroppedImageWithoutUsingImageView. A plain frame over the camera preview whose crop is the
 * centred region of the set aspect ratio, taken from the picture turned upright by its EXIF
 * orientation.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CropImageView extends FrameLayout {
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public Bitmap getCroppedImageWithoutUsingImageView(Bitmap bitmap, ExifInterface exif) {
        int degrees;
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        int width = upright.getWidth();
        int height = upright.getHeight();
        if ((long) width * aspectRatioY > (long) height * aspectRatioX)
            width = height * aspectRatioX / aspectRatioY;
        else
            height = width * aspectRatioY / aspectRatioX;
        return Bitmap.createBitmap(upright, (upright.getWidth() - width) / 2, (upright.getHeight() - height) / 2, width, height);
    }
}
