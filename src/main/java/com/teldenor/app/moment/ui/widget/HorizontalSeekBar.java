/*
 * Replaces the seek bar's default drawing with a thin horizontal line split around the thumb
 * bitmap: one segment runs from the left edge to just before the thumb, and one from just after it
 * to the right edge, both filled with a gradient shader. Pixel sizes are set in init and the
 * shader is attached in onSizeChanged. onDraw uses the stored width and height, so drawing relies
 * on a size change having happened first.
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
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.util.DisplayUtils;

public class HorizontalSeekBar extends AppCompatSeekBar {
    /**
     * Half the line thickness in pixels; each segment spans heightD2 ± progressH.
     */
    private float progressH = 0.5f;
    /**
     * Gap in pixels between each thumb edge and the nearest segment end.
     */
    private float thumbInterval = 6f;

    private Paint paint = new Paint();
    private Context context = null;
    private float width = 0.0f;
    private float height = 0.0f;
    private LinearGradient gradient = null;

    public HorizontalSeekBar(Context context) {
        super(context);
        init(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

        progressH = DisplayUtils.dip2px(context, 0.5f);
        thumbInterval = DisplayUtils.dip2px(context, 6f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = this.getWidth();
        height = this.getHeight();
        // Built once from the first size, running diagonally from top-left to bottom-right; later
        // size changes keep this first gradient.
        if (gradient == null) {
            gradient = new LinearGradient(0, 0,
                    width, height,
                    ContextCompat.getColor(this.context, R.color.homeProgressGradient),
                    Color.WHITE,
                    Shader.TileMode.CLAMP);
        }

        paint.setShader(gradient);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float p = this.getProgress();
        // The thumb must be a BitmapDrawable; any other drawable makes this cast throw
        // ClassCastException.
        BitmapDrawable thumb = (BitmapDrawable) this.getThumb();
        Bitmap thumbBm = thumb.getBitmap();
        float thumbW = thumbBm.getWidth();
        float thumbWD2 = thumbW / 2;
        float heightD2 = height / 2;
        // The thumb centre travels from thumbW/2 to width - thumbW/2; e.g. width 300, thumb 40 and
        // progress 50 of 100 give 20 + 260 × 0.5 = 150.
        float thumbX = thumbWD2 + (width - thumbW) * (p / this.getMax());
        canvas.drawRect(0, heightD2 - progressH, thumbX - thumbWD2 - thumbInterval, heightD2 + progressH, paint);
        canvas.drawRect(thumbX + thumbWD2 + thumbInterval, heightD2 - progressH, width, heightD2 + progressH, paint);

        // The vertical offset uses half the bitmap width, so the thumb is centred on the line when
        // the bitmap is square.
        canvas.drawBitmap(thumbBm, thumbX - thumbWD2, heightD2 - thumbWD2, paint);
    }
}
