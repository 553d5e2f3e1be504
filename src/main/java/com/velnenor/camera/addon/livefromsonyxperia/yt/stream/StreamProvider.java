package com.velnenor.camera.addon.livefromsonyxperia.yt.stream;

import java.io.IOException;

/**
 * Supplies encoded frames. getFirstFrame returns the header frame, and skipHeader passes over it
 * instead.
 */
public interface StreamProvider {

    /**
     * Method to get duration time of a frame.
     * @return duration time of a frame in ms.
     */
    public float getFramePeriod();

    /**
     * Method to get first frame, that contains the stream header.
     */
    public byte[] getFirstFrame() throws IOException;

    /**
     * Method to skip stream's header.
     */
    public void skipHeader() throws IOException, InterruptedException ;

    /**
     * Method to get a frame.
     */
    public byte[] getFrame() throws IOException;

}
