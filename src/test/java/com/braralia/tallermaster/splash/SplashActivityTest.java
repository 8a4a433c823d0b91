/*
 * Checks how SplashActivity is launched and how it hands off. The launcher intent resolves to it,
 * and its status text steps through a fixed list of string resources; when the network lacks
 * internet capability, an offline notice takes the server step's place. Progress ends at 100% and
 * 1000, and MainActivity starts with the launch intent's data and extras before the splash
 * finishes. Its public static helpers are shared with StartApp; statusesUntilHandOff records each
 * status text with a TextWatcher and idles the main looper in 50 ms steps until the activity
 * finishes.
 */
package com.braralia.tallermaster.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braralia.tallermaster.MainActivity;
import com.braralia.tallermaster.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** The intent that the launcher sends: the manifest's MAIN/LAUNCHER activity. */
  public static Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    // Resolves the manifest's launcher activity for the app's own package; the first test asserts
    // that this is SplashActivity.
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  /**
   * Starts the splash screen and runs its loading steps to the hand-off. Returns the status texts
   * in the order shown.
   */
  public static List<String> statusesUntilHandOff(ActivityController<SplashActivity> controller) {
    // Only create runs first, so the text set during onCreate is read directly before the watcher
    // is attached; the watcher sees only later changes.
    SplashActivity splash = controller.create().get();
    List<String> shown = new ArrayList<>();
    TextView status = splash.findViewById(R.id.status);
    shown.add(status.getText().toString());
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable text) {
        shown.add(text.toString());
      }
    });
    // The remaining lifecycle steps are what set the loading steps going.
    controller.start().postCreate(null).resume().visible();
    // A 30-second wall-clock cap keeps a splash that never finishes from hanging the test;
    // whatever was shown by then is returned, and the caller's assertions fail on it.
    long end = System.currentTimeMillis() + 30_000;
    while (!splash.isFinishing() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    // The loader's sleeps only move Robolectric's clock, not the main thread's work, so the bar's
    // last animation may still run at the hand-off: it is let run out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return shown;
  }

  /** Sets whether the active network offers internet access. */
  public static void network(boolean internet) {
    ConnectivityManager manager =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // Without INTERNET the capabilities are empty, and they are set on the current active network.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (internet) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /**
   * Resolves the ids in the order given, for comparison with the recorded statuses.
   */
  private List<String> strings(int... ids) {
    List<String> texts = new ArrayList<>();
    for (int id : ids) texts.add(app.getString(id));
    return texts;
  }

  @Test
  public void launchRunsEveryStepToFullThenOpensMainActivityWithTheLaunchData() {
    Intent launch = launcherIntent();
    assertEquals(new ComponentName(app, SplashActivity.class), launch.getComponent());
    network(true);
    // Data and an extra are added to show that both are passed on to MainActivity.
    launch.setData(Uri.parse("tallermaster://orden/42")).putExtra("orden", 42);
    ActivityController<SplashActivity> controller =
        Robolectric.buildActivity(SplashActivity.class, launch);

    assertEquals(strings(R.string.tm_starting, R.string.tm_step_network, R.string.tm_step_server,
        R.string.tm_step_modules, R.string.tm_step_open, R.string.tm_step_ready),
        statusesUntilHandOff(controller));
    SplashActivity splash = controller.get();
    assertEquals("100%", ((TextView) splash.findViewById(R.id.percent)).getText().toString());
    assertEquals(1000, ((ProgressBar) splash.findViewById(R.id.progress)).getProgress());

    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(new ComponentName(app, MainActivity.class), next.getComponent());
    assertEquals(launch.getData(), next.getData());
    assertEquals(42, next.getIntExtra("orden", 0));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void withoutInternetTheOfflineNoticeTakesTheServerStep() {
    network(false);

    assertEquals(strings(R.string.tm_starting, R.string.tm_step_network, R.string.tm_step_offline,
        R.string.tm_step_modules, R.string.tm_step_open, R.string.tm_step_ready),
        statusesUntilHandOff(Robolectric.buildActivity(SplashActivity.class, launcherIntent())));
  }

  @Test
  public void aLauncherStartWhileTheTaskIsOpenFinishesAtOnce() {
    ActivityController<SplashActivity> controller =
        Robolectric.buildActivity(SplashActivity.class, launcherIntent());
    // A splash that is not the task root stands for a launcher start into an already open task;
    // this must be set before create, because the activity finishes inside create without a layout
    // or a next activity.
    shadowOf(controller.get()).setIsTaskRoot(false);
    SplashActivity splash = controller.create().get();

    assertTrue(splash.isFinishing());
    assertNull(splash.findViewById(R.id.status));
    assertNull(shadowOf(splash).getNextStartedActivity());
  }
}
