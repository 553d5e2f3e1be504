package com.velnenor.camera.addon.livefromsonyxperia.receiver;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * Class which encapsulates the Logger and localize the Tag to this component.
 */
class Log {

    public static final String TAG = "Receiver";

    /**
     * One shared logger; every class in this package logs under the "Receiver" tag through get().
     */
    public static Logger sInstance = new Logger(TAG);

    /**
     * Returns a Logger instance belonging to the TAG Receiver.
     *
     * @return a Logger instance
     */
    public static Logger get() {
        return sInstance;
    }
}
