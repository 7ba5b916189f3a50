/*
 * Static helpers read from a Context's resources and display metrics, plus a font height measured
 * with a new Paint.
 */
package com.teldenor.app.moment.util;

import android.content.Context;
import android.graphics.Paint;

public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and
        // adding 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getFontHeight(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height, rounded up to a
        // whole pixel.
        return (float) Math.ceil(fm.descent - fm.ascent);
    }
}
