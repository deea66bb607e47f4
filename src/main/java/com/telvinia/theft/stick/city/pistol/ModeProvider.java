/*
 * Reads the night-mode setting from the configuration in force for the given context.
 */
package com.telvinia.theft.stick.city.pistol;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the display mode the screens start in.
 */
public final class ModeProvider {

    /**
     * The night-mode bits of the context's current configuration.
     */
    public static int getMode(Context context) {
        // The mask drops the UI type bits and leaves only NIGHT_YES, NIGHT_NO or NIGHT_UNDEFINED.
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
