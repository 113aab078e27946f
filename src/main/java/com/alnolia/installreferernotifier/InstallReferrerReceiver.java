package com.alnolia.installreferernotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the Play Store's install referrer broadcast and has it stored and sent, even after an
 * earlier notify.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final String SOURCE = "install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The final true lets this broadcast send again, even after an install was already
		// notified.
		InstallReferrerNotifier.getInstance().notifyInstall(context, intent.getStringExtra("referrer"), SOURCE, true);
	}
}
