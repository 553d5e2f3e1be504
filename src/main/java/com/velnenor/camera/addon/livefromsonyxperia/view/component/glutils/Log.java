package com.velnenor.camera.addon.livefromsonyxperia.view.component.glutils;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

/**
 * One shared Logger tagged "View:Component:GLUtils" for this package's classes.
 */
class Log {
    public static final String TAG = "View:Component:GLUtils";
    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
