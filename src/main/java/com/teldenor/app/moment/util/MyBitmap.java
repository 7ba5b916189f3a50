/*
 * Decodes a bitmap from a resource id and rescales a bitmap to a given width and height.
 */
package com.teldenor.app.moment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class MyBitmap {

    public static Bitmap decode(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap zoomImage(Bitmap bitmap, double width, double height) {
        Matrix matrix = new Matrix();
        // Each axis scales on its own: a 100 by 50 bitmap zoomed to 200 by 200 gets factors of 2
        // and 4, so the aspect ratio can change.
        matrix.postScale((float) (width / bitmap.getWidth()), (float) (height / bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
