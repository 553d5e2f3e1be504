/*
 * Stand-in for SystemUiVisibilityWrapper of the device's UI support library
 * (com.velnenor.ui.support), which only exists on the device. Written from the calls ActivityMain
 * makes.
 *
 * The setters collect flags; apply() sets them as the view's system UI visibility. A translucent
 * background lays the content out behind the status and navigation bars. The opacity (0-255)
 * shades both bars black when the view belongs to an activity; a negative opacity keeps the
 * system's own shade.
 */
package com.velnenor.ui.support;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;
    private int mFlags;
    private boolean mTranslucentBackground = false;
    private int mOpacity = -1;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        mFlags = set ? (mFlags | flag) : (mFlags & ~flag);
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackground(boolean translucent) {
        mTranslucentBackground = translucent;
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        mOpacity = opacity;
        return this;
    }

    public void apply() {
        int flags = mFlags;
        if (mTranslucentBackground) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        mView.setSystemUiVisibility(flags);

        if (mOpacity >= 0 && mView.getContext() instanceof Activity) {
            int color = Color.argb(Math.min(mOpacity, 255), 0, 0, 0);
            ((Activity) mView.getContext()).getWindow().setStatusBarColor(color);
            ((Activity) mView.getContext()).getWindow().setNavigationBarColor(color);
        }
    }
}
