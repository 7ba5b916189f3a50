/*
 * Static helpers that persist app settings in SharedPreferences, writing synchronously with commit
 * and returning its success flag. The first-loading flag and the set of saved device strings share
 * one preference file; the colour, gradient and strobe models each get their own file. Save
 * methods copy getters into keys, and restore methods push those keys back through setters, using
 * -1 for anything never saved. Callers must therefore treat -1 as having no stored value. Null
 * models are ignored: save returns false and restore changes nothing.
 */
package com.teldenor.app.moment.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.teldenor.app.moment.ui.model.HColorData;
import com.teldenor.app.moment.ui.model.HGradientData;
import com.teldenor.app.moment.ui.model.HStrobeData;

import java.util.HashSet;
import java.util.Set;

public class MyConfig {
    private static final String MY_CONFIG = "my_config";

    private static final String FIRST_LOADING = "first_loading";
    private static final String DEVICE_LIST = "device_list";

    private static final String H_COLOR_DATA = "h_color_data";
    private static final String H_COLOR_X = "h_color_x";
    private static final String H_COLOR_Y = "h_color_y";
    private static final String H_COLOR_COLOR = "h_color_color";
    private static final String H_COLOR_ACTIVE = "h_color_active";
    private static final String H_COLOR_PROGRESS = "h_color_progress";

    private static final String H_GRADIENT_DATA = "h_gradient_data";
    private static final String H_GRADIENT_ACTIVE = "h_gradient_active";
    private static final String H_GRADIENT_PROGRESS = "h_gradient_progress";

    private static final String H_STROBE_DATA = "h_strobe_data";
    private static final String H_STROBE_ACTIVE = "h_strobe_active";
    private static final String H_STROBE_PROGRESS = "h_strobe_progress";

    public static boolean setFirstLoading(Context context, boolean isFirst) {
        SharedPreferences sp = context.getSharedPreferences(MY_CONFIG, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putBoolean(FIRST_LOADING, isFirst);
        return edit.commit();
    }

    public static boolean isFirstLoading(Context context) {
        // Returns true until setFirstLoading has stored a value.
        return context.getSharedPreferences(MY_CONFIG, Context.MODE_PRIVATE).getBoolean(FIRST_LOADING, true);
    }

    public static boolean addDevice(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences(MY_CONFIG, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet before adding.
        Set<String> devices = sp.getStringSet(DEVICE_LIST, null);
        if (devices == null) {
            devices = new HashSet<String>();
            devices.add(address);
        } else {
            devices = new HashSet<String>(devices);
            // Adding a string that is already present leaves the set unchanged, but the set is
            // still committed.
            devices.add(address);
        }

        Editor edit = sp.edit();
        edit.putStringSet(DEVICE_LIST, devices);
        return edit.commit();
    }

    public static boolean delDevice(Context context, String address) {
        boolean flag = false;
        SharedPreferences sp = context.getSharedPreferences(MY_CONFIG, Context.MODE_PRIVATE);
        Set<String> devices = sp.getStringSet(DEVICE_LIST, null);
        // Returns false without writing when no set was ever stored; removing a string that is
        // absent still commits the unchanged copy.
        if (devices != null) {
            devices = new HashSet<String>(devices);
            devices.remove(address);
            Editor edit = sp.edit();
            edit.putStringSet(DEVICE_LIST, devices);
            flag = edit.commit();
        }
        return flag;
    }

    public static boolean inDevices(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences(MY_CONFIG, Context.MODE_PRIVATE);
        Set<String> devices = sp.getStringSet(DEVICE_LIST, null);
        boolean flag = false;
        // Returns false when no device set has been stored.
        if (devices != null) {
            devices = new HashSet<String>(devices);
            flag = devices.contains(address);
        }
        return flag;
    }

    public static boolean saveHColorData(Context context, HColorData data) {
        boolean flag = false;
        if (data != null) {
            // Colour data lives in its own preference file, separate from my_config.
            SharedPreferences sp = context.getSharedPreferences(H_COLOR_DATA, Context.MODE_PRIVATE);
            Editor edit = sp.edit();
            edit.putFloat(H_COLOR_X, data.getX());
            edit.putFloat(H_COLOR_Y, data.getY());
            edit.putInt(H_COLOR_COLOR, data.getColor());
            edit.putInt(H_COLOR_ACTIVE, data.getActive());
            edit.putInt(H_COLOR_PROGRESS, data.getProgress());
            flag = edit.commit();
        }
        return flag;
    }

    public static void restoreHColorData(Context context, HColorData data) {
        if (data != null) {
            SharedPreferences sp = context.getSharedPreferences(H_COLOR_DATA, Context.MODE_PRIVATE);
            data.setX(sp.getFloat(H_COLOR_X, -1));
            data.setY(sp.getFloat(H_COLOR_Y, -1));
            // When no colour is stored this reads -1, which as an ARGB int is opaque white.
            data.setColor(sp.getInt(H_COLOR_COLOR, -1));
            data.setActive(sp.getInt(H_COLOR_ACTIVE, -1));
            data.setProgress(sp.getInt(H_COLOR_PROGRESS, -1));
        }
    }

    public static boolean saveHGradientData(Context context, HGradientData data) {
        boolean flag = false;
        if (data != null) {
            SharedPreferences sp = context.getSharedPreferences(H_GRADIENT_DATA, Context.MODE_PRIVATE);
            Editor edit = sp.edit();
            edit.putInt(H_GRADIENT_ACTIVE, data.getActive());
            // Speed is stored under the progress key, and restoreHGradientData reads that same
            // key, so the two must change together.
            edit.putInt(H_GRADIENT_PROGRESS, data.getSpeed());
            flag = edit.commit();
        }
        return flag;
    }

    public static void restoreHGradientData(Context context, HGradientData data) {
        if (data != null) {
            SharedPreferences sp = context.getSharedPreferences(H_GRADIENT_DATA, Context.MODE_PRIVATE);
            data.setActive(sp.getInt(H_GRADIENT_ACTIVE, -1));
            // Returns -1 for the speed when the gradient data was never saved.
            data.setSpeed(sp.getInt(H_GRADIENT_PROGRESS, -1));
        }
    }

    public static boolean saveHStrobeData(Context context, HStrobeData data) {
        boolean flag = false;
        if (data != null) {
            SharedPreferences sp = context.getSharedPreferences(H_STROBE_DATA, Context.MODE_PRIVATE);
            Editor edit = sp.edit();
            edit.putInt(H_STROBE_ACTIVE, data.getActive());
            // The strobe speed is also stored under a progress key, which restoreHStrobeData reads
            // back.
            edit.putInt(H_STROBE_PROGRESS, data.getSpeed());
            flag = edit.commit();
        }
        return flag;
    }

    public static void restoreHStrobeData(Context context, HStrobeData data) {
        if (data != null) {
            SharedPreferences sp = context.getSharedPreferences(H_STROBE_DATA, Context.MODE_PRIVATE);
            // Both strobe fields come back as -1 when nothing has been saved.
            data.setActive(sp.getInt(H_STROBE_ACTIVE, -1));
            data.setSpeed(sp.getInt(H_STROBE_PROGRESS, -1));
        }
    }
}
