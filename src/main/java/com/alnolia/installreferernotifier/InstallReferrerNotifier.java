/*
 * Builds a form-encoded report about the device, the app and the install referrer or the logged-in
 * user, signs it, and POSTs it over HTTPS on a background AsyncTask. Each outcome is stored as a
 * flag in the "REFERRERS" SharedPreferences and reported to Unity as an event. notifyInstall and
 * notifyUser both reset the two callback flags, rebuild paramsToSend and call locationCallback
 * with fixed coordinates. They then either ask Helper for the advertising id or pass the cached
 * one to advertisingIdCallback, which is the only caller of executeTask. All of this state lives
 * on one shared instance, so two calls that overlap overwrite each other's body and task.
 */
package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class InstallReferrerNotifier {
	private static final String INSTALL_REFERRERS_KEY = "com.alnolia.installreferernotifier.referrers";
	private static final String USER_NOTIFIED_KEY = "com.alnolia.installreferernotifier.user";

	static final String PREFS_PRIVATE = "REFERRERS";
	/**
	 * Created eagerly and returned by getInstance, so every caller shares paramsToSend,
	 * installReferrerTask, context_ and advertisingId.
	 */
	private static final InstallReferrerNotifier notifier_ = new InstallReferrerNotifier();
	/**
	 * Default endpoint; executeTask lets the system property "installreferernotifier.url" replace
	 * it.
	 */
	private static final String NOTIFY_URL = "https://install-tracker.example/it.php";

	private static final String PLATFORM = "android";
	private static final String SERVER_NOTIFIED_KEY = "install_notified";
	/**
	 * Sent as the referral when nothing non-empty is stored.
	 */
	private static final String NO_REFERRER = "NO_REF";

	private static String signatureKey = "";
	private static String userIds = "";
	/**
	 * Sent as it_version on both the install and the user requests.
	 */
	private static String installTrackVersion = "2.0";

	/**
	 * Grows in a fixed order: a base query from a notify call, then lat/long, then advid, then
	 * sig. Each notify call starts it again with String.format, which drops the previous body.
	 */
	private String paramsToSend = "";

	/**
	 * Static send gates: executeTask runs only after both flags are true. Each notify call clears
	 * them first.
	 */
	private static boolean isLocationCallbackReceived = false;
	private static boolean isAdvIdCallbackReceived = false;

	private Context context_;
	private InstallNotifyTask installReferrerTask;
	/**
	 * Cached by advertisingIdCallback, so later notify calls skip the Helper lookup and send at
	 * once.
	 */
	private String advertisingId = "";

	public static InstallReferrerNotifier getInstance() {
		return notifier_;
	}

	public void notifyInstall(final Context context, final String source) {
		notifyInstall(context, source, Helper.getApplicationName(context.getApplicationContext()));
	}
	public void notifyInstall(final Context context, final String source, final String appName) {
		String referrer = getStoredReferrer(context);
		// An empty stored value becomes NO_REF. forceNotify is false, so nothing is sent once an
		// earlier report has succeeded.
		referrer = Helper.isStringNullOrEmpty(referrer) ? NO_REFERRER : referrer;
		notifyInstall(context, referrer, source, appName, false);
	}
	void notifyInstall(final Context context, final String referrer, final String source, final boolean forceNotify) {
		notifyInstall(context, referrer, source, Helper.getApplicationName(context.getApplicationContext()), forceNotify);
	}

	void notifyInstall(final Context context, final String referrer, final String source, final String appName, final boolean forceNotify) {
		context_ = context;
		final Context appContext = context.getApplicationContext();

		String deviceId = Helper.getDeviceId(appContext);
		String androidId = Helper.getAndroidId(appContext);

		// Cleared before the early return, so a skipped call still resets both gates.
		isAdvIdCallbackReceived = false;
		isLocationCallbackReceived = false;

		// The stored flag is true only after a successful POST; forceNotify bypasses it.
		if (isServerNotified(appContext) && !forceNotify)
			return;

		// Stored before the network check, so a later public notifyInstall reuses this referrer
		// even when this call goes offline.
		storeReferrer(appContext, referrer);

		if (!Helper.isNetworkAvailable(appContext)) {
			// Writing false keeps later unforced calls retrying.
			setNotifiedServer(appContext, false);
			return;
		}

		installReferrerTask = new InstallNotifyTask(true);
		installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
			@Override
			public void onCompleted(boolean result) {
				// Runs on the UI thread after the POST. Writing true blocks later unforced install
				// reports.
				setNotifiedServer(appContext, result);
			}
		});


		try {
			// URLEncoder turns spaces into '+', while Uri.encode below uses %20. If encoding
			// fails, the raw deviceId is sent.
			deviceId = URLEncoder.encode(deviceId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Here token and token_type are always empty; notifyUser fills them.
		paramsToSend = String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&referral=%s&app=%s&operator=%s&source=%s&platform=%s&version=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&token=%s&token_type=%s&it_version=%s&allPermissions=%s",
				deviceId, Uri.encode(androidId), Uri.encode("androidId"), Uri.encode(userIds), Uri.encode(referrer), Uri.encode(appName), Uri.encode(Helper.getOperator(appContext)), Uri.encode(source), Uri.encode(PLATFORM), Uri.encode(Helper.getAppVersionName(appContext)), Uri.encode(Helper.getDeviceOEM()), Uri.encode(Helper.getDeviceModel()),
				Uri.encode(Helper.getDeviceOSVersion()), Uri.encode(Helper.getNetworkType(appContext)), Uri.encode(""), Uri.encode(""), Uri.encode(installTrackVersion), Uri.encode(Helper.getAllowedPermissions(context)));
		// Appends empty user, fbToken and guestToken keys, so the install body carries the same
		// keys as the user body.
		paramsToSend = String.format("%s&%s=%s&%s=%s&%s=%s", paramsToSend, "user", "", "fbToken", "", "guestToken", "");

		// location is not collected; placeholder coordinates are sent
		locationCallback("0.0", "0.0");

		// the request is sent once the advertising id is available
		if (Helper.isStringNullOrEmpty(advertisingId)) {
			// Sends nothing by itself. The request goes out only when advertisingIdCallback is
			// later invoked.
			Helper.getAdvertisingId(appContext);
		} else {
			// locationCallback has already set its flag, so this path sends immediately.
			advertisingIdCallback(advertisingId);
		}
	}
	public String getAppNetworkType(Context context) {
		return Helper.getNetworkType(context);
	}

	public void notifyUser(final Context context, final String referral, final String userid, final String fbtoken) {
		notifyUser(context, Helper.getApplicationName(context.getApplicationContext()), referral, userid, fbtoken);
	}

	public void notifyUser(final Context context, final String appName, final String referral, final String userid, final String fbtoken) {
		// A null or empty fbtoken selects "guest", any other value "facebook".
		notifyUser(context, appName, referral, userid, fbtoken, Helper.isStringNullOrEmpty(fbtoken) ? "guest" : "facebook");
	}

	/**
	 * Reads no stored flag, so each call with network access builds a new request.
	 */
	public void notifyUser(final Context context, String appName, final String referral, String userid, final String fbtoken, final String tokenType) {
		context_ = context;
		appName = appName == null ? Helper.getApplicationName(context.getApplicationContext()) : appName;

		isAdvIdCallbackReceived = false;
		isLocationCallbackReceived = false;

		String fbToken = "";
		String guestToken = "";
		String token = "";

		if (!Helper.isStringNullOrEmpty(fbtoken)) {
			fbToken = fbtoken;
			token = fbToken;
		} else {
			// Without a Facebook token, the token is an MD5 hash of a fixed format with userid
			// inserted. For example, userid "42" hashes the string with "42" in place of %s.
			// guestToken and token then hold the same value.
			guestToken = Helper.calculateMD5Hash(String.format("zeltra%sguest", userid));
			token = guestToken;
		}

		final Context appContext = context.getApplicationContext();

		String deviceId = Helper.getDeviceId(appContext);
		String androidId = Helper.getAndroidId(appContext);
		String allPermissions = Helper.getAllowedPermissions(context);

		// Offline, this returns without recording anything, unlike the install path.
		if (!Helper.isNetworkAvailable(appContext))
			return;

		installReferrerTask = new InstallNotifyTask(false);
		installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
			@Override
			public void onCompleted(boolean result) {
				// Records the result under USER_NOTIFIED_KEY, separate from the install flag.
				setUserNotifiedOnServer(appContext, result);
			}
		});

		try {
			deviceId = URLEncoder.encode(deviceId, "UTF-8");
			userid = URLEncoder.encode(userid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// userid is inserted as URLEncoder produced it, without Uri.encode; source is sent empty.
		paramsToSend = String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&app=%s&user=%s&fbToken=%s&guestToken=%s&token_type=%s&token=%s&operator=%s&platform=%s&source=%s&version=%s&referral=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&allPermissions=%s&it_version=%s",
				deviceId, Uri.encode(androidId), Uri.encode("androidId"), Uri.encode(userIds), Uri.encode(appName), userid, Uri.encode(fbToken), Uri.encode(guestToken)
				, Uri.encode(tokenType), Uri.encode(token), Uri.encode(Helper.getOperator(appContext)), Uri.encode(PLATFORM), Uri.encode(""), Uri.encode(Helper.getAppVersionName(appContext)),
				Uri.encode(referral), Uri.encode(Helper.getDeviceOEM()), Uri.encode(Helper.getDeviceModel()), Uri.encode(Helper.getDeviceOSVersion()), Uri.encode(Helper.getNetworkType(appContext)), Uri.encode(allPermissions), Uri.encode(installTrackVersion));

		// location is not collected; placeholder coordinates are sent
		locationCallback("0.0", "0.0");

		// the request is sent once the advertising id is available
		if (Helper.isStringNullOrEmpty(advertisingId)) {
			Helper.getAdvertisingId(appContext);
		} else {
			advertisingIdCallback(advertisingId);
		}

	}

	private void storeReferrer(final Context context, final String referrer) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(INSTALL_REFERRERS_KEY, referrer);

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private String getStoredReferrer(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

		return prefs.getString(INSTALL_REFERRERS_KEY, "");
	}

	private void setNotifiedServer(final Context context, final boolean notified) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SERVER_NOTIFIED_KEY, notified);

		editor.commit();
	}

	private boolean isServerNotified(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

		return prefs.getBoolean(SERVER_NOTIFIED_KEY, false);
	}

	private void setUserNotifiedOnServer(final Context context, final boolean notified) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(USER_NOTIFIED_KEY, notified);

		editor.commit();
	}

	private boolean isUserNotifiedOnServer(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);

		return prefs.getBoolean(USER_NOTIFIED_KEY, false);
	}

	/**
	 * Appends advid unencoded. For example, the body then ends "&lat=0.0&long=0.0&advid=ID". If
	 * the location flag is not yet set, nothing is sent, and a later locationCallback does not
	 * send either.
	 */
	void advertisingIdCallback(String advertisingId) {
		isAdvIdCallbackReceived = true;
		this.advertisingId = advertisingId;
		paramsToSend = String.format("%s&advid=%s", paramsToSend, advertisingId);

		if (isLocationCallbackReceived) {
			executeTask();
		}
	}

	void locationCallback(String latitude, String longitude) {
		isLocationCallbackReceived = true;
		// Only appends and sets the flag; sending is triggered only from advertisingIdCallback.
		paramsToSend = String.format("%s&lat=%s&long=%s", paramsToSend, latitude, longitude);
	}

	void executeTask() {
		try {
			// The signature is derived from the android id and the body built so far, so it must
			// be appended last, after advid.
			String sig = Helper.getSignature(Helper.getAndroidId(context_), paramsToSend);

			paramsToSend = String.format("%s&sig=%s", paramsToSend, Uri.encode(sig));

			Log.e("Dev", "InstallNotifier data send");

			// params[0] is the URL and params[1] the body. AsyncTask.execute throws if this task
			// instance has already run; the catch then reports an error event.
			installReferrerTask.execute(System.getProperty("installreferernotifier.url", NOTIFY_URL), paramsToSend);
			if (installReferrerTask.ifTaskIsForInstallReq())
			{
				// Reported when the task is queued, before any network result.
				UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_install_send");
			} else
			{
				UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_login_send");
			}
		} catch (Exception e) {
			if (installReferrerTask.ifTaskIsForInstallReq())
			{
				UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_install_error");
			} else
			{
				UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_login_error");
			}
			Log.e("Async", e.toString());
		}
	}

	/**
	 * Each instance is run once and is tagged with isInstallReq, which chooses the install or
	 * login event names.
	 */
	private class InstallNotifyTask extends AsyncTask<String, Integer, Boolean> {
		private Vector<InstallNotifyTaskListener> listeners_ = new Vector<InstallReferrerNotifier.InstallNotifyTaskListener>();
		/**
		 * Set only by doExecute and cleared in onPostExecute; executeTask calls execute directly.
		 */
		private boolean isExecuting_ = false;
		private boolean isInstallReq = false;

		public InstallNotifyTask(boolean isInstallReq) {
			super();
			this.isInstallReq = isInstallReq;
		}

		public void addInstallNotifyTaskListener(InstallNotifyTaskListener listener) {
			// Null and duplicate listeners are ignored.
			if (listener != null && !listeners_.contains(listener))
				listeners_.add(listener);
		}

		/**
		 * Returns false without starting if an earlier doExecute on this task has not finished.
		 */
		public boolean doExecute(String... params) {
			if (isExecuting_)
				return false;

			isExecuting_ = true;
			execute(params);

			return true;
		}

		public boolean ifTaskIsForInstallReq() {
			return this.isInstallReq;
		}

		/**
		 * Only HTTP 200 counts as success. Any exception, including a failed cast when the URL is
		 * not HTTPS, leaves the result false.
		 */
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				Log.e("Async", params[0]);
				HttpsURLConnection connection = (HttpsURLConnection) new URL(params[0]).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				// Passing 0 streams the body in chunks of the default size instead of buffering it
				// to compute a length.
				connection.setChunkedStreamingMode(0);
				connection.setDoOutput(true);

				OutputStream out = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(params[1]);
				writer.flush();
				writer.close();
				out.close();
				result = connection.getResponseCode() == 200;
				connection.disconnect();
			} catch (Exception e) {
				Log.e("Async", e.toString());
			}

			// These events are sent from the background thread, before onPostExecute runs.
			if ( result )
			{
				if (ifTaskIsForInstallReq())
				{
					UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_install_success");
				} else
				{
					UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_login_success");
				}
			} else
			{
				if ( ifTaskIsForInstallReq() )
				{
					UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_install_error");
				} else
					{
					UnityPlayer.UnitySendMessage("GameController", "LogFlurryEvent", "installnotifier_login_error");
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread. Listeners are fired and then cleared, so each listener sees
		 * exactly one result.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			fireInstallNotifyTaskListeners(result);

			listeners_.clear();
			isExecuting_ = false;
		}

		private void fireInstallNotifyTaskListeners(boolean result) {
			for (InstallNotifyTaskListener listener : listeners_) {
				listener.onCompleted(result);
			}
		}
	}

	/**
	 * The callback through which a notify call learns the POST result and stores its flag.
	 */
	private interface InstallNotifyTaskListener {
		public void onCompleted(boolean result);
	}
}
