// Stand-in for Capacitor's com.getcapacitor.Bridge (Capacitor is not served as a Java artifact):
// only what MainActivity calls, the WebView that hosts the page.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
  private final WebView webView;

  public Bridge(WebView webView) {
    this.webView = webView;
  }

  public WebView getWebView() {
    return webView;
  }
}
