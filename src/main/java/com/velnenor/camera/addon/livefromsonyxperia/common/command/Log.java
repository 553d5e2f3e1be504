package com.velnenor.camera.addon.livefromsonyxperia.common.command;

import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;

class Log {

    public static final String TAG = "Common:Command";

    public static Logger sInstance = new Logger(TAG);

    public static Logger get() {
        return sInstance;
    }
}
