/*
 * Shares one interstitial helper across every screen. The helper loads an ad when the class
 * initialises and loads another through onInterstitialDone. Banners go straight into the layout
 * they are given.
 */
package com.telvinia.theft.stick.city.pistol;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.BannerView;

/**
 * Puts the ad network's banners into the screens and runs the interstitial between screens.
 */
public final class AdHelper {

    /**
     * Static, so every screen uses the same helper and the same loaded ad.
     */
    private static final InterstitialHelper interstitial = new InterstitialHelper();

    static {
        interstitial.load();
    }

    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        layout.addView(new BannerView(activity));
    }

    /**
     * Runs next as the follow-up action of the interstitial, which is shown when one was loaded.
     */
    public static void showInterstitial(Activity activity, Runnable next) {
        // showAd returns false when no ad was loaded, and then runs next itself. Only a true
        // result goes on to try to put the ad on screen.
        if (interstitial.showAd(next)) {
            interstitial.onActivityReady(activity);
        }
    }

    /**
     * An interstitial flow ended, so the next interstitial is loaded.
     */
    static void onInterstitialDone() {
        interstitial.load();
    }
}
