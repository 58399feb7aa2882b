/*
 * Holds a partial wake lock from onCreate until onDestroy, keeping the CPU awake while the service
 * lives, and stops itself at once when no user is logged in. It cannot be bound, since onBind
 * returns null.
 */
package com.melronor.ima.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.support.ImaSupport;

public class BootService extends Service {
	private static final String TAG = "BootService";

	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		mWakeLock.acquire();
		// The wake lock is already held here, so after stopSelf it is onDestroy that releases it.
		if (!getImaSupport().isLoggedIn()) {
			stopSelf();
			return;
		}

	}

	private ImaSupport getImaSupport() {
		return ImaApplication.mSupport;
	}


	@Override
	public void onDestroy() {
		mWakeLock.release();
		super.onDestroy();
	}

	public static void scedule(Context context) {
	}
}
