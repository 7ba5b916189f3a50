/*
 * Draws one anti-aliased circle centred in the view, and setShader swaps the paint's fill and
 * invalidates so the change shows on the next draw.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled with the shader given.
 */
public class MyCircleView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShader(Shader shader) {
        paint.setShader(shader);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side: a 200 by 100 view gives a centre of (100, 50) and a
        // radius of 50.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
