package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * Holds the logger of the model package.
 */

class Log {

    public static final String TAG = "Model";

    /**
     * One shared logger, tagged "Model", for the whole package.
     */
    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
