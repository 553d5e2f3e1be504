package com.velnenor.camera.addon.livefromsonyxperia.common.log;

/**
 * Writes the messages of one tag to Android's log. Debug text in the views shows only while
 * ENABLED is set.
 */
public class Logger {

    public static boolean ENABLED = false;

    private final String mTag;

    public Logger(String tag) {
        mTag = tag;
    }

    /**
     * Logs the name of the method that calls it.
     */
    public void method() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        android.util.Log.d(mTag, caller.getClassName() + "." + caller.getMethodName());
    }

    public void d(String message) {
        android.util.Log.d(mTag, message);
    }

    public void e(String message) {
        android.util.Log.e(mTag, message);
    }

    public void e(Throwable throwable) {
        android.util.Log.e(mTag, throwable.toString(), throwable);
    }

    public void value(String name, Object value) {
        android.util.Log.d(mTag, name + ": " + value);
    }
}
