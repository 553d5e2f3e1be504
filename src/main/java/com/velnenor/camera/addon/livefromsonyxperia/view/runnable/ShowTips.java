/*
 * Controls two on-screen tips, the settings tip and the share tip, which start hidden. Running the
 * object shows each tip only when its in-memory flag is still true and the stored app data also
 * enables that tip. The remove methods hide tips without touching the flags, so a later run can
 * show them again; the set methods turn showing off or back on. The views are held weakly, and
 * clear drops them so that every later call does nothing.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.runnable;

import android.view.View;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;

import java.lang.ref.WeakReference;

/**
 * Handles and sets visibility for the tips displayed on the screen
 * 
 */
public class ShowTips implements Runnable {

    /**
     * Defaults to true, so the first run can show the tip unless a caller disabled it beforehand.
     */
    private boolean mCanShowSettingsTip = true;

    private boolean mCanShowShareTip = true;

    private final WeakReference<View> mSettingsTip;

    private final WeakReference<View> mShareTip;

    public ShowTips(View tipSettings, View tipShare) {
        tipSettings.setVisibility(View.GONE);
        tipShare.setVisibility(View.GONE);

        mSettingsTip = new WeakReference<View>(tipSettings);
        mShareTip = new WeakReference<View>(tipShare);
    }

    @Override
    public void run() {
        Log.get().method();
        showSettingsTip();
        showShareTip();
    }

    public void setCanShowSettingsTip(boolean value) {
        Log.get().method();
        mCanShowSettingsTip = value;
    }

    public void showSettingsTip() {
        Log.get().method();
        if (mCanShowSettingsTip) {
            View tipSettings = mSettingsTip.get();
            // The stored preference is read on each call, so a change saved elsewhere takes effect
            // the next time the tip is shown.
            if (tipSettings != null && YTAppData.load().mShowSettingsTips) {
                tipSettings.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setCanShowShareTip(boolean value) {
        Log.get().method();
        mCanShowShareTip = value;
    }

    public void showShareTip() {
        Log.get().method();
        if (mCanShowShareTip) {
            View tipShare = mShareTip.get();
            if (tipShare != null && YTAppData.load().mShowShareTips) {
                tipShare.setVisibility(View.VISIBLE);
            }
        }
    }

    public void removeAllTips() {
        Log.get().method();
        removeSettingsTip();
        removeShareTip();
    }

    public void removeSettingsTip() {
        Log.get().method();
        View tipSettings = mSettingsTip.get();
        if (tipSettings != null) {
            tipSettings.setVisibility(View.GONE);
        }
    }

    public void removeShareTip() {
        Log.get().method();
        View tipShare = mShareTip.get();
        if (tipShare != null) {
            tipShare.setVisibility(View.GONE);
        }
    }

    public void clear() {
        Log.get().method();
        mSettingsTip.clear();
        mShareTip.clear();
    }

}
