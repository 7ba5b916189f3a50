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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.LitterUtil;
import com.teldenor.app.moment.util.MyBitmap;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AboutActivity";

    private Bitmap bgBmp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The translucent status flag only exists from API 19 on. With it the layout draws under
        // the status bar, which is why initView gives the title a top margin.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_about);

        initView();
    }

    private void initView() {
        // 获取状态栏高度值并设置
        RelativeLayout title = (RelativeLayout)findViewById(R.id.about_title);
        // Building the params from the existing ones keeps the width and height from the layout,
        // so only the top margin changes.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(title.getLayoutParams());
        layoutParams.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(layoutParams);

        // 设置背景
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.about_root);
        bgBmp = MyBitmap.decode(this, R.drawable.drawer_about_bg);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));

        findViewById(R.id.about_title_return_btn).setOnClickListener(this);
        TextView version = (TextView)findViewById(R.id.about_version_txt);
        // The version name is appended straight after the resource text, with no separator added
        // here.
        version.setText(getString(R.string.about_moment_version) + LitterUtil.getVersionName(this));

        TextView company = (TextView)findViewById(R.id.about_company_txt);
        // The company string is a format pattern that takes the current year, read at display
        // time, as its argument.
        company.setText(String.format(getString(R.string.about_moment_company),
                Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Override
    public void onClick(View view) {
        // Only the return button registers this listener, so any click closes the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // The guard makes a second release harmless, and clearing the field stops the recycled
        // bitmap from being referenced again.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }
}
