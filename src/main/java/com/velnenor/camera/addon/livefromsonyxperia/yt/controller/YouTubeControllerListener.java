package com.velnenor.camera.addon.livefromsonyxperia.yt.controller;

import android.content.Intent;

public interface YouTubeControllerListener {

    /**
     * Outcome of a request, passed as resultCode to onRequestFinished.
     */
    enum RESULT_CODE {
        SUCCESS,
        UPDATE,
        ERROR,
    }

    public final static String DATA_TAG = "YT_CONTROL_DATA_TAG";

    /**
     * Callback received by Controller after a request finished.
     */
    public void onRequestFinished(YouTubeController.REQUEST requestCode, RESULT_CODE resultCode, Intent data);

    /**
     * Get the intent passed to the component in use.
     *
     * @return Intent
     */
    public Intent getIntent();
}
