/*
 * Runs the Unity player activity and adds platform services around it: activity results routed to
 * listeners through an ActivityStarterImpl, push registration, a connectivity receiver that
 * reports changes to Unity, capture of the launch URI, sharing, number formatting and permission
 * results. onCreate stores the instance in a static field before anything reads it. It also
 * registers the receiver that onDestroy removes, and passes the launch intent through onNewIntent
 * so one URI capture path covers both first launch and later intents. Connectivity changes and
 * permission outcomes go back to Unity as string messages.
 */
package com.alnolia.teenpattilive;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import bolts.AppLinks;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MainActivity extends UnityPlayerActivity implements ActivityStarter {

	/**
	 * Static handle to the most recently created instance, set in onCreate; it is null before the
	 * first onCreate.
	 */
	public static MainActivity mActivity;

	/**
	 * Holds the request-code-to-listener table; this activity forwards its results into it.
	 */
	private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
	
	private String pushToken;
	private String mListener;
	/**
	 * Last data URI with its String extras merged into the query; null until an intent with data
	 * arrives, and null again after removeurl.
	 */
	public String urllink =  null;
	private NetworkChangedReceiver networkReceiver_;
	
	public class NetworkChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Runs on every connectivity broadcast matched by the filter registered in onCreate.
			MainActivity.this.onNetworkChange();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before startPushNotificationRegistration, which reads this static field.
		mActivity = this;
		startPushNotificationRegistration();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver_ = new NetworkChangedReceiver();
		registerReceiver(networkReceiver_, filter);
		// Sends the launch intent through the same URI capture used for later intents.
		onNewIntent(getIntent());

		// Load AsyncTask on the main thread; failures are ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
	}

	@Override
	protected void onDestroy() {
		if(networkReceiver_ != null) {
		    try {
		        // Wrapped because unregistering a receiver that is not registered throws
		        // IllegalArgumentException.
		        unregisterReceiver(networkReceiver_);
		    }catch(Exception e) {
                }
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listeners registered through this class get the result first; other request codes fall
		// through to the Unity base activity.
		boolean result = mActivityStarterImpl.onActivityResult(requestCode, resultCode, data);
		if (!result) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
		mActivityStarterImpl.startActivityForResult(intent, listener);
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
			throws IntentSender.SendIntentException {
		mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask,
				flagsValues, extraFlags, listener);
	}

	public void setListener(String listener) {
		mListener = listener;
	}

	public void setPushToken(String token) {
		pushToken = token;
	}

	public String getPushToken() {
		return pushToken;
	}
	
	public void showActionBarNotification(String message, String message2, byte[] idata) {
		Log.e("Rohan", message2);
		Bitmap bMap = null;
		if (idata != null) {
			// decodeByteArray returns null for bytes it cannot decode, so bMap is then null, just
			// as when no bytes are given.
			bMap = BitmapFactory.decodeByteArray(idata, 0, idata.length);
		}
		GCMIntentService.generateLinkNotification(getApplicationContext(), message2, null, bMap);
	}
	
	// get registered for auto push notification
	private void startPushNotificationRegistration() {
		// GCMRegistrar's device and manifest checks throw when push cannot be supported; the catch
		// turns that into a log line.
		try {
			GCMRegistrar.checkDevice(mActivity.getApplicationContext());
			GCMRegistrar.checkManifest(mActivity.getApplicationContext());
			final String regId = GCMRegistrar.getRegistrationId(mActivity.getApplicationContext());
			// With no stored registration id, registration is only started; pushToken is not set
			// on this path.
			if (regId == null || regId.length() < 1) {

				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID"); // sender id
				Log.i("Vikram", "reg id was null... retrying");
			} else {
				Log.i("Vikram", regId);
				setPushToken(regId);
			}
		} catch (Exception e) {
			Log.i("Rohan", " device does not " + "support push notification registratrion");
		}
	}

	public boolean isNetworkAvailable()
	{
		return DeviceHelper.isNetworkAvailable(this);
	}
	
	private void onNetworkChange() {
		Log.i("Rohan", " Forcefully sending this data to unity");
		// Sends "true" or "false" to the OnNetworkChange method of the GameController object.
		UnityPlayer.UnitySendMessage("GameController", "OnNetworkChange",
				String.valueOf(DeviceHelper.isNetworkAvailable(this)));
	}

	public void setLocale() {
		NumberFormatter.setLocale(this);
	}

	public String formatNumber(long number) {
		return NumberFormatter.formatNumber(number);
	}

	public String formatNumberWithoutCurrency(long number) {
		return NumberFormatter.formatNumberWithoutCurrency(number);
	}

	public String formatNumberWithoutCurrencyInFloat(float number) {
		return NumberFormatter.formatNumberWithoutCurrencyInFloat(number);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	 
	    // The system UI visibility calls below need Honeycomb or later.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
	    
	    if (hasFocus) {
	    	// Runs 100 ms after focus returns and ORs onto the current flags each one the API
	    	// level supports. For example, on KitKat and later it adds hide-navigation,
	    	// layout-hide-navigation, fullscreen and immersive-sticky.
	    	getWindow().getDecorView().postDelayed(new Runnable() {
	    		@Override
	    		public void run() {
					int uiOptions = 
							getWindow().getDecorView().getSystemUiVisibility() | 
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0) | 
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : 0) | 
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
					getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}
			}, 100);
	    } 
	}

	
	@Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	Uri data = intent.getData();
    	Bundle b = intent.getExtras();
    	// Intents without a data URI leave urllink unchanged.
    	if(data != null )
    	{
    		if(b != null){
    			Uri.Builder builder = data.buildUpon();
            	for(String key: b.keySet())
            	{
            		Object obj = b.get(key);
            		// Only String extras become query parameters, and other extra types are
            		// dropped. A key already in the query is appended again, not replaced.
            		if(obj instanceof String){
            			builder.appendQueryParameter(key, (String)obj);
            		}
            	}
            	data = builder.build();
    		}
    		
    		urllink = data.toString();
    		Log.i("Checking"," onNewIntent received URL : "+urllink);
    	}
    	
    }
	
	/**
	 * Returns the stored link without clearing it.
	 */
	public String seturl(){
		Log.i("Checking"," Seturl returned "+urllink);
		return urllink;
	}
	
	public String removeurl(){
		urllink = null;
		// Always returns null after clearing the link.
		return urllink;
	}

	public String shareOnWatsApp( String action, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, action+"\n"+subject);
        // ActivityNotFoundException means no installed app matches the package-targeted send
        // intent, and it is reported as "error".
        try {
        	mActivity.startActivity(intent);
        	return "success";
        } catch (ActivityNotFoundException ex) {
        	return "error";
        }
	}
	
	public String getAppLinkFromBoltLibrary(){
		// Reads the app-link target from getIntent(), which stays the launch intent because
		// onNewIntent never calls setIntent. Returns null when there is no target URL or no
		// referral parameter.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		String refcode = null;
		Log.i("Checking"," TAregetUrl : "+targetUrl);
		if(targetUrl != null)
		{
			refcode = targetUrl.getQueryParameter("referral");
			Log.i("Checking"," RefCODE : "+refcode);
		}
		Log.i("Checking"," FInal REFCODE : "+refcode);
		return refcode;
	}
	
	public String decodeUrl(String msg){
		String result = null;
		try {
			// Decodes percent escapes and plus signs, so "a%20b+c" becomes "a b c". The result
			// stays null only if UTF-8 were unsupported.
			result = URLDecoder.decode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static MainActivity GetActivity() {
		return mActivity;
	}
	
	
	public void grantPermission(int permissionId) {
		AlnoliaPermissionGranter.grantPermission(mActivity, permissionId);
	}
	
	
	public void share(String action, String subject) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, action);
		// The text extra is action and subject joined with no separator, while the subject extra
		// carries action alone.
		sendIntent.putExtra(Intent.EXTRA_TEXT, action + subject);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked; an empty array, as from a cancelled request, counts as
		// denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			UnityPlayer.UnitySendMessage("AlnoliaPermissionGranter", "permissionRequestCallbackInternal", "PERMISSION_GRANTED");
		} else {
			UnityPlayer.UnitySendMessage("AlnoliaPermissionGranter", "permissionRequestCallbackInternal", "PERMISSION_DENIED");
		}
	}
	
}
