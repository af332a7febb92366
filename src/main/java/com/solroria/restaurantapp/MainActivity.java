/*
 * Runs the whole app inside one WebView that first shows a bundled splash page and then the
 * configured site. onCreate builds the WebView and installs a client that keeps links on the start
 * URL's host inside the view and sends other links to external apps. It also registers a
 * JavaScript bridge that pages can call. Unless an intent extra or the config turns it off, each
 * finished load of the splash page runs a script that moves to the start URL after 1.5 seconds.
 * The back key steps through the WebView's history before falling back to default handling.
 */
package com.solroria.restaurantapp;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    public final static String EXTRA_SKIP_SPLASH_TIMEOUT = "SKIP_SPLASH_TIMEOUT";
    public final static String EXTRA_SKIP_SPLASH = "SKIP_SPLASH";

    private static final String SPLASH_SCREEN_URL = "file:///android_asset/splash/index.html";

    private WebView webView;

    /**
     * Registered as a field so it exists before the activity starts, as registerForActivityResult
     * requires; the grant result is ignored, so a denial changes nothing.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });
    /**
     * Null until isRunningTest() first runs, then holds the cached result of its class lookup.
     */
    private static AtomicBoolean isRunningTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Skipped when an Espresso class is on the classpath, so test runs get no permission
        // dialog.
        if (Config.IMPLEMENTS_FIREBASE_CLOUD_MESSAGING && !isRunningTest()) {
                askNotificationPermission();
        }

        // requestWindowFeature must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSupportActionBar(null);

        webView = new WebView(this);
        this.setContentView(webView);

        String initialURLHost = Uri.parse(Config.INITIAL_URL).getHost();
        // Either the config flag or the intent extra turns off the splash redirect; read once here
        // and then used in onPageFinished.
        boolean skipSplashTimeout = Config.SKIP_SPLASH_TIMEOUT || getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH_TIMEOUT, false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String stringURL) {
                Uri url = Uri.parse(stringURL);
                // Links on the start URL's host stay in the WebView; links to other hosts and URLs
                // with no host, such as tel: or mailto:, go to an external app.
                if (url.getHost() != null && url.getHost().equals(initialURLHost)) {
                    return false; // Let the WebView handle the URL
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this link; stay on the current page.
                    }
                    // Returning true stops the WebView from loading the URL itself, whether or not
                    // an app opened it.
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.equals(SPLASH_SCREEN_URL) && !skipSplashTimeout) {
                    // Runs on every finished load of the splash page. The script calls
                    // initialURL() through the "SolroriaMobileApp" bridge, so that name must
                    // match the one registered below.
                    webView.evaluateJavascript("setTimeout(function() { location.href = SolroriaMobileApp.initialURL(); }, 1500);", null);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning false leaves the alert to the WebView's default handling
                return false;
            }
        });

        // JavaScript must be on for the splash redirect script and the bridge; DOM storage lets
        // pages use localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Every page loaded in this WebView can reach the bridge under this name.
        webView.addJavascriptInterface(new MobileAppInterface(), "SolroriaMobileApp");

        // SKIP_SPLASH bypasses the splash page entirely, while SKIP_SPLASH_TIMEOUT only stops the
        // splash page from redirecting.
        if (shouldSkipSplash()) {
            webView.loadUrl(Config.INITIAL_URL);
        } else {
            webView.loadUrl(SPLASH_SCREEN_URL);
        }
    }

    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private boolean shouldSkipSplash() {
        return getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the WebView has history; otherwise the default activity
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the Espresso class once and caches the answer; synchronized so that concurrent
     * first calls don't both build the cache.
     */
    public static synchronized boolean isRunningTest () {
        if (null == isRunningTest) {
            boolean istest = false;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                istest = true;
            } catch(ClassNotFoundException e) {
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

    private static class MobileAppInterface {
        @JavascriptInterface
        public boolean isMobileApp() {
            Log.d("MainActivity", "Page checks whether it's mobile app");
            return true;
        }

        @JavascriptInterface
        public String initialURL() {
            return Config.INITIAL_URL;
        }

        @JavascriptInterface
        public String splashTitle() { return ""; }

        @JavascriptInterface
        public String splashSubtitle() { return ""; }
    }
}
