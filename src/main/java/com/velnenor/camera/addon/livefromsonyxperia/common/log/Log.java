package com.velnenor.camera.addon.livefromsonyxperia.common.log;

/**
 * Holds the logger shared by classes outside a package of their own.
 */
public class Log {

    public static final String TAG = "Live";

    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
