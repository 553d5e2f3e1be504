package com.velnenor.camera.addon.livefromsonyxperia.view.runnable;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * A class for centralising log methods.
 * 
 */
class Log {

    public static final String TAG = "View:Runnable";

    /**
     * Every class in this package logs through one shared Logger tagged "View:Runnable".
     */
    public static Logger sInstance = new Logger(TAG);

    /**
     * Returns the singleton instance of Logger.
     * 
     * @return A logger instance
     */
    public static Logger get() {
        return sInstance;
    }

}
