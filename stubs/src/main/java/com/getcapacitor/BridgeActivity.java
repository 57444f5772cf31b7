// Stand-in for Capacitor's com.getcapacitor.BridgeActivity (Capacitor is not served as a Java
// artifact): onCreate creates the WebView, shows it and hands it out through the bridge. It is a
// FragmentActivity because BiometricPrompt needs one.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

public class BridgeActivity extends FragmentActivity {
  protected Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Loads no page, unlike Capacitor, which serves the app's web assets.
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    bridge = new Bridge(webView);
  }
}
