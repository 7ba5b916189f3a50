/*
 * Draws a red pointer over the image: a dot of radius pointR centred on the view's bottom-right
 * corner, and a thin triangle of length pointW from that corner, rotated by degree. setDegree
 * stores the angle and requests a redraw. calculatePath rebuilds the triangle on each draw from
 * the current size.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.teldenor.app.moment.util.DisplayUtils;

public class PointImageView extends AppCompatImageView {

    private Paint paint = new Paint();
    private float pointW = 335f;
    private float pointH = 20f;
    private float pointR = 30f;
    private float degree = 0.0f;

    public PointImageView(Context context) {
        super(context);
        init(context);
    }

    public PointImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PointImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        paint.setColor(Color.RED);

        paint.setStyle(Paint.Style.FILL);

        // Pixel sizes replace the field defaults; pointH is the width of the triangle's base.
        pointW = DisplayUtils.dip2px(context, 300f);
        pointH = DisplayUtils.dip2px(context, 20f);
        pointR = DisplayUtils.dip2px(context, 30f);
    }

    private Path calculatePath() {
        int height = this.getHeight();
        int width = this.getWidth();
        // The tip lies pointW from the corner along (-cos, -sin): 0 degrees points left and 90
        // degrees points straight up.
        double radians = Math.PI / 180 * degree;
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);

        float pointHD2 = pointH / 2;

        Path p = new Path();

        p.moveTo((float) (width - pointW * cos),
                (float) (height - pointW * sin));

        // The base corners lie pointH/2 to either side of the bottom-right corner, perpendicular
        // to the pointer; at 0 degrees they are (width, height ± pointH/2).
        p.lineTo((float) (width - pointHD2 * sin),
                (float) (height + pointHD2 * cos));

        p.lineTo((float) (width + pointHD2 * sin),
                (float) (height - pointHD2 * cos));

        p.close();
        return p;
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight();
        int width = this.getWidth();

        // Dot and triangle share the same paint and corner, so the dot covers the triangle's base.
        canvas.drawCircle(width, height, pointR, paint);

        Path p = calculatePath();
        canvas.drawPath(p, paint);
    }
}
