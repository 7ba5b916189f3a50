/*
 * Creates fragments from the Tag enum and looks up existing ones by tag string. getInstance builds
 * a new BaseFragment subclass for each Tag constant, and each constant's name matches the class it
 * creates. getFragmentByTag only asks the given FragmentManager, returning null when no fragment
 * carries that tag. A caller can try the lookup first and fall back to getInstance to reuse an
 * existing fragment.
 */
package com.teldenor.app.moment.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * This file defines a class named FragmentFactory.
 * The class provides two static methods to respectively get the fragment object by enum Tag or by fragment tag string.
 */
public class FragmentFactory {
    /**
     * Each constant names the class getInstance creates for it; a constant without a case in the
     * switch makes getInstance return null.
     */
    public enum Tag {
        DrawerFragment, Guide1Fragment, GuideEndFragment, HColorFragment, HGradientFragment,
        HomeFragment, HStrobeFragment, MicroFragment, MusicFragment, PagesFragment,
        SceneFragment, SportFragment
    }

    /**
     * Returns a new instance on every call, so repeated calls give separate fragments; a null tag
     * throws NullPointerException at the switch.
     */
    public static Fragment getInstance(Tag tag) {
        BaseFragment fragment = null;
        switch (tag) {
            case DrawerFragment:
                fragment = new DrawerFragment();
                break;
            case Guide1Fragment:
                fragment = new Guide1Fragment();
                break;
            case GuideEndFragment:
                fragment = new GuideEndFragment();
                break;
            case HColorFragment:
                fragment = new HColorFragment();
                break;
            case HGradientFragment:
                fragment = new HGradientFragment();
                break;
            case HomeFragment:
                fragment = new HomeFragment();
                break;
            case HStrobeFragment:
                fragment = new HStrobeFragment();
                break;
            case MicroFragment:
                fragment = new MicroFragment();
                break;
            case MusicFragment:
                fragment = new MusicFragment();
                break;
            case PagesFragment:
                fragment = new PagesFragment();
                break;
            case SceneFragment:
                fragment = new SceneFragment();
                break;
            case SportFragment:
                fragment = new SportFragment();
                break;
        }
        return fragment;
    }

    /**
     * Returns null when the manager holds no fragment with that tag.
     */
    public static Fragment getFragmentByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }
}
