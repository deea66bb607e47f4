/*
 * Hosts a map page from the app's assets in a WebView and gives it the device location through a
 * JavaScript bridge named "andromomap". Each finished page load sets awaitingFirstFix and calls
 * requestLocationAccess. That method either asks for fine location permission or goes straight to
 * startLocationUpdates, and the answer to a permission request arrives in
 * onRequestPermissionsResult under request code 1. onLocationChanged keeps one fix per request and
 * then unregisters; the page asks again through refreshCurrentLocation and learns through
 * refreshCurrentLocationMarker whether the stored fix was replaced. All location work is gated on
 * locationAllowed, and a refusal reaches the page as hideMyLocation.
 */
package com.telvinia.theft.stick.city.pistol;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map34052 extends AndromoActivity implements LocationListener {
    /**
     * Static, so every instance of this activity shares one checker; isCheckPassed delegates to
     * it.
     */
    private static ActivityFlagChecker sessionGate = new ActivityFlagChecker();
    MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ModeProvider only while it is still -1.
     */
    int mode = -1;
    private int pendingIndex = -1;

    /**
     * onCreate registers an instance as "andromomap", so page scripts call these methods; WebView
     * runs them on its own thread rather than the UI thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            // Returns 0.0 when there is no usable fix, and 0.0 is also a real latitude, so the
            // page must call isLocationAvailable to tell the two apart.
            return (Map34052.this.locationAllowed && Map34052.this.lastLocation != null) ? Map34052.this.lastLocation.getLatitude() : 0.0d;
        }

        @JavascriptInterface
        public double getLongitude() {
            return (Map34052.this.locationAllowed && Map34052.this.lastLocation != null) ? Map34052.this.lastLocation.getLongitude() : 0.0d;
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return Map34052.this.locationAllowed && Map34052.this.lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            boolean available = false;
            if (Map34052.this.locationAllowed) {
                // This is true only if some installed activity accepts the google.navigation URI;
                // the coordinates only shape the URI and do not change the answer.
                if (Map34052.this.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)), PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    available = true;
                }
            }
            return available;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (Map34052.this.locationAllowed) {
                // startActivity throws ActivityNotFoundException if nothing handles this URI, so
                // isNavigationAppAvailable must be true first.
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                Map34052.this.startActivity(mapsIntent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (Map34052.this.locationAllowed) {
                // Clearing the flag first makes startLocationUpdates ask for fine accuracy, and
                // makes onLocationChanged compare the new fix and notify the page instead of only
                // storing it.
                Map34052.this.awaitingFirstFix = false;
                Map34052.this.requestLocationAccess();
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map34052.this.locationAllowed) {
                Map34052.this.stopLocationUpdates();
            }
        }
    }

    WebView webView = null;
    /**
     * Replaced by the provider's cached fix in startLocationUpdates, where it can become null, and
     * by onLocationChanged; the bridge reads it.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * While false, every location method here returns early and the bridge reports no location.
     */
    boolean locationAllowed = false;
    /**
     * True from construction and after each page load. It selects coarse accuracy and the
     * first-fix branch of onLocationChanged, and is cleared once that fix arrives.
     */
    boolean awaitingFirstFix = true;
    /**
     * Lets onCreateOptionsMenu, which can run after a load has begun, still start the refresh
     * animation.
     */
    boolean pageLoading = false;

    /**
     * Finds a public no-argument WebView method by name and calls it on webView; onResume and
     * onPause pass lifecycle events this way. Every reflection failure is swallowed, so a WebView
     * without the method leaves the activity's lifecycle call unaffected.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(this.webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Starts updates if fine location is granted, otherwise asks for it (with a rationale dialog when needed).
    final void requestLocationAccess() {
        if (this.locationAllowed) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int buttonId) {
                            // The negative button hides the location in the page, and the positive
                            // button asks for the permission again.
                            switch (buttonId) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Map34052.this.runOnUiThread(new Runnable() {
                                        public final void run() {
                                            Map34052.this.webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the one onRequestPermissionsResult
                                    // handles; any other code would go to the superclass and never
                                    // start updates.
                                    ActivityCompat.requestPermissions(Map34052.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap counts as refusal, the
                    // same as the negative button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Map34052.this.runOnUiThread(new Runnable() {
                                public final void run() {
                                    Map34052.this.webView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };
                    // OK and cancel share one listener, which tells them apart by buttonId.
                    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                startLocationUpdates();
            }
        }
    }

    private void stopLocationUpdates() {
        if (this.locationAllowed && this.locationManager != null) {
            // Removing this listener ends the one-fix-per-request cycle; the next fix comes only
            // after another startLocationUpdates.
            this.locationManager.removeUpdates(this);
        }
    }

    /**
     * Registers on the best enabled provider. The first fix after a load asks for coarse accuracy
     * and later ones for fine. If no provider is enabled, lastLocation stays as it was.
     */
    final void startLocationUpdates() {
        if (this.locationAllowed) {
            // The manager is only stored here, so stopLocationUpdates does nothing until one start
            // has run.
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria crit = new Criteria();
                if (this.awaitingFirstFix) {
                    crit.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    crit.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // true limits the choice to enabled providers, so with every provider off this is
                // null and nothing is registered.
                String bestProvider = this.locationManager.getBestProvider(crit, true);
                if (bestProvider != null) {
                    // Zero minimum time and distance deliver every update; onLocationChanged
                    // unregisters after the first one it handles.
                    this.locationManager.requestLocationUpdates(bestProvider, 0, 0.0f, this);
                    // The cached fix may be old or null. Storing it now gives the bridge a value
                    // before the first callback, and a null here makes the next non-first callback
                    // adopt its fix outright.
                    this.lastLocation = this.locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    @Override
    public final String[] getClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getArchiveName() {
        return "Map";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Map34052_activity_title);
    }

    @Override
    protected final boolean isCheckPassed() {
        // Passes the fixed argument "none" to the shared checker.
        return sessionGate.check(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.map_main);
    }

    protected final void startRefreshAnimation() {
        // Null until onCreateOptionsMenu runs; a load that starts before that is caught up there
        // through pageLoading.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.webView != null) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    // Closes any open info window in the page after a configuration change such as
                    // rotation.
                    Map34052.this.webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.mode == -1) {
            this.mode = ModeProvider.getMode(this);
        }
        applyTitle(R.string.Map34052_activity_title);
        this.webView = findViewById(R.id.webViewMap);
        if (this.webView != null) {
            // JavaScript and the bridge are set up before loadUrl, so the page can reach
            // andromomap from its first load.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            this.webView.setWebViewClient(new WebViewClient() {
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Map34052.this.pageLoading = true;
                    Map34052.this.startRefreshAnimation();
                }

                public final void onPageFinished(WebView view, String url) {
                    // Every load, including a reload from the refresh item, restarts location as a
                    // coarse first fix.
                    Map34052.this.awaitingFirstFix = true;
                    Map34052.this.pageLoading = false;
                    Map34052.this.requestLocationAccess();
                    if (Map34052.this.refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(Map34052.this.refreshMenuItem);
                    }
                }
            });
            this.webView.loadUrl("file:///android_asset/Map34052/map.html");
        }
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLocationChanged(Location location) {
        if (this.locationAllowed && location != null) {
            // First fix after a load: it is stored and updates stop, but the page is not called;
            // it reads the value through the bridge.
            if (this.awaitingFirstFix) {
                this.lastLocation = location;
                stopLocationUpdates();
                this.awaitingFirstFix = false;
            } else if (this.webView != null) {
                if (this.lastLocation == null) {
                    this.lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map34052.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else if (location.hasAccuracy() && this.lastLocation.hasAccuracy()) {
                    // Smaller accuracy in metres is better, and the int cast truncates toward
                    // zero. New 8.0 against old 20.0 gives -12, so the new fix replaces the old
                    // and the page gets true. New 19.6 against old 20.0 gives -0.4, which
                    // truncates to 0, so the old fix stays and the page gets false.
                    if (((int) (location.getAccuracy() - this.lastLocation.getAccuracy())) < 0) {
                        this.lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                Map34052.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        // The argument tells the page whether lastLocation was replaced; here it
                        // was not.
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                Map34052.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }
                } else {
                    // With accuracy missing on either fix no comparison is possible, so the newer
                    // fix wins.
                    this.lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map34052.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                }
                // Stopping after each handled fix means each refresh request from the page ends
                // after one update.
                stopLocationUpdates();
            }
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Map34052.this.webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                    return;
                } else {
                    startLocationUpdates();
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    protected void onStart() {
        super.onStart();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Updates stop with the activity and are not restarted on resume; they start again only
        // when a page load finishes or the page calls refreshCurrentLocation.
        stopLocationUpdates();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload runs onPageStarted and onPageFinished again, which animates the item and
                // restarts location from a first fix.
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
