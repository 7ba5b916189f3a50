/*
 * Circular colour picker drawn over the image set on the view. A touch in the ring around the
 * centre sets a direction, a hand is drawn on a circle just outside the scaled wheel in that
 * direction, and the colour is sampled from the wheel bitmap along the same direction. onMeasure
 * computes every size and the start position, so drawing and touch handling depend on it having
 * run. Each pick updates color and centerColor, repaints, and reports to the listener, which must
 * be set before the first touch inside the ring. The view is always square.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.teldenor.app.moment.util.DisplayUtils;

public class ColorPickerView extends AppCompatImageView {

    public interface OnColorChangedListener {
        void onColorChanged(float x, float y, int argb);
    }

    /**
     * Fraction of the bitmap's pixel width at which the wheel is drawn.
     */
    private static final float PROPORTION = 0.9f;
    /**
     * The hand and spacing sizes below are in dp and are converted to px in onMeasure.
     */
    private static final float HAND_WIDTH = 1;
    private static final float HAND_PLATE_INTERVAL = 3;
    private static final float HAND_RADIUS = 8;
    private static final float CENTER_RADIUS_DEVIATION = 3;

    private Context context = null;
    private Paint paint = null;
    private Paint centerPaint = null;
    /**
     * Centre of the hand circle in view px.
     */
    private PointF handPoint = new PointF(0.0f, 0.0f);
    /**
     * Sample point in the wheel bitmap's own pixel coordinates, not view coordinates.
     */
    private PointF colorPoint = new PointF(0.0f, 0.0f);
    private OnColorChangedListener changedListener = null;
    private Bitmap bitmap = null;
    private float bitmapWidth = 0;
    private float width = 0;
    private float plateRadius = 0;
    private float centerRadius = 0;
    private float padding = 0;
    /**
     * True while a drag that began inside the ring is in progress.
     */
    private boolean isStarting = false;
    private Rect bitmapRect = new Rect();
    /**
     * Colour last sampled from the wheel, used for the hand and its spoke.
     */
    private int color = Color.WHITE;
    /**
     * Colour of the centre disc; each pick resets it to color, and setCenterColor overrides it
     * until the next pick.
     */
    private int centerColor = Color.TRANSPARENT;
    private float handWidth = 0;
    private float handRadius = 0;
    private float handPlateInterval = 0;
    /**
     * Start point in view px; -1 for both means none was set, and onMeasure then uses the
     * bottom-right corner.
     */
    private float initX = -1;
    private float initY = -1;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setFilterBitmap(true);
        centerPaint.setDither(true);

        if (getDrawable() != null) { // a picker made in code has no wheel image
            // The drawable is cast to BitmapDrawable, and its width drives every size computed in
            // onMeasure.
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            bitmapWidth = bitmap.getWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        handWidth = DisplayUtils.dip2px(context, HAND_WIDTH);
        handRadius = DisplayUtils.dip2px(context, HAND_RADIUS);
        handPlateInterval = DisplayUtils.dip2px(context, HAND_PLATE_INTERVAL);
        // Room on each side for the hand: its ring width and radius twice over plus the gap to the
        // plate.
        padding = (handWidth+handRadius)*2 + handPlateInterval;

        // An exact width from the parent is used as is; otherwise the view wraps the scaled wheel
        // plus padding, e.g. a 200 px bitmap with 42 px padding gives 180 + 84 = 264 px.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = (int) (bitmapWidth*PROPORTION + padding*2);
        }

        // The wheel is drawn at PROPORTION of its pixel size, offset by padding from the top-left.
        bitmapRect.set((int)padding, (int)padding, (int)((padding + bitmapWidth*PROPORTION)), (int)(padding + bitmapWidth*PROPORTION));

        plateRadius = bitmapWidth * PROPORTION / 2;
        // The centre disc covers a third of the plate radius plus a small dp margin, and presses
        // inside it do not start a drag.
        centerRadius = plateRadius / 3 + DisplayUtils.dip2px(context, CENTER_RADIUS_DEVIATION);

        // The default start point (width, width) lies down and to the right of centre, so the hand
        // starts at −45°, pointing bottom-right.
        if (initX == -1 && initY == -1) {
            initX = width;
            initY = width;
        }

        proofPoint(initX, initY);
        color = getColor();
        centerColor = color;

        // Height is forced equal to the width, keeping the view square whatever height was
        // requested.
        setMeasuredDimension((int)width, (int)width);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bitmapRect, paint);
        }

        // The spoke from the centre to the hand uses the picked colour.
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawLine(width/2, width/2, handPoint.x, handPoint.y, paint);

        centerPaint.setColor(centerColor);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width/2, width/2, centerRadius, centerPaint);

        // The hand is a ring in the picked colour around a white disc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handWidth);
        canvas.drawCircle(handPoint.x, handPoint.y, handRadius + handWidth/2, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(handPoint.x, handPoint.y, handRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only in the ring between the centre disc and half the view width;
                // once it has started, moves anywhere keep picking.
                if (isInHandCircle(x, y)) {
                    isStarting = true;
                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                    proofPoint(x, y);
                    color = getColor();
                    centerColor = color;
                    invalidate();
                    // The listener receives the raw touch point, not the hand position, together
                    // with the sampled colour.
                    changedListener.onColorChanged(x, y, color);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isStarting) {
                    proofPoint(x, y);
                    color = getColor();
                    centerColor = color;
                    invalidate();
                    changedListener.onColorChanged(x, y, color);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isStarting) {
                    isStarting = false;
                    proofPoint(x, y);
                    color = getColor();
                    centerColor = color;
                    invalidate();
                    changedListener.onColorChanged(x, y, color);

                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the rest of the gesture is delivered to this view.
        return true;
    }

    /**
     * Measures the distance from the view centre and accepts it when it exceeds centerRadius and
     * is at most width/2.
     */
    private boolean isInHandCircle(float x, float y) {
        float cX = width / 2;
        float cY = width / 2;
        float r = width / 2;

        double distance = Math.sqrt((x - cX) * (x - cX) + (y - cY) * (y - cY));
        return centerRadius < distance && distance <= r;
    }

    /**
     * Only the touch direction matters: it is projected onto the hand circle of radius r1 in view
     * px and onto a sample circle of radius r2, two thirds of the bitmap's half-width, in bitmap
     * px, with the branches reducing to x = r + r·cos(angle), y = r − r·sin(angle).
     */
    private void proofPoint(float x, float y) {
        float r1 = plateRadius + handPlateInterval + handWidth + handRadius;
        float r2 = (float) (bitmapWidth / 2 * 2.0 / 3);

        float nX = x - width / 2;
        // y is flipped so atan2 measures angles counter-clockwise from the right, with up as
        // positive.
        float nY = width / 2 - y;
        double angle = Math.atan2(nY, nX);

        if (-Math.PI<angle && angle<=-Math.PI/2) {
            angle = angle + Math.PI;
            handPoint.x = (float) (r1 - r1 * Math.cos(angle));
            handPoint.y = (float) (r1 + r1 * Math.sin(angle));

            colorPoint.x = (float) (r2 - r2 * Math.cos(angle));
            colorPoint.y = (float) (r2 + r2 * Math.sin(angle));
        } else if (-Math.PI/2<angle && angle <=0) {
            angle = -angle;
            handPoint.x = (float) (r1 + r1 * Math.cos(angle));
            handPoint.y = (float) (r1 + r1 * Math.sin(angle));

            colorPoint.x = (float) (r2 + r2 * Math.cos(angle));
            colorPoint.y = (float) (r2 + r2 * Math.sin(angle));
        } else if (0<angle && angle<=Math.PI/2) {
            handPoint.x = (float) (r1 + r1 * Math.cos(angle));
            handPoint.y = (float) (r1 - r1 * Math.sin(angle));

            colorPoint.x = (float) (r2 + r2 * Math.cos(angle));
            colorPoint.y = (float) (r2 - r2 * Math.sin(angle));
        } else if (Math.PI/2<angle && angle<=Math.PI) {
            angle = Math.PI-angle;
            handPoint.x = (float) (r1 - r1 * Math.cos(angle));
            handPoint.y = (float) (r1 - r1 * Math.sin(angle));

            colorPoint.x = (float) (r2 - r2 * Math.cos(angle));
            colorPoint.y = (float) (r2 - r2 * Math.sin(angle));
        }

        // The offsets centre both circles: r1 + handWidth + handRadius equals width/2 when the
        // view wraps its content, and r2 + bitmapWidth/6 is the bitmap centre, so a touch right of
        // centre on a 300 px bitmap samples pixel (250, 150).
        handPoint.x += handWidth + handRadius;
        handPoint.y += handWidth + handRadius;
        colorPoint.x += bitmapWidth / 2 * 1.0 / 3;
        colorPoint.y += bitmapWidth / 2 * 1.0 / 3;
    }

    /**
     * Reads the pixel at colorPoint from the unscaled bitmap and returns transparent when there is
     * no bitmap.
     */
    private int getColor() {
        if (bitmap != null) {
            return bitmap.getPixel((int) colorPoint.x, (int) colorPoint.y);
        }

        return Color.TRANSPARENT;
    }

    public void setCenterColor(int a, int r, int g, int b) {
        centerColor = Color.argb(a, r, g, b);
        invalidate();
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.changedListener = listener;
    }

    /**
     * The point is read on each onMeasure, so it applies from the next measure pass, and only its
     * direction from the view centre counts.
     */
    public void setInitXY(float x, float y) {
        initX = x;
        initY = y;
    }

}
