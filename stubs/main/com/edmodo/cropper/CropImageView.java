/*
 * Stand-in for com.edmodo.cropper.CropImageView: the served 1.0.1 lacks
 * getCroppedImageWithoutUsingImageView. A plain frame over the camera preview that outlines the
 * centred region of the set aspect ratio; its crop is the same region of the picture turned
 * upright by its EXIF orientation.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Outlines and crops one fixed centred region chosen only by setAspectRatio; unlike the library's
 * cropper, which is built on an image view and has a crop window the user drags and resizes,
 * nothing here lets the region move.
 */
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

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        int strokeWidth = Math.round(3 * getResources().getDisplayMetrics().density);
        outline.setStrokeWidth(strokeWidth);
        outline.setColor(Color.YELLOW);
        // The stroke is drawn inside the region, so none of it is cut off at the view's edges.
        Rect region = centredRegion(getWidth(), getHeight());
        region.inset(strokeWidth / 2, strokeWidth / 2);
        canvas.drawRect(region, outline);
    }

    private Rect centredRegion(int totalWidth, int totalHeight) {
        int width = totalWidth;
        int height = totalHeight;
        if ((long) width * aspectRatioY > (long) height * aspectRatioX)
            width = height * aspectRatioX / aspectRatioY;
        else
            height = width * aspectRatioY / aspectRatioX;
        int left = (totalWidth - width) / 2;
        int top = (totalHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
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
        Rect region = centredRegion(upright.getWidth(), upright.getHeight());
        return Bitmap.createBitmap(upright, region.left, region.top, region.width(), region.height());
    }
}
