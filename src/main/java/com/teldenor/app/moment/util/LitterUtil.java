/*
 * Every helper fails quietly: the heap setters log and return when the runtime call is
 * unavailable, printHex stops at the array's end, and getVersionName returns an empty string when
 * the package lookup fails.
 */
package com.teldenor.app.moment.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Small helpers: the runtime's heap settings, hex logging and the package's version name.
 */
public class LitterUtil {

    public static void setTargetHeapUtilization(float utilization) {
        callRuntime("setTargetHeapUtilization", float.class, utilization);
    }

    public static void setMinHeapSize(long size) {
        callRuntime("setMinimumHeapSize", long.class, size);
    }

    // dalvik.system.VMRuntime is hidden; a runtime without the method is left as it is.
    private static void callRuntime(String name, Class<?> type, Object value) {
        try {
            Class<?> cls = Class.forName("dalvik.system.VMRuntime");
            // getRuntime is static, so invoke takes null as its receiver.
            Object runtime = cls.getMethod("getRuntime").invoke(null);
            Method method = cls.getMethod(name, type);
            method.invoke(runtime, value);
        } catch (Exception e) {
            Log.i("LitterUtil", name + " not available: " + e);
        }
    }

    public static void printHex(String tag, byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at whichever of length and bytes.length comes first, so an oversized
        // length prints the whole array, and a length of zero or less logs an empty line.
        for (int i = 0; i < length && i < bytes.length; i++) {
            // The mask gives a value from 0 to 255, so the byte -1 prints as ff.
            sb.append(String.format("%02x ", bytes[i] & 0xff));
        }
        // trim drops the space left after the last byte.
        Log.i(tag, sb.toString().trim());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
