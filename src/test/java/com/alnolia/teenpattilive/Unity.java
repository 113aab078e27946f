/*
 * messages returns, in order, every line logged under the "Unity" tag, which is where game
 * messages such as GameController.OnNetworkChange(true) appear. await polls a condition while
 * idling the main looper so posted callbacks can run.
 */
package com.alnolia.teenpattilive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** Reads what reached the game's scripts, and waits for work on other threads. */
public final class Unity {

  public static List<String> messages() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      messages.add(item.msg);
    }
    return messages;
  }

  public static void await(Callable<Boolean> done) throws Exception {
    // Up to 1000 tries, 10 ms apart, which is about 10 seconds in all.
    for (int i = 0; i < 1000 && !done.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // One last check, so a condition met on the final try still passes; otherwise the failure
    // shows the messages received.
    if (!done.call()) {
      throw new AssertionError("timed out; Unity got " + messages());
    }
  }
}
