/*
 * A plain ViewPager under its own type, with constructors for code and for XML inflation and no
 * change to paging or touch handling.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class HorizontalViewPager extends ViewPager {

    public HorizontalViewPager(Context context) {
        super(context);
    }

    public HorizontalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
