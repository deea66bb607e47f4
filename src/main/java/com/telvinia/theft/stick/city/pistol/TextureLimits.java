/*
 * Shared static limits that stay zero until a probe draws on a hardware canvas and stores them.
 */
package com.telvinia.theft.stick.city.pistol;

/**
 * The largest bitmap size a hardware-accelerated canvas takes, as the texture probes recorded it.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
