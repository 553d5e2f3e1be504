/*
 * Stores live stream settings per video format: one id, name, URL and app name slot per format,
 * plus the format in use. Every per-format array and the static resolution and bitrate tables are
 * indexed through getResIndex. The no-argument getters read the slot of the current format, so
 * setFormatId switches which slot they see. Audio settings and frame rate are fixed constants.
 * Storage follows the load, save, updateCache and delete cycle through the account model, with a
 * static cached instance and Gson round-trip copies handed to callers.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

public class YTLiveStream {

    private static final String[] FORMAT_RESOLUTION = {
            "240p", "360p", "480p", "720p", "1080p"
    };

    private static final int[] MIN_VIDEO_BITRATE = {
            300 * 1000, 400 * 1000, 500 * 1000, 1500 * 1000, 3000 * 1000
    };

    private static final int[] MAX_VIDEO_BITRATE = {
            700 * 1000, 1000 * 1000, 2000 * 1000, 4000 * 1000, 6000 * 1000
    };

    /**
     * Each of the five rows spans exactly four steps between its min and max: for 720p, index 3,
     * (4,000,000 - 1,500,000) / 625,000 = 4, and for 240p, (700,000 - 300,000) / 100,000 = 4.
     */
    private static final int[] VIDEO_BITRATE_STEP = {
            100 * 1000, 150 * 1000, 375 * 1000, 625 * 1000, 750 * 1000
    };

    private static final int VIDEO_FPS = 30;

    private static final int AUDIO_SAMPLERATE = 44100;

    private static final int AUDIO_CHANNELS = 2;

    private static final int AUDIO_BITRATE = 128 * 1000;

    @SerializedName("ID_LIST")
    private String[] mIdList;

    @SerializedName("NAME_LIST")
    private String[] mNameList;

    @SerializedName("URL_LIST")
    private String[] mURLList;

    @SerializedName("APP_NAME_LIST")
    private String[] mAppNameList;

    /**
     * Gson writes this enum by constant name, so renaming a FORMAT_ID constant stops stored data
     * from reading back into it.
     */
    @SerializedName("CURRENT_FORMAT")
    private FORMAT_ID mFormatId;

    private static YTLiveStream sCacheInstance;

    /**
     * The array sizes come from the enum's five constants, which matches the five entries of each
     * static table; new instances start on the 720p format.
     */
    public YTLiveStream() {
        int length = FORMAT_ID.values().length;
        mIdList = new String[length];
        mNameList = new String[length];
        mURLList = new String[length];
        mAppNameList = new String[length];
        mFormatId = FORMAT_ID.F0720E1500;
    }

    public void setId(String id, FORMAT_ID formatId) {
        int idx = getResIndex(formatId);
        if (idx >= 0) {
            mIdList[idx] = id;
        }
    }

    public String getId() {
        return mIdList[getResIndex(mFormatId)];
    }

    /**
     * True once an id has been stored for the given format, whatever the current format is.
     */
    public boolean hasData(FORMAT_ID formatId) {
        return mIdList[getResIndex(formatId)] != null;
    }

    public void setName(String name, FORMAT_ID formatId) {
        int idx = getResIndex(formatId);
        if (idx >= 0) {
            mNameList[idx] = name;
        }
    }

    public String getName() {
        return mNameList[getResIndex(mFormatId)];
    }

    public void setURL(String url, FORMAT_ID formatId) {
        int idx = getResIndex(formatId);
        if (idx >= 0) {
            mURLList[idx] = url;
        }
    }

    public String getURL() {
        return mURLList[getResIndex(mFormatId)];
    }

    public void setAppName(String name, FORMAT_ID formatId) {
        int idx = getResIndex(formatId);
        if (idx >= 0) {
            mAppNameList[idx] = name;
        }
    }

    public String getAppName() {
        return mAppNameList[getResIndex(mFormatId)];
    }

    public String getFormatName() {
        return FORMAT_RESOLUTION[getResIndex(mFormatId)];
    }

    public String getFormatName(FORMAT_ID formatId) {
        return FORMAT_RESOLUTION[getResIndex(formatId)];
    }

    public int getVideoFPS() {
        return VIDEO_FPS;
    }

    public int getAudioSampleRate() {
        return AUDIO_SAMPLERATE;
    }

    public int getAudioChannels() {
        return AUDIO_CHANNELS;
    }

    public int getAudioBitrate() {
        return AUDIO_BITRATE;
    }

    public FORMAT_ID getFormatId() {
        return mFormatId;
    }

    public void setFormatId(FORMAT_ID id) {
        mFormatId = id;
    }

    public int getMaxVideoBitrate() {
        return MAX_VIDEO_BITRATE[getResIndex(mFormatId)];
    }

    public int getMinVideoBitrate() {
        return MIN_VIDEO_BITRATE[getResIndex(mFormatId)];
    }

    public int getVideoBitrateStep() {
        return VIDEO_BITRATE_STEP[getResIndex(mFormatId)];
    }

    /**
     * Maps a format to its table position, from 0 for 240p to 4 for 1080p; the default case falls
     * through to index 0, so every result lies in 0..4.
     */
    private int getResIndex(FORMAT_ID formatId) {

        int idx = 0;

        switch (formatId) {
            default:
            case F0240E0300:
                idx = 0;
                break;

            case F0360E0400:
                idx = 1;
                break;

            case F0480E0500:
                idx = 2;
                break;

            case F0720E1500:
                idx = 3;
                break;

            case F1080E3000:
                idx = 4;
                break;
        }

        return idx;
    }

    /**
     * The first call caches the account model's stream, and later calls reuse it until updateCache
     * or delete runs; each caller gets its own Gson copy, so edits stay local until save.
     */
    public final static YTLiveStream load() {
        if (sCacheInstance == null) {
            sCacheInstance = ApplicationLive.getAccountModel().getStream();
        }
        return sCacheInstance.createClone();
    }

    /**
     * Refreshes the cache from the account model after the write, so later load calls return what
     * was stored.
     */
    public void save() {
        ApplicationLive.getAccountModel().setStream(this);
        updateCache();
    }

    public final static void updateCache() {
        sCacheInstance = ApplicationLive.getAccountModel().getStream();
    }

    public final static void delete() {
        sCacheInstance = null;
        ApplicationLive.getAccountModel().deleteStream();
    }

    private YTLiveStream createClone() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        YTLiveStream instance = gson.fromJson(json, YTLiveStream.class);
        if (instance == null) {
            instance = new YTLiveStream();
        }
        return instance;
    }

    public enum FORMAT_ID {
        F0240E0300, F0360E0400, F0480E0500, F0720E1500, F1080E3000;

        /**
         * Maps a frame height to its format; any height other than the five listed, such as 1440
         * or 0, falls back to the 240p format.
         */
        public final static FORMAT_ID getFormatId(int height) {
            FORMAT_ID id = F0240E0300;

            switch (height) {
                case 240:
                    id = F0240E0300;
                    break;

                case 360:
                    id = F0360E0400;
                    break;

                case 480:
                    id = F0480E0500;
                    break;

                case 720:
                    id = F0720E1500;
                    break;

                case 1080:
                    id = F1080E3000;
                    break;

                default:
                    break;
            }

            return id;
        }
    }

    /**
     * Plain holder for a width and height, both zero until set.
     */
    public static class StreamSize {
        public int mHeight;
        public int mWidth;

        public StreamSize() {
            mHeight = 0;
            mWidth = 0;
        }
    }
}
