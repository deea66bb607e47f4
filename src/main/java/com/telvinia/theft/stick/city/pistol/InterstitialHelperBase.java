/*
 * Base for interstitial ad helpers: subclasses report whether an ad is loaded and which AdPhase
 * they are in, and the final methods decide when to run the caller's completion action and tell
 * AdHelper the ad is done. showAd stores the action and may run it at once, while finishAdFlow and
 * completeAdFlow run it later depending on the phase. A nested broadcast receiver fills the shared
 * static currentItem while awaitingItem is set.
 */
package com.telvinia.theft.stick.city.pistol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    protected abstract boolean isLoaded();
    protected abstract boolean isReady();
    protected abstract boolean canShow(Activity activity);
    protected void onActivityReady(Activity activity) {}
    protected abstract int getState();

    static AudioItem currentItem;
    static boolean awaitingItem;

    boolean enabled = true;

    static AudioServiceReceiver serviceReceiver;
    static Context appContext;

    private Runnable pendingAction;

    /**
     * Clearing the action after it runs means one stored action runs at most once, even though
     * several paths call this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean showAd(Runnable onComplete) {
        pendingAction = onComplete;
        if (getState() == AdPhase.IMMEDIATE) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        boolean loaded = isLoaded();
        // With no loaded ad, or in the AFTER_SHOW phase, the caller continues at once instead of
        // waiting for the ad.
        if (!loaded || getState() == AdPhase.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        return loaded;
    }

    /**
     * finishAdFlow runs the action in the ON_FINISH and ON_COMPLETE phases, while completeAdFlow
     * runs it only in ON_COMPLETE.
     */
    protected final void finishAdFlow() {
        if (getState() == AdPhase.ON_FINISH || getState() == AdPhase.ON_COMPLETE) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    protected final void completeAdFlow() {
        if (getState() == AdPhase.ON_COMPLETE) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("".equals(action)) {
                    String state = intent.getStringExtra("");
                    switch (AudioStatus.PlaybackState.valueOf(state)) {
                        case Paused:
                            // A paused broadcast stores the item only while one is awaited, then
                            // clears the flag.
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

}
