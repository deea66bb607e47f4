/*
 * Opens links outside a WebView. intent: URIs start the app they name, and any other URL opens in
 * whichever app views it. handleLink reports failure instead of throwing, so the caller can fall
 * back to loading the link itself.
 */
package com.telvinia.theft.stick.city.pistol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Links that a WebView cannot load itself, and links opened outside the app.
 */
public final class LinkHandler {

    /**
     * intent: URIs are Android's links into apps.
     */
    public static boolean isSpecialLink(String url) {
        // A case-sensitive prefix test, and a null url throws.
        return url.startsWith("intent:");
    }

    /**
     * Starts the app that the intent: URI names. False when the URI is malformed or no app takes
     * it, so the caller goes on with its own routing.
     */
    public static boolean handleLink(Activity activity, String url) {
        try {
            // URI_INTENT_SCHEME parses the intent: form, whose fragment carries the action, the
            // package and the extras.
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in another app. ActivityNotFoundException reaches the caller when none takes
     * it.
     */
    public static void openExternally(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
