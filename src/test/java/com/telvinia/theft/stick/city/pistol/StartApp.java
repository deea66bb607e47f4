/*
 * Starts the app's launcher activity under Robolectric as a tap on its icon would, then prints the
 * activity's class, its title, the address its web view last loaded, its toolbar menu titles and
 * the texts in its banner. The launch intent comes from the manifest through the package manager.
 * Its component names the activity class, which is loaded by reflection and run through setup.
 * findWebView searches the content view for the web view whose address is printed.
 */
package com.telvinia.theft.stick.city.pistol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher, and prints what its screen shows.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and this line then fails.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen:  " + screen.getClass().getSimpleName());
        System.out.println("Title:   " + screen.getTitle());
        System.out.println("Page:    " + shadowOf(findWebView(screen.findViewById(android.R.id.content))).getLastLoadedUrl());
        // The cast holds only while the view with this id is a Toolbar.
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu:    " + menu.getItem(i).getTitle());
        }
        ViewGroup banner = screen.findViewById(R.id.contentAdLayout);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Every banner child must be a TextView; the stub BannerView is one, so it prints
            // "Ad".
            System.out.println("Banner:  " + ((TextView) banner.getChildAt(i)).getText());
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        WebView found = null;
        // The search is depth-first and stops at the first match, so the first WebView found is
        // returned; a leaf that is not a WebView returns null.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findWebView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
