// Stand-in for the image-cropper library's CropImageView (the library is not served): shows a
// bitmap with a crop window of a fixed aspect ratio that the user drags, and cuts that window out.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    private final Paint paint = new Paint();
    private Bitmap bitmap;
    /** Crop window in bitmap pixels. */
    private final Rect crop = new Rect();
    private final RectF shown = new RectF();
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    /** Sets the image and the largest centred window of aspectX:aspectY (the whole image if either is 0). */
    public void setImageBitmap(Bitmap b, int aspectX, int aspectY) {
        bitmap = b;
        int w = b.getWidth(), h = b.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = (int) ((long) h * aspectX / aspectY);
            } else {
                h = (int) ((long) w * aspectY / aspectX);
            }
        }
        int left = (b.getWidth() - w) / 2, top = (b.getHeight() - h) / 2;
        crop.set(left, top, left + w, top + h);
        invalidate();
    }

    public Rect getCropRect() {
        return new Rect(crop);
    }

    public Bitmap getCroppedImage() {
        return bitmap == null ? null : Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float s = scale();
        shown.set(0, 0, bitmap.getWidth() * s, bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, shown, null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawRect(crop.left * s, crop.top * s, crop.right * s, crop.bottom * s, paint);
    }

    /** Dragging moves the crop window inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float s = scale();
            int dx = Math.round((e.getX() - lastX) / s), dy = Math.round((e.getY() - lastY) / s);
            dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
            dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
            crop.offset(dx, dy);
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
