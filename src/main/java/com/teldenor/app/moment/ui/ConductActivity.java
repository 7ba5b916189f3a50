/*
 * Shows a full-width image page under a translucent status bar. The title is offset by the status
 * bar height and one decoded bitmap becomes the background. A second image is scaled to the screen
 * width at its own aspect ratio and shown in an ImageView. The return button finishes the
 * activity, and onDestroy recycles both bitmaps that the activity keeps.
 */
package com.teldenor.app.moment.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;

public class ConductActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ConductActivity";

    private Bitmap bgBmp = null;
    /**
     * Holds zoomImage's result, which is shown in the content view. The decoded source is not kept
     * past initView.
     */
    private Bitmap contentBmp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_conduct);

        initView();
    }

    private void initView() {
        // 获取状态栏高度值并设置
        RelativeLayout title = (RelativeLayout)findViewById(R.id.conduct_title);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(title.getLayoutParams());
        layoutParams.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(layoutParams);

        // 设置背景
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.conduct_root);
        bgBmp = MyBitmap.decode(this, R.drawable.drawer_conduct_bg);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));

        ImageView content = (ImageView)findViewById(R.id.conduct_content);
        Bitmap bmp = MyBitmap.decode(this, R.drawable.drawer_conduct);
        // When decoding yields null, the content view is left empty and contentBmp stays null,
        // which onDestroy handles.
        if (bmp != null) {
            // The height keeps the image's aspect ratio at screen width. For example, a 540x1200
            // image on a 1080-pixel-wide screen gives 1080 * 1200 / 540 = 2400, because the
            // multiplication runs before the division.
            double height = DisplayUtils.getScreenWidth(this) * bmp.getHeight() / bmp.getWidth();
            contentBmp = MyBitmap.zoomImage(bmp, DisplayUtils.getScreenWidth(this), height);
            content.setImageBitmap(contentBmp);
            // The source is recycled only after zoomImage's result has been set on the view. After
            // that, only contentBmp needs releasing in onDestroy.
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        findViewById(R.id.conduct_return_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        if (contentBmp != null && !contentBmp.isRecycled()) {
            contentBmp.recycle();
            contentBmp = null;
        }

        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
        // Requested once after both releases, even when neither bitmap was set.
        System.gc();
    }
}
