package com.braralia.tallermaster.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView under Robolectric, which has no WebView provider. It names an
 * installed WebView package (Capacitor's Bridge checks its version), keeps every script the app
 * evaluates, and reports inline HTML as loaded, as a WebView does once it has laid it out. Pages
 * from the network are recorded only: nothing here fetches or renders them, so no load is ever
 * under way and the progress stands at 100.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

  private final List<String> evaluatedScripts = new ArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.android.webview";
    info.versionName = "120.0.6099.230";
    return info;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    evaluatedScripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
      String historyUrl) {
    performSuccessfulPageLoadClientCallbacks();
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  @Implementation
  protected int getProgress() {
    return 100;
  }

  /** Every script handed to evaluateJavascript, oldest first. */
  public List<String> getEvaluatedScripts() {
    return evaluatedScripts;
  }
}
