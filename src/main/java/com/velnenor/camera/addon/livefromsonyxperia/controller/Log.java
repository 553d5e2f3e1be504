package com.velnenor.camera.addon.livefromsonyxperia.controller;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * Keeps a shared instance of a {@link Logger}.
 * Which can be used by all related classes of the {@link com.velnenor.camera.addon.livefromsonyxperia.controller} package.
 */
class Log {
    
    public static final String TAG = "Controller";
    
    /**
     * Created once when the class loads; get() always returns this same instance, tagged with TAG.
     */
    public static Logger sInstance = new Logger(TAG);
    
    public static Logger get() {
        return sInstance;
    }

}
