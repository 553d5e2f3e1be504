/*
 * Stand-in for CapturingModeSelector of the camera add-on SDK (com.velnenor.camera.addon), which
 * only exists on the device's camera app. Written from the calls ActivityMain makes.
 *
 * open(modeName) shows two entries in the given container: the named mode, and another camera
 * mode ("Camera"). Picking the named mode calls OnModeSelectListener.onModeSelect(modeName);
 * picking the other calls OnModeFinishListener.onModeFinish(), as leaving for another mode does.
 */
package com.velnenor.camera.addon.capturingmode;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CapturingModeSelector {

    /** Name of the entry that stands for the camera's other modes. */
    public static final String OTHER_MODE_NAME = "Camera";

    public interface OnModeSelectListener {
        void onModeSelect(String modeName);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private Activity mActivity;
    private ViewGroup mContainer;
    private OnModeSelectListener mSelectListener;
    private OnModeFinishListener mFinishListener;
    private boolean mOpened = false;
    private int mContainerVisibility;

    public CapturingModeSelector(Activity activity, ViewGroup container) {
        mActivity = activity;
        mContainer = container;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        mFinishListener = listener;
    }

    public void open(final String modeName) {
        if (mOpened || mContainer == null) {
            return;
        }
        mContainerVisibility = mContainer.getVisibility();
        mContainer.addView(createEntry(modeName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectListener != null) {
                    mSelectListener.onModeSelect(modeName);
                }
            }
        }));
        mContainer.addView(createEntry(OTHER_MODE_NAME, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFinishListener != null) {
                    mFinishListener.onModeFinish();
                }
            }
        }));
        mContainer.setVisibility(View.VISIBLE);
        mOpened = true;
    }

    public void close() {
        if (!mOpened) {
            return;
        }
        mContainer.removeAllViews();
        mContainer.setVisibility(mContainerVisibility);
        mOpened = false;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void release() {
        close();
        mSelectListener = null;
        mFinishListener = null;
        mContainer = null;
        mActivity = null;
    }

    private View createEntry(String name, View.OnClickListener listener) {
        Button entry = new Button(mActivity);
        entry.setText(name);
        entry.setTag(name);
        entry.setOnClickListener(listener);
        return entry;
    }
}
