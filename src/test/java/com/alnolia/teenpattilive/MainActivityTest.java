/*
 * Drives MainActivity through Robolectric to check how it talks to the game and to the system. It
 * covers launch and new-intent links, app-link referrals and the connectivity receiver. It also
 * covers number formatting before and after setLocale, immersive-mode timing, sharing, permission
 * answers and ActivityStarterImpl's request-code bookkeeping. Game messages are read back with
 * Unity.messages. launcher and start are package-visible so PushTest starts activities the same
 * way.
 */
package com.alnolia.teenpattilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static final String LINK = "https://game.example/join?room=7";

  static Intent launcher(String link) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // The link, when given, becomes the launch intent's data, as a deep link would arrive.
    return link == null ? intent : intent.setData(Uri.parse(link));
  }

  static MainActivity start(Intent intent) {
    // setup() takes the activity through create, start and resume, so launch-time work has run
    // before any assertion.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void startReadsTheLaunchLinkAndRegistersTheNetworkReceiver() {
    MainActivity activity = start(launcher(LINK));

    assertSame(activity, MainActivity.GetActivity());
    assertEquals(LINK, activity.seturl());
    boolean registered = false;
    // Looks through every registered receiver for a NetworkChangedReceiver whose filter includes
    // CONNECTIVITY_ACTION.
    for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      registered |= wrapper.broadcastReceiver instanceof MainActivity.NetworkChangedReceiver
          && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    assertTrue(registered);
  }

  @Test
  public void connectivityChangeTellsTheGame() {
    MainActivity activity = start(launcher(null));
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    assertTrue(activity.isNetworkAvailable());
    // Each broadcast, once the main looper is idled, sends one OnNetworkChange with the
    // availability at that moment: true first, then false after the active network is cleared.
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(manager).setActiveNetworkInfo(null);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(activity.isNetworkAvailable());
    assertEquals(List.of("GameController.OnNetworkChange(true)", "GameController.OnNetworkChange(false)"), Unity.messages());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void formatsInUsDollarsUntilTheLocaleIsSet() {
    MainActivity activity = start(launcher(null));

    // Even under a German device locale, formatting follows US rules until setLocale: no grouping
    // without currency, "$1,234,567" with it, and 12.345f rounds to "12.35".
    assertEquals("1234567", activity.formatNumberWithoutCurrency(1234567));
    assertEquals("$1,234,567", activity.formatNumber(1234567));
    assertEquals("12.35", activity.formatNumberWithoutCurrencyInFloat(12.345f));
    activity.setLocale();
    // After setLocale the German rules apply: "." groups digits and "," marks decimals. The
    // non-breaking space that the currency format puts before the euro sign is replaced so the
    // comparison uses a plain space.
    assertEquals("1.234.567 €", activity.formatNumber(1234567).replace('\u00a0', ' '));
    assertEquals("1.234.567", activity.formatNumberWithoutCurrency(1234567));
    assertEquals("12,35", activity.formatNumberWithoutCurrencyInFloat(12.345f));

    // An address needs a domain after "@"; an empty string is rejected.
    assertTrue(NumberFormatter.isValidEmail("player@example.com"));
    assertFalse(NumberFormatter.isValidEmail("player@"));
    assertFalse(NumberFormatter.isValidEmail(""));
  }

  @Test
  public void focusTurnsOnImmersiveFullScreenAfter100ms() {
    MainActivity activity = start(launcher(null));
    View decor = activity.getWindow().getDecorView();
    int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // Gaining focus schedules the immersive flags after a delay. At 99 ms none of the four flags
    // is set; at 100 ms all four are.
    activity.onWindowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
    assertEquals(0, decor.getSystemUiVisibility() & immersive);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
  }

  @Test
  public void newIntentLinkCarriesItsStringExtras() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher(LINK)).setup();
    MainActivity activity = controller.get();

    // A new intent with no data leaves the stored link unchanged.
    controller.newIntent(new Intent().putExtra("ignored", 1));
    assertEquals(LINK, activity.seturl());
    // With a link, string extras are appended as &key=value with the value URL-encoded ("a b"
    // becomes a%20b); the int extra is left out.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).putExtra("ref", "a b").putExtra("level", 3));
    assertEquals(LINK + "&ref=a%20b", activity.seturl());
    // removeurl returns null and clears the stored link, so seturl then gives null.
    assertNull(activity.removeurl());
    assertNull(activity.seturl());
    // decodeUrl undoes the percent-encoding.
    assertEquals("ref=a b", activity.decodeUrl("ref=a%20b"));
  }

  @Test
  public void appLinkGivesTheReferralOfItsTarget() {
    Bundle appLinkData = new Bundle();
    appLinkData.putString("target_url", "https://game.example/invite?referral=FRIEND42");
    Intent intent = launcher("https://applinks.example/x").putExtra("al_applink_data", appLinkData);

    // The referral comes from target_url inside the al_applink_data bundle. A plain link with a
    // referral parameter but no such bundle gives null.
    assertEquals("FRIEND42", start(intent).getAppLinkFromBoltLibrary());
    assertNull(start(launcher("https://game.example/?referral=CODE7")).getAppLinkFromBoltLibrary());
  }

  @Test
  public void sharesOnWhatsAppOnlyWhenInstalled() throws Exception {
    MainActivity activity = start(launcher(null));
    // Starting an intent that no activity resolves now fails, which is the case the first share
    // reports as "error".
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

    assertEquals("error", activity.shareOnWatsApp("Join", "my table"));
    // Registering the messaging app's picker for ACTION_SEND with text/plain makes the share
    // intent resolve, so the share reports "success".
    ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsApp);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
    assertEquals("success", activity.shareOnWatsApp("Join", "my table"));
    // The shared text is the title and the message joined by a newline.
    assertEquals("Join\nmy table", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareOpensAChooser() {
    MainActivity activity = start(launcher(null));

    // The title and message are concatenated with no separator added, so the leading space in " my
    // table" is what separates the words.
    activity.share("Join", " my table");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("Join my table", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void permissionAnswerReachesTheGame() {
    MainActivity activity = start(launcher(null));

    // Permission id 0 selects READ_PHONE_STATE and is also the request code.
    activity.grantPermission(0);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(List.of(android.Manifest.permission.READ_PHONE_STATE), List.of(request.requestedPermissions));
    // A granted result is reported as PERMISSION_GRANTED. An empty result, as when a request is
    // interrupted, is reported as PERMISSION_DENIED.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

    assertEquals(List.of("AlnoliaPermissionGranter.permissionRequestCallbackInternal(PERMISSION_GRANTED)",
        "AlnoliaPermissionGranter.permissionRequestCallbackInternal(PERMISSION_DENIED)"), Unity.messages());
  }

  @Test
  public void activityResultReachesItsListenerOnce() {
    MainActivity activity = start(launcher(null));
    List<Integer> results = new ArrayList<>();

    // The listener is dropped after its first result, so the second result for the same request is
    // not delivered.
    activity.startActivityForResult(new Intent("pick"), (resultCode, data) -> results.add(resultCode));
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);

    assertEquals(List.of(Activity.RESULT_OK), results);
  }

  @Test
  public void requestCodesSkipCodesInUseAndWrapAround() throws Exception {
    MainActivity activity = start(launcher(null));
    // A fresh starter whose counter starts at 1000; the counter is reached by reflection to force
    // the edge cases.
    ActivityStarterImpl starter = new ActivityStarterImpl(activity);
    java.lang.reflect.Field next = ActivityStarterImpl.class.getDeclaredField("mNextRequestCode");
    next.setAccessible(true);

    assertEquals(1000, startFor(starter, activity));
    // Setting the counter back to 1000 while 1000 is still pending makes the starter skip to 1001.
    next.setInt(starter, 1000);
    assertEquals(1001, startFor(starter, activity));
    // Integer.MAX_VALUE is used as it is, and the next code wraps to 0 instead of overflowing to a
    // negative value.
    next.setInt(starter, Integer.MAX_VALUE);
    assertEquals(Integer.MAX_VALUE, startFor(starter, activity));
    assertEquals(0, startFor(starter, activity));
    // An unknown code returns false; pending code 1000 returns true and is consumed.
    assertFalse(starter.onActivityResult(999, Activity.RESULT_OK, null));
    assertTrue(starter.onActivityResult(1000, Activity.RESULT_OK, null));
  }

  private static int startFor(ActivityStarterImpl starter, Activity activity) {
    // Starts with a no-op listener and reports the request code the shadow recorded.
    starter.startActivityForResult(new Intent("pick"), (resultCode, data) -> { });
    return shadowOf(activity).getNextStartedActivityForResult().requestCode;
  }
}
