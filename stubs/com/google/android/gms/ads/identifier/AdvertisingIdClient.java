// Stand-in for Google Play services' AdvertisingIdClient (not served): gives the all-zero id that
// a device gives with ad personalisation off.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

	/**
	 * This stub never blocks or throws; Play services throws on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {

		public String getId() {
			return "00000000-0000-0000-0000-000000000000";
		}
	}
}
