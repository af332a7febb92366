/*
 * Robolectric tests that drive MainActivity's WebView through its shadow. Each test starts a fresh
 * activity with a chosen Intent, then checks the WebView's settings, the URL it loaded, the
 * JavaScript it ran, how its WebViewClient routes links, and what the back key does. The helpers
 * call client callbacks and bridge methods directly, standing in for the page and the user.
 */
package com.solroria.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SPLASH_URL = "file:///android_asset/splash/index.html";

    private MainActivity activity;

    /**
     * Runs the full setup lifecycle and keeps the activity in the field so tests can read its
     * started intents and finishing state; the cast assumes the WebView is the first child of the
     * content view.
     */
    private WebView start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void startsOnTheSplashPageWithTheBridge() {
        WebView webView = start(new Intent());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(SPLASH_URL, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("SolroriaMobileApp"));
    }

    @Test
    public void skipSplashLoadsTheInitialUrl() {
        WebView webView = start(new Intent().putExtra(MainActivity.EXTRA_SKIP_SPLASH, true));
        assertEquals(Config.INITIAL_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedSplashPageRedirectsUnlessTimeoutIsSkipped() throws Exception {
        WebView webView = start(new Intent());
        // Opening the packaged splash asset throws IOException if it is missing, so the test fails
        // before the redirect is checked; the stream is closed at once because only its existence
        // matters.
        activity.getAssets().open("splash/index.html").close();
        finishLoading(webView);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("location.href = SolroriaMobileApp.initialURL()"));

        // A second activity gives a fresh WebView and shadow, so the null check below sees only
        // this instance's evaluations.
        webView = start(new Intent().putExtra(MainActivity.EXTRA_SKIP_SPLASH_TIMEOUT, true));
        finishLoading(webView);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * Calls onPageFinished with the last loaded URL, the way a finished page load would.
     */
    private static void finishLoading(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOnTheInitialHostStayAndOthersOpenOutside() {
        WebView webView = start(new Intent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false keeps the link inside the WebView, and no outside activity may be
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sample-restaurant.example/menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The www host counts as a different host, and non-http schemes such as tel are handed to
        // an ACTION_VIEW intent as well.
        for (String url : new String[] {"https://other.example/", "https://www.sample-restaurant.example/", "tel:123"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // From here on, intents that no activity can handle fail to start, yet the client must
        // still report the link as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:link"));
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() {
        WebView webView = start(new Intent());
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(SPLASH_URL);
        shadow.pushEntryToHistory(Config.INITIAL_URL);
        // With two history entries, one back press calls goBack once and leaves nothing further to
        // go back to.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(webView.canGoBack());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The goBack count stays at 1 because, with no history left, back finishes the activity.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        Object bridge = shadowOf(start(new Intent())).getJavascriptInterface("SolroriaMobileApp");
        assertEquals(true, call(bridge, "isMobileApp"));
        assertEquals(Config.INITIAL_URL, call(bridge, "initialURL"));
    }

    private static Object call(Object bridge, String method) throws Exception {
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        // Lets the call succeed even when the bridge's class is not public.
        m.setAccessible(true);
        return m.invoke(bridge);
    }
}
