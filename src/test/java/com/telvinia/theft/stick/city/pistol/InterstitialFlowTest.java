/*
 * Checks, for every AdPhase, when the follow-up runs and that it runs only once. Each check calls
 * showAd and then the completed and closed reports directly on a fresh helper. The phase is a
 * static setting, so each test changes it and the saved value is put back afterwards.
 */
package com.telvinia.theft.stick.city.pistol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of InterstitialHelperBase for each AdPhase, through the app's InterstitialHelper and
 * the reports of the ad network's interstitial.
 */
public class InterstitialFlowTest {

    /**
     * Read when JUnit creates the instance for a test, so it holds the value from before the test
     * changed it.
     */
    private final int givenPhase = AdConfig.interstitialPhase;
    private int runs;
    private final Runnable followUp = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @After
    public void restorePhase() {
        AdConfig.interstitialPhase = givenPhase;
    }

    @Test
    public void withoutALoadedAdTheFollowUpRunsAtOnceInEveryPhase() {
        for (int phase : new int[] {AdPhase.IMMEDIATE, AdPhase.AFTER_SHOW, AdPhase.ON_FINISH, AdPhase.ON_COMPLETE}) {
            AdConfig.interstitialPhase = phase;
            runs = 0;
            // A new helper for each phase that is never loaded, so showAd has no ad to show.
            InterstitialHelper helper = new InterstitialHelper();

            assertFalse(helper.showAd(followUp));
            assertEquals(1, runs);
            // Reports that arrive late must not run the follow-up a second time.
            helper.onCompleted();
            helper.onClosed();
            assertEquals(1, runs);
        }
    }

    @Test
    public void withALoadedAdTheFollowUpRunsOnceAtItsPhase() {
        // For each phase: runs after showAd, after the completed report, after the closed report.
        int[][] expected = {
            {AdPhase.IMMEDIATE, 1, 1, 1},
            {AdPhase.AFTER_SHOW, 1, 1, 1},
            {AdPhase.ON_FINISH, 0, 0, 1},
            {AdPhase.ON_COMPLETE, 0, 1, 1},
        };
        // ON_FINISH waits for the closed report. ON_COMPLETE runs on the completed report, and the
        // close that follows adds nothing.
        for (int[] phase : expected) {
            AdConfig.interstitialPhase = phase[0];
            runs = 0;
            InterstitialHelper helper = new InterstitialHelper();
            // Loaded here so that showAd takes the shown path and returns true.
            helper.load();

            assertTrue(helper.showAd(followUp));
            assertEquals(phase[1], runs);
            helper.onCompleted();
            assertEquals(phase[2], runs);
            helper.onClosed();
            assertEquals(phase[3], runs);
        }
    }
}
