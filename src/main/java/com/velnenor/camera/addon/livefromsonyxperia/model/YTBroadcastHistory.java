package com.velnenor.camera.addon.livefromsonyxperia.model;

/**
 * A past broadcast: its video id, title, end time and whether it was completed on the server.
 * Stored by BroadcastHistoryModel.
 */
public class YTBroadcastHistory {

    private String mId;

    private String mTitle;

    /**
     * Milliseconds since the epoch.
     */
    private long mEndDate;

    private boolean mFinished;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public void setEndDate(long endDate) {
        mEndDate = endDate;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
    }

    /**
     * Null when there is no id; otherwise the short public URL of the video, as YTBroadcast
     * builds it.
     */
    public String getPublicURL() {
        return (mId != null) ? (YTBroadcast.YOUTUBE_PUBLIC_URL_PREFIX + mId) : (null);
    }
}
