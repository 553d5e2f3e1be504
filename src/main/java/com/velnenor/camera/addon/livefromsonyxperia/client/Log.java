/*
 * Supplies one shared Logger, tagged NetClient, through which the client classes in this package
 * log.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

class Log {
    public static final String TAG = "NetClient";

    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }

}
