package com.alnolia.teenpattilive;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Asks Android for a runtime permission on behalf of the game; MainActivity.onRequestPermissionsResult
 * reports the answer to Unity.
 */
public class AlnoliaPermissionGranter {

	/**
	 * Indexed by the permission id the game passes.
	 */
	private static final String[] PERMISSIONS = {
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.GET_ACCOUNTS };

	public static void grantPermission(Activity activity, int permissionId) {
		// Below Marshmallow permissions are granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// There is no system dialog here, so the game gets the answer at once.
			UnityPlayer.UnitySendMessage("AlnoliaPermissionGranter", "permissionRequestCallbackInternal", "PERMISSION_GRANTED");
			return;
		}
		// permissionId is both the array index and the request code, and
		// onRequestPermissionsResult gets it back. An id outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		activity.requestPermissions(new String[] { PERMISSIONS[permissionId] }, permissionId);
	}
}
