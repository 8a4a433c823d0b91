package com.braralia.tallermaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.braralia.tallermaster.splash.SplashActivity;
import com.braralia.tallermaster.splash.SplashActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android does: the launcher's intent opens SplashActivity,
 * its steps run to the end, and MainActivity starts with the intent that SplashActivity hands on.
 * The saved server address is pointed at this machine first (-Dserver=URL, by default
 * http://127.0.0.1:4000). Not part of the test suite: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    String server = System.getProperty("server", "http://127.0.0.1:4000");
    RuntimeEnvironment.getApplication().getSharedPreferences("tm_local_prefs", 0).edit()
        .putString("server_url", server).commit();
    SplashActivityTest.network(true);

    ActivityController<SplashActivity> splash =
        Robolectric.buildActivity(SplashActivity.class, SplashActivityTest.launcherIntent());
    for (String status : SplashActivityTest.statusesUntilHandOff(splash)) {
      System.out.println("Splash status: " + status);
    }
    System.out.println("Splash progress: "
        + ((TextView) splash.get().findViewById(R.id.percent)).getText());

    Intent next = shadowOf(splash.get()).getNextStartedActivity();
    System.out.println("Splash opens: " + next.getComponent().getClassName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    System.out.println("WebView loads: "
        + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
  }
}
