/*
 * Hands two heap settings to LitterUtil once, in onCreate, when the application process starts.
 */
package com.teldenor.app.moment;

import android.app.Application;

import com.teldenor.app.moment.util.LitterUtil;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LitterUtil.setTargetHeapUtilization(0.7f);
		LitterUtil.setMinHeapSize(1024 * 1024 * 8);
	}
}
