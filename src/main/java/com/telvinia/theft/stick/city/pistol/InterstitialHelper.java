/*
 * Binds the ad network's interstitial to the shared show flow. It loads and shows the network ad
 * and turns the ad's completed and closed reports into the flow's complete and finish steps.
 */
package com.telvinia.theft.stick.city.pistol;

import android.app.Activity;

import adnetwork.InterstitialAd;

/**
 * Interstitial helper on the ad network's interstitial: its completed and closed reports end the
 * flow that InterstitialHelperBase runs.
 */
final class InterstitialHelper extends InterstitialHelperBase implements InterstitialAd.Listener {

    /**
     * Created with this helper as its listener, so the ad's reports arrive at onCompleted and
     * onClosed.
     */
    private final InterstitialAd ad = new InterstitialAd(this);

    void load() {
        ad.load();
    }

    @Override
    protected boolean isLoaded() {
        return ad.isLoaded();
    }

    @Override
    protected boolean isReady() {
        return enabled && isLoaded();
    }

    @Override
    protected boolean canShow(Activity activity) {
        // A finishing screen fails the check, so onActivityReady then shows no ad over a closing
        // activity.
        return isReady() && !activity.isFinishing();
    }

    @Override
    protected int getState() {
        // Read on every call, so a change to the setting applies to the next flow.
        return AdConfig.interstitialPhase;
    }

    @Override
    protected void onActivityReady(Activity activity) {
        if (canShow(activity)) {
            ad.show();
        }
    }

    @Override
    public void onCompleted() {
        completeAdFlow();
    }

    @Override
    public void onClosed() {
        finishAdFlow();
    }
}
