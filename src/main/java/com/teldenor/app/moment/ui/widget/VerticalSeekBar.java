/*
 * A seek bar that is drawn and driven vertically, with progress growing from the bottom edge
 * towards the top. onSizeChanged records the view size and builds the gradient shader. onDraw uses
 * that shader for a thin two-part track with a gap on each side of the thumb bitmap. onTouchEvent
 * turns touches into progress through trackTouchEvent and reports start, change and stop to the
 * one registered listener. The size fields hold -1 until the first size change, so drawing and
 * touch mapping depend on layout having happened.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.AbsSeekBar;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.util.DisplayUtils;

import java.lang.reflect.Field;

public class VerticalSeekBar extends AbsSeekBar {
    public interface OnSeekBarChangeListener {
        public void onStartTrackingTouch(VerticalSeekBar bar);

        public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser);

        public void onStopTrackingTouch(VerticalSeekBar bar);
    }

    /**
     * Half the track thickness in pixels. init sets it to 0.5dp, so the drawn track is 1dp thick.
     */
    private float progressH = 0.5f;
    /**
     * Gap in pixels between each track segment and the thumb edge; init sets it to 6dp.
     */
    private float thumbInterval = 5f;

    /**
     * Copies of getHeight and getWidth taken in onSizeChanged; the track runs along the height.
     */
    private int height = -1;
    private int width = -1;

    private OnSeekBarChangeListener listener = null;
    private Context context = null;

    private Paint paint = new Paint();
    private LinearGradient gradient = null;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        paint.setAntiAlias(true); // 抗锯齿
        paint.setFilterBitmap(true); // 对位图进行滤波处理
        paint.setDither(true); // 设置抖动
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

        progressH = DisplayUtils.dip2px(context, 0.5f);

        thumbInterval = DisplayUtils.dip2px(context, 6f);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void onStartTrackingTouch() {
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    private void onProgressChanged(boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    private void onStopTrackingTouch() {
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then shifting by -height puts drawing x 0 at the view's
        // bottom and drawing x height at its top. Drawing y maps to view x, so the track is drawn
        // as a horizontal line.
        canvas.rotate(-90);
        canvas.translate(-height, 0);

        float p = getProgress();

        // The thumb must be a BitmapDrawable, or this cast throws.
        Bitmap bitmap = ((BitmapDrawable) getThumb()).getBitmap();
        float thumbSize = bitmap.getWidth(); // 小球大小

        float halfThumbSize = thumbSize / 2f;
        float halfWidth = width / 2;

        // The thumb centre stays between halfThumbSize and height - halfThumbSize, so the bitmap
        // never leaves the view. Example: height 400, thumb 40, max 100 and progress 50 give x =
        // 20 + 360 * 0.5 = 200.
        float x = halfThumbSize + (height - thumbSize) * (p / getMax());
        // The lower and upper segments each stop thumbInterval short of the thumb. The shared
        // paint carries the gradient shader, so both segments and the thumb are drawn through it.
        canvas.drawRect(0, halfWidth - progressH, x - halfThumbSize - thumbInterval, halfWidth + progressH, paint);
        canvas.drawRect(x + halfThumbSize + thumbInterval, halfWidth - progressH, height, halfWidth + progressH, paint);
        canvas.drawBitmap(bitmap, x - halfThumbSize, halfWidth - halfThumbSize, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();

        // The gradient is built only on the first size change, so later resizes keep its old end
        // points. It runs in rotated drawing coordinates, from white at (height, width) to the
        // resource colour at (0, 0).
        if (gradient == null) {
            gradient = new LinearGradient(height, width, 0, 0, Color.WHITE,
                    ContextCompat.getColor(context, R.color.homeProgressGradient), Shader.TileMode.CLAMP);
        }

        paint.setShader(gradient);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;
        try {
            // If the custom handling throws IllegalArgumentException, the platform seek bar
            // handles this event instead.
            flag = onTouchEventExt(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            flag = super.onTouchEvent(event);
        }
        return flag;
    }

    private boolean onTouchEventExt(MotionEvent event) {
        boolean isUserSeekable = true;

        try {
            // Reads the AbsSeekBar private mIsUserSeekable flag by reflection; if the lookup
            // fails, the bar stays seekable.
            Field f = getClass().getSuperclass().getDeclaredField("mIsUserSeekable");
            f.setAccessible(true);
            isUserSeekable = f.getBoolean(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isUserSeekable || !isEnabled()) {
            // Returning false leaves the event unconsumed.
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps ancestor views from intercepting the drag; the request is withdrawn
                    // again on up or cancel.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                onStartTrackingTouch();
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                // The final position is applied before the stop callback, so listeners see the
                // last progress.
                trackTouchEvent(event);
                onStopTrackingTouch();
                invalidate();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Maps the touch to progress measured upward from the bottom. The left and right paddings act
     * as margins at the bottom and top ends of the travel. Example: height 400, no padding, max
     * 100 and a touch at getY 100 give y 300, scale 0.75 and progress 75 plus the reflected touch
     * offset.
     */
    private void trackTouchEvent(MotionEvent event) {
        int available = height - getPaddingLeft() - getPaddingRight();

        int y = (int) (height - event.getY());

        float scale = 0;
        float progress = 0;
        // Touches inside either margin clamp to 0 or max, without adding the offset.
        if (y < getPaddingLeft()) {
            scale = 0.0F;
        } else if (y > height - getPaddingRight()) {
            scale = 1.0F;
        } else {
            scale = (float) (y - getPaddingLeft()) / available;
            float touchProgressOffset = 0;

            try {
                Field f = getClass().getSuperclass().getDeclaredField("mTouchProgressOffset");
                f.setAccessible(true);
                touchProgressOffset = f.getFloat(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progress = touchProgressOffset;
        }

        setProgress((int) (progress + scale * getMax()));
        // The listener is notified with fromUser true on every call, even when the progress did
        // not change.
        onProgressChanged(true);
    }

}
