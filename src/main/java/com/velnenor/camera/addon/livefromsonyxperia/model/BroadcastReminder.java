package com.velnenor.camera.addon.livefromsonyxperia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder sent when a broadcast goes live: a message to the listed contacts, by "EMAIL" or
 * "SMS". Stored by BroadcastReminderModel.
 */
public class BroadcastReminder {

    private long mId;

    private List<String> mNames = new ArrayList<String>();

    private String mMessage;

    private String mType;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public List<String> getNames() {
        return mNames;
    }

    public void setNames(List<String> names) {
        mNames = names;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * The message with the broadcast's URL on its own line after it.
     */
    public String getCompleteMessage(String url) {
        return mMessage + "\n" + url;
    }
}
