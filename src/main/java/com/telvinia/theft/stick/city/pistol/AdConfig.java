/*
 * Holds the ad settings: the one banner placement and the phase at which an interstitial's
 * follow-up action runs.
 */
package com.telvinia.theft.stick.city.pistol;

/**
 * Ad settings.
 */
public final class AdConfig {

    public enum AdPlacement {
        CONTENT
    }

    /**
     * The AdPhase at which interstitials run their follow-up action: the next screen opens when the
     * ad is closed.
     */
    static int interstitialPhase = AdPhase.ON_FINISH;
}
