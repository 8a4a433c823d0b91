/*
 * Drives MainActivity under Robolectric and checks its WebView shell: the URL it loads, the
 * scripts it injects once the page becomes visible, the 35-second watchdog that swaps in the
 * bundled offline page, the offline page's bridge calls, saving a server address, and a back press
 * that asks the page first. Each test stores SERVER before start() builds a fresh activity. The
 * small helpers reach the WebView, its JavaScript interface, bundled assets and, by reflection,
 * the SplashScreen plugin's visibility flag. Timed behaviour is driven by idling the main looper
 * for set durations.
 */
package com.braralia.tallermaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.braralia.tallermaster.stubs.WebViewStandIn;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The workshop server, pointed at this machine. */
  private static final String SERVER = "http://127.0.0.1:4000";
  private static final String OFFLINE_PAGE = "file:///android_asset/public/index.html";

  /**
   * Mode 0 is MODE_PRIVATE; this is the prefs file and key that the activity reads its server
   * address from.
   */
  private final SharedPreferences prefs =
      RuntimeEnvironment.getApplication().getSharedPreferences("tm_local_prefs", 0);

  @Before
  public void pointAtThisMachine() {
    prefs.edit().putString("server_url", SERVER).commit();
  }

  private static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  private static MainActivity.AndroidNativeHelper helper(MainActivity activity) {
    return (MainActivity.AndroidNativeHelper)
        shadowOf(webView(activity)).getJavascriptInterface("AndroidNativeHelper");
  }

  private static String asset(MainActivity activity, String path) throws Exception {
    try (InputStream in = activity.getAssets().open(path)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Whether the SplashScreen plugin still keeps its launch splash on screen. */
  private static boolean splashVisible(MainActivity activity) throws Exception {
    // Reflection on the plugin's private fields splashScreen and isVisible throws
    // NoSuchFieldException if either is renamed.
    Object plugin = activity.getBridge().getPlugin("SplashScreen").getInstance();
    Field splashScreen = plugin.getClass().getDeclaredField("splashScreen");
    splashScreen.setAccessible(true);
    Object splash = splashScreen.get(plugin);
    Field visible = splash.getClass().getDeclaredField("isVisible");
    visible.setAccessible(true);
    return visible.getBoolean(splash);
  }

  @Test
  public void shellLoadsTheServerAndInjectsTheMobileInterfaceWhenThePageShows() throws Exception {
    MainActivity activity = start();
    WebView web = webView(activity);
    // The server URL loads directly, and the splash stays up until the page commits.
    assertEquals(SERVER, shadowOf(web).getLastLoadedUrl());
    assertTrue(helper(activity) != null);
    assertTrue(splashVisible(activity));

    // Simulates the page becoming visible, which is what triggers the injection checked below.
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, SERVER + "/");

    List<String> scripts = ((WebViewStandIn) Shadow.extract(web)).getEvaluatedScripts();
    String injected = String.join("\n", scripts);
    // Each asset must appear as the Base64 of its UTF-8 text, in the order css, config, nav.
    // Because last starts at -1, a missing asset (indexOf -1) fails the at > last check too.
    int last = -1;
    for (String asset : new String[] {"mobile-theme.css", "tm-config.js", "mobile-nav.js"}) {
      String encoded = Base64.encodeToString(
          asset(activity, "public/" + asset).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
      int at = injected.indexOf(encoded);
      assertTrue(asset + " injected after the one before", at > last);
      last = at;
    }
    assertTrue(injected.contains("__TM_ANDROID_INJECTED__"));
    assertTrue(injected.contains("window.Capacitor.triggerEvent"));
    // Committing a page also hides the launch splash.
    assertFalse(splashVisible(activity));
  }

  @Test
  public void withNoPageAfter35SecondsTheOfflinePageIsShown() throws Exception {
    MainActivity activity = start();
    // At 34 seconds the server URL is still loaded; one more second reaches 35 and the offline
    // page replaces it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
    assertEquals(SERVER, shadowOf(webView(activity)).getLastLoadedUrl());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(OFFLINE_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    assertFalse(splashVisible(activity));
  }

  @Test
  public void aPageThatFinishedLoadingStopsTheWatchdog() {
    MainActivity activity = start();
    WebView web = webView(activity);
    // A finished page cancels the watchdog, so 40 seconds later the server URL is still loaded.
    shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "/");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
    assertEquals(SERVER, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void offlinePageCallsTheBridgeAndRetryLoadsTheServerAgain() throws Exception {
    MainActivity activity = start();
    Set<String> called = new TreeSet<>();
    // Scans the offline page for AndroidNativeHelper.name( calls; exactly three names must appear.
    // Each must be a public method with @JavascriptInterface, since WebView exposes only annotated
    // methods to page script.
    Matcher call = Pattern.compile("AndroidNativeHelper\\.(\\w+)\\(")
        .matcher(asset(activity, "public/index.html"));
    while (call.find()) called.add(call.group(1));
    assertEquals(Set.of("getServerUrl", "retryConnection", "setServerUrl"), called);
    for (String method : called) {
      boolean exposed = false;
      for (java.lang.reflect.Method m : MainActivity.AndroidNativeHelper.class.getMethods()) {
        exposed |= m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class);
      }
      assertTrue(method, exposed);
    }

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
    assertEquals(OFFLINE_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    // From the offline page, retryConnection loads the server URL again.
    helper(activity).retryConnection();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SERVER, shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void setServerUrlFromTheOfflinePageCompletesSavesAndLoadsTheAddress() {
    MainActivity activity = start();
    // While the server's page is showing, setServerUrl neither saves nor loads anything.
    helper(activity).setServerUrl("localhost:5000");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("the server's own page changes nothing", SERVER, prefs.getString("server_url", null));
    assertEquals(SERVER, shadowOf(webView(activity)).getLastLoadedUrl());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
    helper(activity).setServerUrl(" localhost ");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://localhost:4000", prefs.getString("server_url", null));
    assertEquals("http://localhost:4000", shadowOf(webView(activity)).getLastLoadedUrl());

    // A blank address doesn't replace the saved one, which a newly started activity still reads
    // and loads.
    helper(activity).setServerUrl("  ");
    MainActivity restarted = start();
    assertEquals("http://localhost:4000", helper(restarted).getServerUrl());
    assertEquals("http://localhost:4000", shadowOf(webView(restarted)).getLastLoadedUrl());
  }

  /** Presses back and answers the page check with the given result. */
  private static void back(MainActivity activity, String pageAnswer) {
    // A back press makes the activity evaluate a check in the page; the callback gets a
    // JSON-encoded result, which is why the answers are passed in quotes.
    activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
  }

  @Test
  public void backAsksBeforeLeavingWhenThePageHandledNothing() {
    MainActivity activity = start();
    // "NONE" means the page handled nothing, so a confirm dialog opens: the negative button keeps
    // the activity and the positive one finishes it.
    back(activity, "\"NONE\"");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());

    back(activity, "\"NONE\"");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backThatThePageHandledOpensNoDialog() {
    MainActivity activity = start();
    // "MODAL_CLOSED" and "HANDLED" both mean the page consumed the press, so no dialog appears and
    // the activity stays.
    back(activity, "\"MODAL_CLOSED\"");
    back(activity, "\"HANDLED\"");
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(activity.isFinishing());
  }
}
