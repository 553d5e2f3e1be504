package com.velnenor.camera.addon.livefromsonyxperia.stream;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * One shared Logger tagged "Stream" for this package's classes.
 */
class Log {

    public static final String TAG = "Stream";

    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
