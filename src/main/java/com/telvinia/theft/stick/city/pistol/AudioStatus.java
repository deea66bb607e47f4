/*
 * Names of playback states, which the tests send as their name() strings.
 */
package com.telvinia.theft.stick.city.pistol;

/**
 * States that audio broadcasts report.
 */
public final class AudioStatus {

    public enum PlaybackState {
        Paused,
        Playing
    }
}
