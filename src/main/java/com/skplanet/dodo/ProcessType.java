/*
 * Selects whether a request may open the permission screen when it is needed.
 */
package com.skplanet.dodo;

/**
 * BACKGROUND_ONLY requests never open a screen; FOREGROUND_IF_NEEDED ones go through the service's screen.
 */
public enum ProcessType {
    BACKGROUND_ONLY,
    FOREGROUND_IF_NEEDED
}
