/*
 * Starts the two screens, Html68479 and Map34052, through their full lifecycle and checks what a
 * user sees and does. That covers titles, start pages, banners, the refresh item, the screen menu,
 * back navigation, state restore and the map's location rules. Web views are read through their
 * shadows, so loaded URLs, reloads and history moves are recorded instead of rendered. The
 * location rules are driven by simulated fixes and permission results, with the main looper idled
 * so that they are delivered.
 */
package com.telvinia.theft.stick.city.pistol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Intent extra that names the page to open, relative to the screen's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.telvinia.theft.stick.city.pistol.NAVIGATION_PAGE";

    private static Menu optionsMenu(AndromoActivity screen) {
        // The screens' action bar is a Toolbar, so its menu holds the options items.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void assertBanner(AndromoActivity screen) {
        ViewGroup adLayout = screen.findViewById(R.id.contentAdLayout);
        // The banner is the first child of the ad layout, and it reads Ad.
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void launcherStartsWithTitleDefaultPageAndBanner() {
        Html68479 html = Robolectric.setupActivity(Html68479.class);

        assertEquals("Guide", html.getTitle().toString());
        assertEquals("file:///android_asset/Html68479/index.html", shadowOf(html.webView).getLastLoadedUrl());
        assertBanner(html);
    }

    @Test
    public void menuOpensTheOtherScreenAfterTheInterstitial() {
        Html68479 html = Robolectric.setupActivity(Html68479.class);
        Menu menu = optionsMenu(html);
        // Index 1, because the screen's own items come first and the other screens follow.
        MenuItem mapItem = menu.getItem(1);

        // The title is the Map screen's label from the manifest.
        assertEquals("Map", mapItem.getTitle().toString());
        // As given, the follow-up runs when the stand-in's interstitial closes, so the screen
        // starts only when the ad was shown.
        ((MenuBuilder) menu).performItemAction(mapItem, 0);
        Intent next = shadowOf(html).getNextStartedActivity();
        // The started intent names the class directly, as the menu item's component.
        assertEquals(Map34052.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mapStartsWithItsPageBridgeAndBannerAndNoLocation() {
        Map34052 map = Robolectric.setupActivity(Map34052.class);
        ShadowWebView webView = shadowOf(map.webView);
        // Registered under andromomap, the name by which the page script reaches the bridge.
        Map34052.JavaScriptInterface bridge = (Map34052.JavaScriptInterface) webView.getJavascriptInterface("andromomap");

        assertEquals("Map", map.getTitle().toString());
        assertEquals("file:///android_asset/Map34052/map.html", webView.getLastLoadedUrl());
        assertBanner(map);
        // The page finishes with locationAllowed left false, so there is no location, the latitude
        // is zero and no permission is requested.
        webView.getWebViewClient().onPageFinished(map.webView, webView.getLastLoadedUrl());
        assertFalse(bridge.isLocationAvailable());
        assertEquals(0.0d, bridge.getLatitude(), 0.0d);
        assertNull(shadowOf(map).getLastRequestedPermission());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        for (Class<? extends AndromoActivity> screenClass : new Class[] {Html68479.class, Map34052.class}) {
            AndromoActivity screen = Robolectric.setupActivity(screenClass);
            // Each screen keeps its web view under its own id.
            WebView webView = screen.findViewById(screenClass == Html68479.class ? R.id.webView1 : R.id.webViewMap);
            Menu menu = optionsMenu(screen);
            MenuItem refresh = menu.findItem(R.id.refresh);

            // Page start expands the refresh item's action view to show progress, and page finish
            // collapses it.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/page.html", null);
            assertTrue(refresh.isActionViewExpanded());
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/page.html");
            assertFalse(refresh.isActionViewExpanded());
            // Choosing refresh reloads once and reports the item as handled.
            assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
            assertEquals(1, shadowOf(webView).getReloadInvocations());
        }
    }

    @Test
    public void htmlPageComesFromTheExtraElseTheSavedStateElseTheDefault() {
        // The extra's path is appended to the screen's asset folder.
        Intent withPage = new Intent(RuntimeEnvironment.getApplication(), Html68479.class).putExtra(NAVIGATION_PAGE, "/second.html");
        Html68479 html = Robolectric.buildActivity(Html68479.class, withPage).setup().get();
        assertEquals("file:///android_asset/Html68479/second.html", shadowOf(html.webView).getLastLoadedUrl());

        ActivityController<Html68479> controller = Robolectric.buildActivity(Html68479.class).setup();
        // A history entry newer than the start page, which recreation must bring back from the
        // saved state.
        shadowOf(controller.get().webView).pushEntryToHistory("file:///android_asset/Html68479/third.html");
        Html68479 recreated = controller.recreate().get();
        // Read from the current history entry of the recreated view.
        assertEquals("file:///android_asset/Html68479/third.html", recreated.webView.getUrl());
    }

    @Test
    public void backStepsThroughTheHistoryThenLeaves() {
        Html68479 html = Robolectric.setupActivity(Html68479.class);
        shadowOf(html.webView).pushEntryToHistory("file:///android_asset/Html68479/index.html");
        shadowOf(html.webView).pushEntryToHistory("file:///android_asset/Html68479/second.html");

        // With two entries, the first back press goes back one step and the screen stays open.
        pressBack(html);
        assertEquals(1, shadowOf(html.webView).getGoBackInvocations());
        assertFalse(html.isFinishing());
        // At the oldest entry there is nowhere to go back to, so the press finishes the screen and
        // goBack is not called again.
        pressBack(html);
        assertEquals(1, shadowOf(html.webView).getGoBackInvocations());
        assertTrue(html.isFinishing());
    }

    private static void pressBack(AndromoActivity screen) {
        // A full press, down and then up, as the system sends it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mapConfigurationChangeClosesTheInfoWindow() {
        ActivityController<Map34052> controller = Robolectric.buildActivity(Map34052.class).setup();
        // Copied, so only the orientation differs from the current configuration.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(landscape);
        // The info window is closed through a script call in the page.
        assertEquals("javascript:closeActiveInfoWindow()", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void flagCheckerPassesOnlyNone() {
        Html68479 html = Robolectric.setupActivity(Html68479.class);
        AndromoActivity.ActivityFlagChecker checker = new AndromoActivity.ActivityFlagChecker();

        assertTrue(checker.check(html, "none"));
        // Any flag other than none fails, and so does null.
        assertFalse(checker.check(html, "subscription"));
        assertFalse(checker.check(html, null));
    }

    @Test
    public void mapLocationRulesWhenLocationIsAllowed() {
        ActivityController<Map34052> controller = Robolectric.buildActivity(Map34052.class).setup();
        Map34052 map = controller.get();
        ShadowWebView webView = shadowOf(map.webView);
        Map34052.JavaScriptInterface bridge = (Map34052.JavaScriptInterface) webView.getJavascriptInterface("andromomap");
        LocationManager locationManager = (LocationManager) map.getSystemService(LocationManager.class);
        // Set directly before the page finishes, because that is when the screen looks at
        // location.
        map.locationAllowed = true;

        // Without the permission the page is asked for it, and a denial hides the location.
        webView.getWebViewClient().onPageFinished(map.webView, "file:///android_asset/Map34052/map.html");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 comes back with a denial, so the page is told to hide the location.
        map.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());

        // The first fix is kept without telling the page, and updates stop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        webView.getWebViewClient().onPageFinished(map.webView, "file:///android_asset/Map34052/map.html");
        // The first fix, with accuracy 15, becomes the held fix and the listener is removed.
        deliver(locationManager, fix(15.0f));
        assertTrue(bridge.isLocationAvailable());
        assertEquals(52.0d, bridge.getLatitude(), 0.0d);
        // Still the URL from the denial, so nothing was sent to the page.
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Later fixes replace the one held, seeded with the last known fix, only when at least
        // 1 m more accurate.
        bridge.refreshCurrentLocation();
        // 15 - 14.6 = 0.4, which is less than 1, so the held fix stays and the marker refresh gets
        // false.
        deliver(locationManager, fix(14.6f));
        assertEquals("javascript:refreshCurrentLocationMarker(false)", webView.getLastLoadedUrl());
        bridge.refreshCurrentLocation();
        // 15 - 13.5 = 1.5, which is at least 1, so the fix is replaced and the refresh gets true.
        deliver(locationManager, fix(13.5f));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", webView.getLastLoadedUrl());

        // Pausing stops the updates.
        bridge.refreshCurrentLocation();
        // Each refresh registers a listener again.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    private static void deliver(LocationManager locationManager, Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // Updates are posted to the main looper, so the looper is idled for the listener to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(float accuracy) {
        // The same position every time; only the accuracy differs between fixes.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.0d);
        location.setLongitude(13.0d);
        location.setAccuracy(accuracy);
        return location;
    }
}
