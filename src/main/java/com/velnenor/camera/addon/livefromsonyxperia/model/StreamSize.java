/*
 * Holds a stream's pixel height and width, copied from a YTLiveStream or left at zero.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

public class StreamSize {

    public int mHeight = 0;
    public int mWidth = 0;

    public StreamSize() {

    }

    public StreamSize(final YTLiveStream stream) {
        mHeight = stream.getHeight();
        mWidth = stream.getWidth();
    }

}
