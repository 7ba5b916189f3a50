/*
 * Acts as the launch screen and paints a decoded background first. On the first load it shows a
 * two-page vertical guide. On later loads it starts MainActivity after one second and finishes
 * itself after two. Both delayed runnables share one Handler and are removed in onDestroy, which
 * also recycles the background bitmap.
 */
package com.teldenor.app.moment.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.adapter.VerticalPagerAdapter;
import com.teldenor.app.moment.ui.fragment.FragmentFactory;
import com.teldenor.app.moment.ui.widget.VerticalViewPager;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyConfig;

import java.util.ArrayList;

public class GuideActivity extends FragmentActivity {
    /**
     * Posted with the shorter delay, so MainActivity is started before this screen finishes.
     */
    private Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(GuideActivity.this, MainActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Posted one second after startMainRunnable, so this activity finishes only after MainActivity
     * has been started.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so both runnables run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    private Bitmap bmp = null;
    private LinearLayout rootLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_guide);
        rootLayout = (LinearLayout) findViewById(R.id.guide_root);
        bmp = MyBitmap.decode(this, R.drawable.guide_bg);
        rootLayout.setBackground(new BitmapDrawable(bmp));

        // On the first load the guide pager is shown instead of the timed hand-off. Nothing in
        // this activity starts MainActivity on that path.
        if (MyConfig.isFirstLoading(this)) {
            VerticalViewPager guidePages = (VerticalViewPager) findViewById(R.id.guide_pages);
            guidePages.setVisibility(View.VISIBLE);
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            // Looking the fragment up by the adapter's name lets a fragment restored by the
            // FragmentManager after recreation be reused. A new one is created only when none is
            // found, and page 1 follows the same rule.
            String name = VerticalPagerAdapter.makeFragmentName(R.id.guide_pages, 0);
            Fragment page1 = FragmentFactory.getFragmentByTag(getSupportFragmentManager(), name);
            if (page1 == null) {
                page1 = FragmentFactory.getInstance(FragmentFactory.Tag.Guide1Fragment);
            }

            name = VerticalPagerAdapter.makeFragmentName(R.id.guide_pages, 1);
            Fragment page2 = FragmentFactory.getFragmentByTag(getSupportFragmentManager(), name);
            if (page2 == null) {
                page2 = FragmentFactory.getInstance(FragmentFactory.Tag.GuideEndFragment);
            }

            fragments.add(page1);
            fragments.add(page2);
            guidePages.setAdapter(new VerticalPagerAdapter(getSupportFragmentManager(), fragments));
        } else {
            // These two posts leave a one-second gap between starting MainActivity and finishing
            // this screen.
            handler.postDelayed(startMainRunnable, 1000);
            handler.postDelayed(finishRunnable, 2 * 1000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both callbacks stops a pending start or finish from running after the activity
        // is gone. For example, if the user leaves within the first second, MainActivity is never
        // launched.
        handler.removeCallbacks(startMainRunnable);
        handler.removeCallbacks(finishRunnable);
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
            System.gc();
        }
    }
}
