/*
 * Gives every screen the same start and the same navigation. onCreate builds the content and
 * closes the screen when its check fails. The options menu lists each other class from
 * getClassNames under its manifest label. Choosing one of those items hands its intent to
 * AdHelper, so the next screen starts as the interstitial's follow-up. Items that carry no intent
 * fall through to the normal handling, which is how a screen's own items keep working.
 */
package com.telvinia.theft.stick.city.pistol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: builds the screen's content, closes a screen whose check fails, and
 * adds to the options menu one item for each other screen, opened after an interstitial.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen may show. The flag names what the screen requires, and "none"
     * requires nothing.
     */
    public static class ActivityFlagChecker {
        public boolean check(Activity activity, String flag) {
            // The constant comes first, so a null flag gives false instead of throwing.
            return "none".equals(flag);
        }
    }

    public abstract String[] getClassNames();

    protected abstract String getArchiveName();

    protected abstract String getActivityTitle();

    protected abstract boolean isCheckPassed();

    protected abstract void setupContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens look up their views right after this returns, so the content is set here.
        setupContentView();
        // finish only marks the screen to close, and onCreate still returns normally after it.
        if (!isCheckPassed()) {
            finish();
        }
    }

    protected final void applyTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Screens call this after adding their own items. Each other listed screen gets an item with
     * its label from the manifest, which carries the intent that opens it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PackageManager packageManager = getPackageManager();
        for (String className : getClassNames()) {
            // Comparing with the runtime class leaves out the screen that is showing, so a screen
            // never lists itself.
            if (!className.equals(getClass().getName())) {
                // Built from this app's package and the listed class name.
                ComponentName screen = new ComponentName(this, className);
                try {
                    CharSequence label = packageManager.getActivityInfo(screen, 0).loadLabel(packageManager);
                    menu.add(label).setIntent(new Intent().setComponent(screen));
                } catch (PackageManager.NameNotFoundException ignored) {
                    // A screen missing from the manifest cannot be opened, so it gets no item.
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A screen item opens its screen as the follow-up action of the interstitial.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent next = item.getIntent();
        // Only screen items carry an intent, so a screen's own items, such as refresh, go to the
        // normal handling.
        if (next == null) {
            return super.onOptionsItemSelected(item);
        }
        AdHelper.showInterstitial(this, new Runnable() {
            @Override
            public void run() {
                startActivity(next);
            }
        });
        // True at once: the item counts as handled even when its screen starts later, after the ad
        // closes.
        return true;
    }
}
