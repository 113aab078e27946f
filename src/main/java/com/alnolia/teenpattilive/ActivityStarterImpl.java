/*
 * Maps each launched activity or intent sender to its own result listener. A launch first
 * registers the listener under a fresh request code, then starts the target with that code. The
 * owning activity must forward its onActivityResult calls to this class's onActivityResult, which
 * calls the matching listener and then drops it. The listener table and the counter are the shared
 * state, and neither is guarded by locking.
 */
package com.alnolia.teenpattilive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

public class ActivityStarterImpl implements ActivityStarter {
  
  private static final String LOG_TAG = "ActivityStarterImpl";
  
  private Activity mActivity = null;
  /**
   * Next request code to try; it starts at 1000 and moves past codes that are still pending.
   */
  private int mNextRequestCode = 1000;
  /**
   * Pending listeners keyed by request code; an entry lives from launch until its result arrives.
   */
  private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();
  
  public ActivityStarterImpl(Activity activity) {
    mActivity = activity;
  }

  /**
   * Returns true only for a code registered here, so the caller can skip its own handling; unknown
   * codes return false.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOG_TAG, String.format("onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s", requestCode, resultCode, data));
    OnActivityResultListener listener = mRegisteredListeners.get(requestCode);
    if (listener != null) {
      listener.onActivityResult(resultCode, data);
      // Removed after the call, so a second result with the same code returns false.
      mRegisteredListeners.remove(requestCode);
      return true;
    }
    return false;
  }
  
  @Override
  public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
    int requestCode = registerListener(listener);
    
    Log.d(LOG_TAG, String.format("startActivityForResult() - Intent = %s, listener = %s, request code = %s", intent, listener, requestCode));
    mActivity.startActivityForResult(intent, requestCode);
  }
  
  @Override
  public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask,
      int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException {
    int requestCode = registerListener(listener);
    
    Log.d(LOG_TAG, String.format("startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s", intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener, requestCode));
    mActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
  }
  
  /**
   * Scans upward from the counter for a code with no pending listener, returns it, and leaves the
   * counter one past it. Incrementing past Integer.MAX_VALUE overflows to a negative value, which
   * resets the scan to 0.
   */
  private int getNextRequestCode() {
    while (true) {
      if (mNextRequestCode < 0) {
        mNextRequestCode = 0;
      }
      if (mRegisteredListeners.indexOfKey(mNextRequestCode) < 0) {
        return mNextRequestCode++;
      }
      mNextRequestCode++;
    }
  }
  
  private int registerListener(OnActivityResultListener listener) {
    int requestCode = getNextRequestCode();
    mRegisteredListeners.put(requestCode, listener);
    return requestCode;
  }
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
}
}
