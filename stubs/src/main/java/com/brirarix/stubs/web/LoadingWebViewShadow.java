// Stand-in for the web engine behind android.webkit.WebView: Robolectric's own shadow finishes no page and runs no
// script. This shadow (registered for every Robolectric run in src/test/resources/robolectric.properties) finishes
// each page load through the set WebViewClient (onPageStarted, onPageFinished, posted to the main looper) and
// records, without running them, the scripts it is given (evaluateJavascript and "javascript:" URLs).
package com.brirarix.stubs.web;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(value = WebView.class, isInAndroidSdk = false)
public class LoadingWebViewShadow extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    public LoadingWebViewShadow() {
        performSuccessfulPageLoadClientCallbacks();
    }

    /** The scripts given to this view, in order. */
    public List<String> getScripts() {
        return scripts;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // A real WebView runs a "javascript:" URL in the current page; here it is only recorded,
        // and no page load callbacks follow.
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
