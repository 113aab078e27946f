/*
 * Follows the push path from broadcast to visible result. push sends an intent to the manifest's
 * receiver, drains the main looper, then runs the GCMIntentService that the receiver started, as
 * Android would. The tests check three flows: registration requested on the first MainActivity
 * start, the resulting token seen by later activities, and notifications from push messages and
 * from the game.
 */
package com.alnolia.teenpattilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alnolia.teenpattilive.resources.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Delivers an intent of the push service as Android does, through the manifest's receiver. */
  private void push(Intent intent) {
    // The broadcast only queues a service start. Idling lets the receiver run; building and
    // handling that service then runs onRegistered or onMessage synchronously.
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
    Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
  }

  private Notification posted() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notifications share one id, so after each post the first entry is the latest notification.
    return shadowOf(manager).getAllNotifications().get(0);
  }

  @Test
  public void registrationBecomesThePushToken() {
    MainActivity activity = MainActivityTest.start(MainActivityTest.launcher(null));
    // Starting the activity sends a register request with the sender id, and the token stays null
    // until a registration arrives.
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
    assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
    assertNull(activity.getPushToken());

    // The registration_id reaches the running activity as its push token.
    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
    assertEquals("reg-1", activity.getPushToken());

    // A later activity sees the same token, and no new register request is started once a token is
    // known.
    MainActivity later = MainActivityTest.start(MainActivityTest.launcher(null));
    assertEquals("reg-1", later.getPushToken());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void messageNotificationOpensItsLink() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcher(null)).setup();
    // Clears the register request from setup so push picks up the service started by the message.
    shadowOf(app).clearStartedServices();

    push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your table is ready").putExtra("link", MainActivityTest.LINK));
    Notification notification = posted();
    // The title is the application label, and the text is the message.
    assertEquals("Card Game", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your table is ready", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.icon_app, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());

    // Delivering the notification's saved intent as a new intent makes its link the stored link.
    controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(MainActivityTest.LINK, controller.get().seturl());
  }

  @Test
  public void gameNotificationShowsMessage2WithItsImage() {
    MainActivity activity = MainActivityTest.start(MainActivityTest.launcher(null));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 8×8 PNG supplies the image bytes.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

    // The first argument is ignored; the second becomes the text and the bytes become the big
    // picture.
    activity.showActionBarNotification("unused", "Bonus chips", png.toByteArray());
    assertEquals("Bonus chips", posted().extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
    // A null image gives a plain notification, and with no link the tap intent carries no data.
    activity.showActionBarNotification("unused", "Daily reward", null);
    assertEquals("Daily reward", posted().extras.getString(Notification.EXTRA_TEXT));
    assertNull(posted().extras.get(Notification.EXTRA_PICTURE));
    assertNull(shadowOf(posted().contentIntent).getSavedIntent().getData());
  }
}
