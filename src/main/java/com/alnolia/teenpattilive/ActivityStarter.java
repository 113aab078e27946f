/*
 * Defines how callers start an activity or intent sender and get its result through a listener
 * instead of a request code, plus a permission-result callback.
 */
package com.alnolia.teenpattilive;

import android.content.Intent;
import android.content.IntentSender;

public interface ActivityStarter {
  
  public void startActivityForResult(Intent intent, OnActivityResultListener listener);
  
  public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask,
      int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException;
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
