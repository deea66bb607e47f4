package com.telvinia.theft.stick.city.pistol;

/**
 * When InterstitialHelperBase runs the follow-up action of an interstitial.
 */
public final class AdPhase {
    /** In showAd, before anything else. */
    public static final int IMMEDIATE = 0;
    /** In showAd, so the ad shows over what the action opened. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    public static final int ON_FINISH = 2;
    /** When the ad reports that it completed, or else when it is closed. */
    public static final int ON_COMPLETE = 3;
}
