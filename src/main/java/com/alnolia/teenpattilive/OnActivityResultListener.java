package com.alnolia.teenpattilive;

import android.content.Intent;

/**
 * Receives the result of one activity started through an ActivityStarter.
 */
public interface OnActivityResultListener {

  /**
   * Called once per started activity. data may be null when the activity returns none.
   */
  public void onActivityResult(int resultCode, Intent data);
}
