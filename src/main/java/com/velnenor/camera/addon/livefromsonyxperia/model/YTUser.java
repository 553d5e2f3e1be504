/*
 * Keeps the signed-in account's names, photo, tokens and mode flags as Gson-mapped fields, stored
 * through the account model. load caches the stored user statically on first use and returns a
 * JSON round-trip copy. save writes and refreshes the cache, and delete drops both the cache and
 * the stored user.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

public class YTUser {

    @SerializedName("ACCOUNT_NAME")
    public String mAccountName = null;

    @SerializedName("NAME")
    public String mUserName = null;

    @SerializedName("PHOTO")
    public String mUserPhoto = null;

    @SerializedName("TOKEN")
    public String mToken = null;

    @SerializedName("REFRESH_TOKEN")
    public String mRefreshToken = null;

    @SerializedName("ENABLED_FEATURE")
    public boolean mEnabledFeature = false;

    /**
     * Starts true, unlike the other flags, so a user read without this key still counts as being
     * on its first check.
     */
    @SerializedName("FIRST_CHECK_AFTER_LOGIN")
    public boolean mIsFirstCheck = true;

    @SerializedName("DEMO_MODE")
    public boolean mIsDemoMode = false;

    @SerializedName("IS_USING_WEBLOGIN")
    public boolean mIsUsingWebLogin = false;

    private static YTUser sCacheInstance;

    public final static YTUser load() {
        if (sCacheInstance == null) {
            sCacheInstance = ApplicationLive.getAccountModel().getUser();
        }
        return sCacheInstance.createClone();
    }

    public void save() {
        ApplicationLive.getAccountModel().setUser(this);
        updateCache();
    }

    public final static void updateCache() {
        sCacheInstance = ApplicationLive.getAccountModel().getUser();
    }

    public final static void delete() {
        sCacheInstance = null;
        ApplicationLive.getAccountModel().deleteUser();
    }

    /**
     * A JSON round trip gives a separate object with the same field values; a null parse result
     * falls back to a new user with default values.
     */
    private YTUser createClone() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        YTUser instance = gson.fromJson(json, YTUser.class);
        if (instance == null) {
            instance = new YTUser();
        }
        return instance;
    }
}
