/*
 * Handles the push library's callbacks. A registration id is handed to the running MainActivity as
 * its push token. Each message becomes a notification built by generateLinkNotification, whose tap
 * intent opens MainActivity carrying the optional link.
 */
package com.alnolia.teenpattilive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alnolia.teenpattilive.resources.R;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push service's registration id and messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Every notification posted here uses this one id, so each manager.notify replaces the one
	 * this class showed before.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	protected void onRegistered(Context context, String regId) {
		// mActivity is static; when no MainActivity instance is set, the registration id is
		// dropped.
		if (MainActivity.mActivity != null) {
			MainActivity.mActivity.setPushToken(regId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		generateLinkNotification(context, intent.getStringExtra("message"), intent.getStringExtra("link"), null);
	}

	/**
	 * Shows the message; tapping it opens MainActivity with the link, when given, as the intent's data.
	 */
	public static void generateLinkNotification(Context context, String message, String link, Bitmap image) {
		Intent intent = new Intent(context, MainActivity.class);
		if (link != null && link.length() > 0) {
			intent.setData(Uri.parse(link));
		}
		// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent with this intent instead
		// of keeping its old contents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setSmallIcon(R.drawable.icon_app)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app_large))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (image != null) {
			// With an image, the expanded view shows the picture with the message as summary;
			// without one, the notification stays plain text.
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(message));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
