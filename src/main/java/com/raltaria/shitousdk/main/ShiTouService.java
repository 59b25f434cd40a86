/*
 * A service that only logs its lifecycle. Because onBind returns null, the launch screen can start
 * it, but no client can bind to it.
 */
package com.raltaria.shitousdk.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ShiTouService extends Service {

	private static final String TAG = "ShiTouService";
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return null;
	}
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
	}
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

}
