/*
 * Drives Html68479's link routing by calling its WebViewClient directly. Each link is tried first
 * with no app able to take it, and again after one is registered, so both the fallback and the
 * hand-off are checked. Downloads and the chrome client's geolocation and storage prompts are
 * checked through the listeners the screen set on its WebView. Started activities are read from
 * the screen's shadow, and each read takes the next one.
 */
package com.telvinia.theft.stick.city.pistol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Html68479's routing through the clients and the download listener that it sets on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private Html68479 html;
    private ShadowWebView webView;
    private WebViewClient client;

    @Before
    public void startScreen() {
        // Runs the full create, start and resume sequence, so the clients are set before they are
        // read.
        html = Robolectric.setupActivity(Html68479.class);
        webView = shadowOf(html.webView);
        client = webView.getWebViewClient();
        // Starting an intent that no app takes fails, as on a device.
        shadowOf(html.getApplication()).checkActivities(true);
    }

    /**
     * Registers one component with a filter for the given action and scheme, plus a MIME type when
     * one is given. Repeated calls add filters to the same component, and a malformed type would
     * throw here.
     */
    private void installAppFor(String action, String scheme, String type) throws Exception {
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = type == null ? new IntentFilter(action) : new IntentFilter(action, type);
        filter.addDataScheme(scheme);
        // Implicit activity intents match only filters that have the default category, so without
        // it nothing would resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(html.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(html.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * True means the client dealt with the URL itself instead of leaving the load to the WebView.
     */
    private boolean route(String url) {
        return client.shouldOverrideUrlLoading(html.webView, url);
    }

    @Test
    public void intentLinksStartTheirAppElseLoadInTheView() throws Exception {
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.app;end";

        // With no app for the scheme the link still counts as handled, and the screen loads it in
        // its own view.
        assertTrue(route(link));
        assertEquals(link, webView.getLastLoadedUrl());
        installAppFor(Intent.ACTION_VIEW, "zxing", null);
        assertTrue(route(link));
        // Once an app matches, the started intent names the package given in the link.
        assertEquals("com.example.app", shadowOf(html).getNextStartedActivity().getPackage());
    }

    @Test
    public void telLinksGoToTheDialerElseShowAToast() throws Exception {
        assertTrue(route("tel:123"));
        // With no dialer, the screen shows a toast with its message instead of starting anything.
        assertEquals(html.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        installAppFor(Intent.ACTION_DIAL, "tel", null);
        assertTrue(route("tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(html).getNextStartedActivity().getAction());
        // The tel: URL is never loaded, so the view still shows the page it opened with.
        assertEquals("file:///android_asset/Html68479/index.html", webView.getLastLoadedUrl());
    }

    @Test
    public void mailtoLinksGoToAnAppElseLoadInTheView() throws Exception {
        assertTrue(route("mailto:someone@example.com"));
        assertEquals("mailto:someone@example.com", webView.getLastLoadedUrl());
        installAppFor(Intent.ACTION_VIEW, "mailto", null);
        assertTrue(route("mailto:someone@example.com"));
        assertEquals(Uri.parse("mailto:someone@example.com"), shadowOf(html).getNextStartedActivity().getData());
    }

    @Test
    public void otherLinksLoadInTheViewAndAboutBlankReloadsTheLastOne() {
        assertTrue(route("http://example.com/a.html"));
        assertEquals("http://example.com/a.html", webView.getLastLoadedUrl());
        // Loaded directly, not through the client, so about:blank does not return to this URL.
        html.webView.loadUrl("file:///android_asset/Html68479/index.html");
        assertTrue(route("about:blank"));
        assertEquals("http://example.com/a.html", webView.getLastLoadedUrl());
        // None of these links starts another app.
        assertNull(shadowOf(html).getNextStartedActivity());
    }

    @Test
    public void downloadsGoToAnAppForTheTypeElseOpenExternally() throws Exception {
        String url = "http://example.com/guide.pdf";
        installAppFor(Intent.ACTION_VIEW, "http", "application/pdf");
        // The content disposition is empty and the length is 10; only the URL and the MIME type
        // steer the choice.
        webView.getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10L);
        assertEquals("application/pdf", shadowOf(html).getNextStartedActivity().getType());

        installAppFor(Intent.ACTION_VIEW, "http", null);
        // No filter takes application/zip, so the URL is opened without a type by an app that
        // views http links.
        webView.getDownloadListener().onDownloadStart(url, "agent", "", "application/zip", 10L);
        Intent opened = shadowOf(html).getNextStartedActivity();
        assertEquals(Uri.parse(url), opened.getData());
        assertNull(opened.getType());
    }

    @Test
    public void geolocationIsDeniedAndTheDatabaseQuotaDoubled() {
        final List<Object> answers = new ArrayList<>();
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com", (origin, allow, retain) -> {
            answers.add(origin);
            answers.add(allow);
            answers.add(retain);
        });
        // The estimated size is 5242880 with zero current and total quota, and the updater
        // receives twice the estimate.
        webView.getWebChromeClient().onExceededDatabaseQuota("http://example.com", "db", 0L, 5242880L, 0L, answers::add);

        // The long literal matters: the updater's value is boxed to Long, and a Long never equals
        // an Integer.
        assertEquals(List.of("http://example.com", false, false, 10485760L), answers);
    }
}
