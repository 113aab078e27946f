package com.alnolia.teenpattilive;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity as the launcher does, with -Dlink as the launch link, and plays the game
 * scripts' part: mvn test -Dtest=RunExample -Dlink=URL -Dnumber=N
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

  @Test
  public void run() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setData(Uri.parse(System.getProperty("link", "https://game.example/join?referral=FRIEND42")));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    System.out.println("seturl() = " + activity.seturl());
    System.out.println("getAppLinkFromBoltLibrary() = " + activity.getAppLinkFromBoltLibrary());
    // -Dnumber is parsed as a long; non-numeric input throws NumberFormatException before anything
    // prints.
    System.out.println("formatNumber() = " + activity.formatNumber(Long.parseLong(System.getProperty("number", "1234567"))));
    System.out.println("isNetworkAvailable() = " + activity.isNetworkAvailable());
    // Shows every message the game scripts would have received during startup.
    for (String message : Unity.messages()) {
      System.out.println("UnitySendMessage " + message);
    }
  }
}
