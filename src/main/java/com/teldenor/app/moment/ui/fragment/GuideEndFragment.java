/*
 * The guide's last page, in Guide1Fragment's style: its own layout and background, and a button
 * that ends the guide: it records that the guide was seen, opens MainActivity and closes the guide.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.MainActivity;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyConfig;

/**
 * The fragment is its own click listener, and onCreateView registers it on the end button.
 */
public class GuideEndFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "GuideEndFragment";

    /**
     * Decoded in onCreateView and recycled in onDestroy; the field is kept so that onDestroy can
     * free the pixels.
     */
    private Bitmap bgBmp = null;
    private Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach for onCreateView and onClick, which the fragment lifecycle runs only
        // after attach.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_guide_end, null);
        bgBmp = MyBitmap.decode(context, R.drawable.guide_page_end);
        // Wrapping the bitmap in a BitmapDrawable lets it serve as the root's background, drawn
        // stretched to the root's bounds.
        contentView.findViewById(R.id.guide_end_page_root).setBackground(new BitmapDrawable(bgBmp));
        contentView.findViewById(R.id.guide_end_btn).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // The guide is recorded as seen before anything else, so the flag is stored even though
        // the host activity finishes two lines later.
        MyConfig.setFirstLoading(context, false);
        startActivity(new Intent(context, MainActivity.class));
        // Finishing the host removes the guide from the back stack, so pressing back in
        // MainActivity does not return to it.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The checks skip the recycle when no view was built or the bitmap is already freed, and
        // clearing the field makes any later call skip it too.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
    }

    @Override
    public void onEntry() {
        // onEntry and onExit are BaseFragment's hooks, and this page does nothing on them but log.
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }
}
