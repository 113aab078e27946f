/*
 * Checks DeviceHelper's answers about device features, store presence, network kind and device id
 * against Robolectric shadow state. Each test arranges shadows for package features, resolve
 * infos, network infos, telephony type, secure settings or accounts, and then asserts how the
 * helper reads them. connectTo is public so other test classes can put the device on a chosen
 * network the same way.
 */
package com.alnolia.teenpattilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Puts the device on Wi-Fi or mobile, with the other one known and off, named as a device names them. */
  public static void connectTo(int type) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Both types get an entry, so a check on the other network finds it disconnected rather than
    // missing.
    for (int each : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
      NetworkInfo.State state = each == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
      // DetailedState.valueOf(state.name()) maps CONNECTED to DetailedState.CONNECTED and
      // DISCONNECTED likewise; the fourth argument marks the network as available.
      NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), each, 0, true, state);
      // newInstance takes no type name, so it is set by reflection; getTypeName then returns WIFI
      // or MOBILE.
      ReflectionHelpers.setField(info, "mTypeName", each == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
      shadowOf(manager).setNetworkInfo(each, info);
      if (each == type) {
        // Only the connected network becomes active, so getActiveNetworkInfo returns it.
        shadowOf(manager).setActiveNetworkInfo(info);
      }
    }
  }

  @Test
  public void reportsDeviceFacts() {
    PackageManager packageManager = app.getPackageManager();
    // Only a front camera is present, which separates "any camera" (true) from "rear camera"
    // (false).
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    assertTrue(DeviceHelper.hasCamera(app));
    assertFalse(DeviceHelper.hasRearCamera(app));
    assertEquals(1, DeviceHelper.getAppVersionCode(app));
    assertEquals(35, DeviceHelper.getDeviceSupportedApiVersion());
    assertFalse(DeviceHelper.isADMSupported());

    assertFalse(DeviceHelper.isAmazonDevice(app));
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.amazon.venezia";
    store.activityInfo.name = "com.amazon.venezia.Store";
    // Registering a resolver for this store's view link makes the link resolvable, and that turns
    // isAmazonDevice from false to true.
    shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=dummy")), store);
    assertTrue(DeviceHelper.isAmazonDevice(app));
  }

  @Test
  public void tellsTheKindOfNetwork() {
    connectTo(ConnectivityManager.TYPE_WIFI);
    assertTrue(DeviceHelper.isNetworkAvailable(app));
    assertTrue(DeviceHelper.hasWifiNetworkConnection(app));
    assertFalse(DeviceHelper.hasMobileNetworkConnection(app));

    connectTo(ConnectivityManager.TYPE_MOBILE);
    assertFalse(DeviceHelper.hasWifiNetworkConnection(app));
    assertTrue(DeviceHelper.hasMobileNetworkConnection(app));
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // EDGE counts as slow and LTE does not, while the mobile network stays active.
    shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
    assertTrue(DeviceHelper.isSlowNetwork(app));
    shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    assertFalse(DeviceHelper.isSlowNetwork(app));
  }

  @Test
  public void deviceIdFallsBackFromABlankAndroidIdToThePrimaryAccount() {
    // A valid ANDROID_ID is returned as it is.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("9774d56d682e549c", DeviceHelper.getDeviceId(app));

    // A blank id yields null until an account exists; then the account name becomes the device id.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
    assertNull(DeviceHelper.getDeviceId(app));
    shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    assertEquals("player@example.com", DeviceHelper.getDeviceId(app));
  }
}
