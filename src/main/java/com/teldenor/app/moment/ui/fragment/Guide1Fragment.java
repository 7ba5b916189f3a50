/*
 * Shows the first guide page: onCreateView decodes the guide image into a bitmap and sets it as
 * the root layout's background, and onDestroy recycles that bitmap. Decoding uses the context
 * stored in onAttach, which the fragment lifecycle runs before onCreateView. Entry and exit only
 * log.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.util.MyBitmap;

/**
 * This file defines a class named Guide1Fragment.
 * The class is based on the BaseFragment class.
 * This fragment sets its background with R.drawable.guide_page_1.
 */
public class Guide1Fragment extends BaseFragment {

    private final static String TAG = "Guide1Fragment";

    /**
     * Kept so onDestroy can recycle it; a new bitmap is decoded each time the view is created.
     */
    private Bitmap bgBmp = null;
    private Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_guide1, null);
        RelativeLayout rootLayout = contentView.findViewById(R.id.guide1_page_root);
        bgBmp = MyBitmap.decode(context, R.drawable.guide_page_1);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));
        return contentView;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Only a bitmap not yet recycled is freed, and the field is cleared afterwards.
        if (bgBmp != null) {
            if (!bgBmp.isRecycled()) {
                bgBmp.recycle();
                bgBmp = null;
            }
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }

}
