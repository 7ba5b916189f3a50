/*
 * Pages over a fragment list exactly as VerticalPagerAdapter does, under its own type and with no
 * added behaviour.
 */
package com.teldenor.app.moment.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class HorizontalPagerAdapter extends VerticalPagerAdapter {

    public HorizontalPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
