package com.velnenor.camera.addon.livefromsonyxperia.common.command;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * One shared Logger tagged "Common:Command" for this package's classes.
 */
class Log {

    public static final String TAG = "Common:Command";

    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
