/*
 * Checks that the device, the context and the package named by GROUP_PLAY_PACKAGE_NAME can support
 * this SDK, and records the context in static state on success. initialize runs its checks in a
 * fixed order: vendor check, null context, Activity context, package lookup, then a minimum
 * version-code comparison. Each failing check throws, and mContext and bSgpInit are set only when
 * every check passes. The other methods return fixed answers: no feature is ever enabled, and the
 * version is 10000 / "1.0.000".
 */
package com.samsung.android.sdk.groupplay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Sgp implements SsdkInterface {
	private final String TAG = Sgp.class.getName();

	private final int SUPPORTED_MIN_GP_VERSION_CODE = 2005010;
	private final String GROUP_PLAY_PACKAGE_NAME = "com.samsung.groupcast";

	/**
	 * Static, so it is shared by every Sgp instance; only a fully successful initialize sets it to
	 * true.
	 */
	static boolean bSgpInit = false;
	static Context mContext = null;

	public Sgp() {
		Log.d(TAG, "[Sgp]");
	}

	public void initialize(Context context) throws SsdkUnsupportedException {
		Log.d(TAG, "[initialize]");

		if (SsdkVendorCheck.isSamsungDevice() == false) {
			Log.e(TAG, "[initialize] this devices is not Samsung device.");
			throw new SsdkUnsupportedException(
					"this devices is not Samsung device.",
					0);
		}
		if(context == null) {
			Log.e(TAG, "[initialize] illegal argument : null");
			throw new IllegalArgumentException("Illegal argument : null");
		}//if
		// Activity contexts are rejected, so callers must pass an application context, as
		// GalacticChordActivity does with getApplicationContext().
		if(context instanceof Activity) {
			Log.e(TAG, "[initialize] illegal argument : Activity Context");
			throw new IllegalArgumentException("Illegal argument : Activity Context");
		}
		
		PackageInfo pi = null;
		boolean isGpInstalled = false;
		
		try {
			// A missing package throws NameNotFoundException, which leaves pi null and sends
			// control to the "not installed" branch below.
			pi = context.getPackageManager().getPackageInfo(GROUP_PLAY_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}//try-catch
		
		if(pi!=null) {
			isGpInstalled = true;
		}//if

		if(isGpInstalled) {
			// The comparison is inclusive: a versionCode of 2005010 passes, while 2005009 throws
			// with error type 1.
			if(pi.versionCode >= SUPPORTED_MIN_GP_VERSION_CODE) {
				mContext = context;
				bSgpInit = true;
			}//if
			else {
				Log.e(TAG, "[initialize] Group Play's version is not compatible.");
				throw new SsdkUnsupportedException(
						"Group play version is not compatible.",
						1);
			}//else
		}//if
		else {
			Log.e(TAG, "[initialize] Group Play is not installed");
			throw new SsdkUnsupportedException(
					"Group play is not installed.",
					1);
		}//else
	}

	/**
	 * Returns false for every featureType, including ones that are not recognised.
	 */
	public boolean isFeatureEnabled(int featureType) {
		Log.e(TAG, "[isFeatureEnabled] this method is not supported.");
		return false;
	}

	public int getVersionCode() {
		Log.d(TAG, "[getVersionCode] 10000");
		return 10000;
	}

	public String getVersionName() {
		Log.d(TAG, "[getVersionName] 1.0.000");
		return "1.0.000";
	}
}
