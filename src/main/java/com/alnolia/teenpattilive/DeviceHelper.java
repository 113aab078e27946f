package com.alnolia.teenpattilive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

/**
 * Static helpers for device identity, hardware features and network state.
 */
public class DeviceHelper {

	/**
	 * Returns the unique device ID, for example,the IMEI for GSM and the MEID
	 * or ESN for CDMA phones, on devices below Marshmallow.
	 * 
	 * In case ID is not available or failure due to other reason, uses
	 * Settings.Secure.ANDROID_ID.
	 * 
	 * In case ANDROID_ID is not available uses the primary Google account
	 * associated with the device.
	 * 
	 * @param context
	 * @return the unique general device ID
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		// The telephony device ID is only read below Marshmallow; on newer versions the ANDROID_ID
		// fallback is tried directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.i("Device", "Device NOT MARSHMALLOW");
			try {
				TelephonyManager tMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tMgr != null) {
					Log.i("Device", tMgr.getDeviceId());
					deviceId = tMgr.getDeviceId();
				}
			} catch (Exception ex) {
				Log.i("Device", "EXCEPTION" + ex.toString());
			}
		}
		// A blank or whitespace-only ID counts as missing.
		if (deviceId == null || deviceId.trim().equals("")) {
			Log.i("Device", "DeviceID is NULL");

			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (deviceId == null || deviceId.trim().equals("")) {
				// May still return null when no Google account exists.
				deviceId = getPrimaryAccount(context);
			}
		}
		return deviceId;
	}

	/**
	 * Returns null when the context is null or the package cannot be found.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			if (context != null)
				versionName = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns the device model name.
	 * 
	 * @return the model, or an empty string on failure
	 */
	public static String getDeviceModel() {
		try {
			return android.os.Build.MODEL;

		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getDeviceOEM() {
		try {
			return android.os.Build.MANUFACTURER;

		} catch (Exception e) {
			return "";
		}
	}
	
	public static boolean isADMSupported() {
		return  false;
	}

	/**
	 * Takes the first account of type "com.google", or returns null if there are none.
	 */
	private static String getPrimaryAccount(Context context) {
		
		AccountManager manager = AccountManager.get(context);
		Account[] accts = manager.getAccountsByType("com.google");
		if (accts != null && accts.length > 0) {
			return accts[0].name;
		}
		return null;
	}

	/**
	 * Tells whether this device has the hardware and software required for
	 * using the camera. For a rear or front camera, specific methods respect.
	 * 
	 * @param context
	 * @return true if device has a front or rear camera
	 */
	public static boolean hasCamera(Context context) {
		return hasRearCamera(context) || hasFrontCamera(context);
	}

	/**
	 * Tells whether this device has the hardware and software required for
	 * using the rear camera.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasRearCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Tells whether this device has the hardware and software required for
	 * using the front camera.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasFrontCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FRONT);
	}

	/*
	 * Tells whether an activity can handle the Amazon app store scheme.
	 */
	public static boolean isAmazonDevice(Context context) {
		// The "s=dummy" query exists only so the URI is well formed; only whether any activity
		// resolves it matters.
		Uri uri = Uri.parse("amzn://apps/android?s=dummy");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> activities = context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	/**
	 * Check network connectivity.
	 * 
	 * @param context
	 * @return True if network is connected false otherwise.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null context fails fast with a message instead of failing later inside a system
		// service call.
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Check network is slow GPRS,EDGE,CDMA.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSlowNetwork(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();
		// Only GPRS, EDGE and CDMA count as slow; every other network type, including unknown,
		// returns false.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return true;
		default:
			return false;
		}

	}

	/**
	 * Check WIFI Network
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasWifiNetworkConnection(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		boolean res = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
		// Matches by type name, ignoring case, and stops at the first connected WIFI entry.
		for (NetworkInfo networkState : networkInfo) {
			String typeName = networkState.getTypeName();
			if (typeName.equalsIgnoreCase("WIFI") && networkState.isConnected()) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Check Mobile Network
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasMobileNetworkConnection(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		boolean res = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
		for (NetworkInfo networkState : networkInfo) {
			String typeName = networkState.getTypeName();
			// Same scan as the WIFI check, but for entries whose type name is "MOBILE".
			if (typeName.equalsIgnoreCase("MOBILE")
					&& networkState.isConnected()) {
				res = true;
				break;
			}
		}
		return res;
	}
	

	/*
	 * This method is used to get the dynamic version of the app
	 */
	public static int getAppVersionCode(Context context) {
		try {
			if (context != null)
				return context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// -1 signals a null context or a missing package, since real version codes are positive.
		return -1;
	}

	public static int getDeviceSupportedApiVersion() {
		return android.os.Build.VERSION.SDK_INT;	
	}
}
