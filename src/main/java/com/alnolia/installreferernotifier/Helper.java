/*
 * Gathers device, network and app facts and signing values for the install notifier. Most methods
 * are thin wrappers that pass the Context on to DeviceHelper, or read Android settings and system
 * services directly. The two hashing helpers share toHex, so MD5 and HMAC-SHA256 results both come
 * out as lowercase hex with two digits per byte. getAdvertisingId is the only asynchronous step.
 * It reads the id on a new background thread and posts the result to the main looper, where
 * InstallReferrerNotifier's advertisingIdCallback receives it.
 */
package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alnolia.teenpattilive.DeviceHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device, app and signing helpers for InstallReferrerNotifier.
 */
class Helper {

	/**
	 * Loads the label through the package manager, so a label given as a resource comes back
	 * resolved for the current locale.
	 */
	static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	static boolean isStringNullOrEmpty(String value) {
		// True only for null or a zero-length string; a blank string such as " " counts as
		// non-empty.
		return value == null || value.length() == 0;
	}

	static String getDeviceId(Context context) {
		return DeviceHelper.getDeviceId(context);
	}

	static String getAndroidId(Context context) {
		// Reads ANDROID_ID straight from secure settings, without the blank-id fallback that
		// DeviceHelper.getDeviceId applies.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static boolean isNetworkAvailable(Context context) {
		return DeviceHelper.isNetworkAvailable(context);
	}

	static String getOperator(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name comes from the telephony system service as reported for the current
		// network.
		return manager.getNetworkOperatorName();
	}

	static String getAppVersionName(Context context) {
		return DeviceHelper.getAppVersionName(context);
	}

	static String getDeviceOEM() {
		return DeviceHelper.getDeviceOEM();
	}

	static String getDeviceModel() {
		return DeviceHelper.getDeviceModel();
	}

	static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The active network's type name, such as WIFI or MOBILE; empty with no active network.
	 */
	static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	/**
	 * The permissions the manifest asks for that the app holds, comma-separated.
	 */
	static String getAllowedPermissions(Context context) {
		StringBuilder allowed = new StringBuilder();
		try {
			// GET_PERMISSIONS is what fills requestedPermissions; without that flag the array is
			// not populated and the result stays empty.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// The array is null when the manifest requests no permissions, and the result is then
			// "".
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
						// The comma goes only before the second and later entries. For example,
						// requesting A, B and C with A and C granted gives "A,C".
						allowed.append(allowed.length() > 0 ? "," : "").append(permission);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, the error is only logged and the string built
			// so far is returned.
			e.printStackTrace();
		}
		return allowed.toString();
	}

	static String calculateMD5Hash(String value) {
		try {
			// The value is encoded as UTF-8 before hashing, and the 16-byte digest becomes 32 hex
			// characters. Any exception, including one from a null value, is logged and yields "".
			return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e("Helper", e.toString());
			return "";
		}
	}

	/**
	 * HMAC-SHA256 of data under key, in lowercase hex.
	 */
	static String getSignature(String key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key is encoded as UTF-8 bytes. Unlike calculateMD5Hash, any failure here propagates
		// to the caller instead of being turned into "".
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		// The 32-byte MAC becomes 64 hex characters.
		return toHex(mac.doFinal(data.getBytes("UTF-8")));
	}

	/**
	 * Reads the advertising id off the main thread and hands it to the notifier on the main thread,
	 * which then sends the pending request.
	 */
	static void getAdvertisingId(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as "" so the callback still runs, with an empty id, when reading the id
				// throws.
				String id = "";
				try {
					id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				} catch (Exception e) {
					Log.e("Helper", e.toString());
				}
				// A final copy is needed because the inner Runnable captures it.
				final String advertisingId = id;
				// Posting through a main-looper Handler makes the callback run on the main thread,
				// not on this background thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						InstallReferrerNotifier.getInstance().advertisingIdCallback(advertisingId);
					}
				});
			}
		}).start();
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns the signed byte into 0–255, so -1 prints as "ff" instead of
			// a sign-extended value. %02x pads, so 10 prints as "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
