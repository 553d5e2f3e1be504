package com.velnenor.camera.addon.livefromsonyxperia.view.menu;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * A class for centralising log methods.
 * 
 */
class Log {

    /**
     * Every class in this package logs through one shared Logger tagged "View:Menu".
     */
    public static final String TAG = "View:Menu";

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
