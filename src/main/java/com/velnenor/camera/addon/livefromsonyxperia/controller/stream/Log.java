package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * Keeps a shared instance of a {@link Logger}.
 * Which can be used by all related classes of the {@link com.velnenor.camera.addon.livefromsonyxperia.controller.stream} package.
 */
class Log {
    
    public static final String TAG = "Controller:Stream";
    
    public static Logger sInstance = new Logger(TAG);
    
    public static Logger get() {
        return sInstance;
    }

}
