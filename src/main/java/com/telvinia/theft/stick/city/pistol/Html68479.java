/*
 * Shows HTML in a WebView screen with JavaScript, DOM storage, zoom and cookies turned on, and
 * sends each clicked link into the page, to another app or to LinkHandler. onCreate sets up the
 * WebView and picks the first page. PageWebViewClient tracks loading to expand or collapse the
 * refresh menu item and decides how links are handled, while PermissionWebChromeClient grows
 * database quotas and answers location prompts. The location flow spans the chrome client and
 * onRequestPermissionsResult, which share the pending callback and origin fields and request code
 * 1. Lifecycle callbacks pause and resume the WebView and cookie syncing, and save and restore its
 * history.
 */
package com.telvinia.theft.stick.city.pistol;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html68479 extends AndromoActivity {

    /**
     * One static checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ActivityFlagChecker checker = new AndromoActivity.ActivityFlagChecker();

    @Override
    public final String[] getClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getArchiveName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html68479_activity_title);
    }

    @Override
    protected final boolean isCheckPassed() {
        return checker.check(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);
    }

    WebView webView;
    /**
     * -1 means the mode has not been read yet.
     */
    int mode = -1;
    private int savedIndex = -1;
    // When set, non-asset links are handed to an external app
    private boolean openLinksExternally = false;
    /**
     * Set by the page start and finish callbacks; onCreateOptionsMenu reads it so that a menu
     * built in the middle of a load still shows the loading state.
     */
    private boolean isLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every location prompt from a page
     * is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives zoom support, built-in zoom gestures, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;

    /**
     * Expanding the refresh item's action view marks a load in progress; it does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh instance starts at -1, so the mode is always read from ModeProvider on first
        // creation.
        if (mode == -1) {
            mode = ModeProvider.getMode(this);
        }

        applyTitle(R.string.Html68479_activity_title);

        // The sync manager must be created before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionWebChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go in the app's own databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and third-party cookie calls run only on API 21 and up, where
        // those methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom works by pinch gestures, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and its MIME type go to any app that can
        // view them, and if none exists LinkHandler opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    LinkHandler.openExternally(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: a navigation extra, then saved WebView state,
        // then the default content URL from resources.
        Intent intent = getIntent();
        String page = "";

        if (intent != null) {
            page = intent.getStringExtra("com.telvinia.theft.stick.city.pistol.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            page = "file:///android_asset/Html68479" + page;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html68479_webview_content));
        }

        // The content banner ad is placed in the layout's ad container once the page is set up.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand or collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) updateRefreshIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back steps through the WebView's history first and leaves the screen only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh reloads the current page, and the event counts as handled even if the
            // WebView does not exist yet.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's own onPause is called by name through reflection, so the WebView pauses
        // along with the activity.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 comes from the location prompt; the page gets the answer only
                // when a callback and origin are waiting, and both are cleared so an answer is
                // never delivered twice.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result, such as a cancelled request, counts as a denial.
                    boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history so onCreate can restore it when no navigation extra is
        // given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Handles page loading state and decides which app or view handles each URL the page navigates
     * to.
     */
    private final class PageWebViewClient extends WebViewClient {

        /**
         * Holds the most recent URL handled here; an about:blank navigation reloads it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            isLoading = false;
            // Collapsing the item reverses the expansion made when the page started, ending the
            // loading indicator.
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are flushed to storage after each completed page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon) {
            isLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // LinkHandler gets the first chance; if it declines a special link, the scheme
                // checks below still apply.
                if (LinkHandler.isSpecialLink(url) && LinkHandler.handleLink(Html68479.this, url)) {
                    handled = true;
                } else {
                    if (scheme != null) {
                        // A tel link opens the dialer without calling; if no dialer exists a toast
                        // is shown, and either way the WebView never loads the link.
                        if (scheme.equals("tel")) {
                            try {
                                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(i);
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            }
                            handled = true;
                        } else if (scheme.equals("mailto") ||
                                scheme.equals("geo") ||
                                scheme.equals("market")) {
                            // mailto, geo and market links go to an app that can view them; if
                            // starting it fails, the WebView tries to load the URL itself.
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                lastUrl = url;
                                handled = true;
                            } catch (Exception ignored) {
                                handled = true;
                                view.loadUrl(url);
                                lastUrl = url;
                            }
                        } else if (scheme.equals("vnd.youtube")) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                lastUrl = url;
                                handled = true;
                            } catch (Exception ignored) {
                                handled = true;
                                view.loadUrl(url);
                                lastUrl = url;
                            }
                        }
                    }
                }
            }

            if (!handled && openLinksExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            LinkHandler.openExternally(view.getContext(), url);
                            handled = true;
                            lastUrl = url;
                        } catch (ActivityNotFoundException ignored) {
                            handled = true;
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                    } else {
                        handled = true;
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                } catch (Exception ignored) {
                    handled = true;
                    view.loadUrl(url);
                    lastUrl = url;
                }
            } else if (!handled) {
                // This asset URL alone is left to the WebView's default handling by returning
                // false.
                if (!url.equals("file:///android_asset/webkit/")) {
                    // about:blank reloads the last page instead
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    // Returning true means this method already loaded the URL, so the WebView must
                    // not load it again.
                    handled = true;
                }
            }

            return handled;
        }

    }

    private final class PermissionWebChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String origin, String databaseId, long currentQuota,
                                                  long estimatedDbSize, long totalQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; an estimate of 5 MB gives a 10 MB
            // quota.
            long newQuota = estimatedDbSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Without the location permission, the callback and origin are kept so the answer
                // can be sent later from onRequestPermissionsResult or from the dialog.
                if (ContextCompat.checkSelfPermission(Html68479.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // An explanation dialog is shown first only when Android says a rationale is
                    // needed, such as after an earlier denial; OK goes on to the system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html68479.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html68479.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny location to
                                        // the waiting origin.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html68479.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html68479.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // With the permission already held, the origin is allowed at once; the last
                    // argument false means the choice is not remembered.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

}
