/*
 * Package-private holder for one shared Logger tagged "GoogleAnalytics", handed out by get().
 */
package com.velnenor.camera.addon.livefromsonyxperia.helper;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * Logging util class
 */
class Log {

    @SuppressWarnings("unused")
    public static final String TAG = "GoogleAnalytics";

    /**
     * Public and non-final, so it can be reassigned.
     */
    public static Logger sInstance = new Logger(
            TAG);

    public static Logger get() {
        return sInstance;
    }
}
