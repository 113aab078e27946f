/*
 * Exercises InstallReferrerNotifier end to end against a local InstallTracker server. Each test
 * fixes ANDROID_ID, starts the tracker on a free port and points the notifier at it through a
 * system property. It then drives notifyInstall or notifyUser and inspects three things: the forms
 * the tracker received, the stored install_notified flag, and the messages logged under the Unity
 * tag. Because sends finish on other threads, tests wait with Unity.await or drain the main looper
 * before asserting.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.alnolia.teenpattilive.DeviceHelperTest;
import com.alnolia.teenpattilive.Unity;

import installtracker.InstallTracker;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerNotifierTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final InstallReferrerNotifier notifier = InstallReferrerNotifier.getInstance();
  private InstallTracker tracker;

  @Before
  public void startTracker() throws Exception {
    // A fixed ANDROID_ID keeps the device-derived fields the same across runs.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    tracker = new InstallTracker(0);
    // Port 0 lets the tracker pick a free port, which port() then reports. The property is cleared
    // in stopTracker so later tests don't inherit it.
    System.setProperty("installreferernotifier.url", "https://localhost:" + tracker.port() + "/it.php");
  }

  @After
  public void stopTracker() {
    tracker.stop();
    System.clearProperty("installreferernotifier.url");
  }

  private boolean notified() {
    // Reads the flag straight from the notifier's private preferences; false until a send has been
    // recorded there.
    return app.getSharedPreferences(InstallReferrerNotifier.PREFS_PRIVATE, Context.MODE_PRIVATE).getBoolean("install_notified", false);
  }

  private String lastForm() {
    // The most recent form; this throws if the tracker received none.
    return tracker.forms.get(tracker.forms.size() - 1);
  }

  @Test
  public void installIsSentOnceAndTheReferrerBroadcastIsSentToo() throws Exception {
    // With no referrer supplied, the form carries NO_REF as the referral.
    notifier.notifyInstall(app, "organic");
    Unity.await(this::notified);
    assertTrue(Unity.messages().contains("GameController.LogFlurryEvent(installnotifier_install_success)"));
    assertTrue(lastForm().contains("&referral=NO_REF&app=Card%20Game&"));
    assertTrue(lastForm().contains("&source=organic&"));

    // A second organic notify after the flag is set sends nothing. Idling the main looper lets any
    // queued work run before the count is checked.
    notifier.notifyInstall(app, "organic");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, tracker.forms.size());

    // The broadcast reaches InstallReferrerReceiver, which passes true as the last argument, so a
    // second form is sent despite the flag. The referral arrives URL-encoded, with "=" as %3D.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
    Unity.await(() -> Collections.frequency(Unity.messages(), "GameController.LogFlurryEvent(installnotifier_install_success)") == 2);
    assertEquals(2, tracker.forms.size());
    assertTrue(lastForm().contains("&referral=utm_source%3Dads&"));
    assertTrue(lastForm().contains("&source=install_referrer&"));
  }

  @Test
  public void offlineNothingIsSent() {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, nothing is sent, the flag stays unset and the network type reads "".
    shadowOf(manager).setActiveNetworkInfo(null);

    notifier.notifyInstall(app, "organic");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tracker.forms.isEmpty());
    assertFalse(notified());
    assertEquals("", notifier.getAppNetworkType(app));
  }

  @Test
  public void trackerDownIsReportedAsError() throws Exception {
    // Stopping the tracker first makes the send fail. The failure must be logged as the error
    // event and leave the flag unset.
    tracker.stop();

    notifier.notifyInstall(app, "organic");
    Unity.await(() -> Unity.messages().contains("GameController.LogFlurryEvent(installnotifier_install_error)"));
    assertFalse(Unity.messages().contains("GameController.LogFlurryEvent(installnotifier_install_success)"));
    assertFalse(notified());
  }

  @Test
  public void userIsSentWithTheGuestTokenOrTheFacebookToken() throws Exception {
    // The expected guest token is the MD5 of this fixed string as 32 lowercase hex digits. %032x
    // zero-pads, so a digest with a leading zero byte still gives 32 digits.
    String guest = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("zeltra42guest".getBytes("UTF-8"))));

    // With a null fb token, the guest token fills both guestToken and token, and token_type is
    // guest.
    notifier.notifyUser(app, "friend", "42", null);
    Unity.await(() -> Unity.messages().contains("GameController.LogFlurryEvent(installnotifier_login_success)"));
    assertTrue(lastForm().contains("&user=42&fbToken=&guestToken=" + guest + "&token_type=guest&token=" + guest + "&"));
    assertTrue(lastForm().contains("&source=&version=1.0&referral=friend&"));

    // With a token given, guestToken is empty, token_type becomes facebook and the token field
    // carries the given token.
    notifier.notifyUser(app, "friend", "42", "fb-token");
    Unity.await(() -> tracker.forms.size() == 2);
    assertTrue(lastForm().contains("&user=42&fbToken=fb-token&guestToken=&token_type=facebook&token=fb-token&"));
  }

  @Test
  public void appNetworkTypeIsTheActiveNetworksType() {
    // Wi-Fi made active through DeviceHelperTest, so the reported type is its name, WIFI.
    DeviceHelperTest.connectTo(ConnectivityManager.TYPE_WIFI);
    assertEquals("WIFI", notifier.getAppNetworkType(app));
  }
}
