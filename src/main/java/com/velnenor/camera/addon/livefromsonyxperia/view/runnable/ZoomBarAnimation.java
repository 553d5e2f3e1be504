/*
 * Drives the visibility and position of a zoom seek bar. addZoomLevel moves the bar by a step,
 * clamped to the camera's range, and makes it fully visible. Running the object fades the bar out
 * again, and removeZoomBar hides it at once. setZoomParameter should run before any stepping so
 * the bar's maximum matches the camera; the bar is held weakly and clear drops it.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.runnable;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;

import java.lang.ref.WeakReference;

/**
 * Handles and sets visibility for the zoom bar
 * 
 */
public class ZoomBarAnimation implements Runnable {

    private final WeakReference<SeekBar> mZoomBar;

    private final Animation mAnimationFadeOut;

    public ZoomBarAnimation(SeekBar zoombar) {
        // The bar starts invisible and cannot be dragged by the user; it only changes through
        // addZoomLevel.
        zoombar.setAlpha(0.0f);
        zoombar.setEnabled(false);

        mZoomBar = new WeakReference<SeekBar>(zoombar);

        mAnimationFadeOut = AnimationUtils.loadAnimation(
                ApplicationLive.getContext(), R.anim.fadeout);
        // Keeps the faded-out state after the animation ends instead of snapping back to full
        // alpha.
        mAnimationFadeOut.setFillAfter(true);
    }

    @Override
    public void run() {
        Log.get().method();

        SeekBar zoomBar = mZoomBar.get();
        if (zoomBar != null) {
            // Resetting lets the same animation object restart from the beginning on each run.
            mAnimationFadeOut.reset();
            zoomBar.startAnimation(mAnimationFadeOut);
        }
    }

    public void setZoomParameter() {
        Log.get().method();
        SeekBar zoomBar = mZoomBar.get();
        if (zoomBar != null) {
            zoomBar.setMax(YTCamera.load().getMaxZoomLevel());
            zoomBar.setProgress(0);
        }
    }

    public int addZoomLevel(int action) {
        Log.get().method();

        // Stays -1 when the bar is gone or the camera has no zoom, which tells the caller that
        // nothing changed.
        int zoomLevel = -1;
        SeekBar zoomBar = mZoomBar.get();
        if (zoomBar != null && YTCamera.load().hasZoom()) {
            int maxZoomLevel = zoomBar.getMax();
            zoomLevel = zoomBar.getProgress() + action;
            // Clamps the level to the range 0..max. For example, with max 10, progress 9 and
            // action 3, the level becomes 10.
            if (zoomLevel < 0) {
                zoomLevel = 0;
            } else if (zoomLevel > maxZoomLevel) {
                zoomLevel = maxZoomLevel;
            }

            zoomBar.setProgress(zoomLevel);

            // Cancels any fade in progress so the bar stays visible at full alpha.
            mAnimationFadeOut.cancel();
            zoomBar.setAlpha(1.0f);
        }

        return zoomLevel;
    }

    public void removeZoomBar() {
        Log.get().method();
        SeekBar zoomBar = mZoomBar.get();
        if (zoomBar != null) {
            zoomBar.setAlpha(0.0f);
        }
    }
    
    public void clear() {
        Log.get().method();
        mZoomBar.clear();
    }

}
