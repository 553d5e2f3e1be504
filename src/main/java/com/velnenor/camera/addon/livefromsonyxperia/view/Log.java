/*
 * Holds the one shared Logger, tagged "View", that classes in this package reach through get().
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

class Log {
    public static Logger sInstance = new Logger(Log.TAG);
    public static final String TAG = "View";

    public static Logger get() {
        return sInstance;
    }
}
