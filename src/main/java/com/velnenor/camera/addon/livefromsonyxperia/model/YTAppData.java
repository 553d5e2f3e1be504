package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

/**
 * Persisted app settings, using the same load, save and cache pattern as the other models.
 */
public class YTAppData {
	// last version used
	@SerializedName("APP_VERSION")
	public String mAppVersion = null;

	// current settings
	@SerializedName("SETTINGS_MODE_MIC_MUTE")
	public boolean mIsMute = false;
	@SerializedName("SETTINGS_ENABLE_INTERNAL_STORAGE")
	public boolean mEnabledInternalStorage = true;
	@SerializedName("SETTINGS_BROADCAST_PRIVACY")
	public boolean mIsPublic = false;	// false = private | true = public

	// flag if next every time run application show notes based on settings screen usage
	// if always false then no note will be show
	@SerializedName("SHOW_NOTE_TEMPERATURE")
	public boolean mShowTemperatureNote = true;
	@SerializedName("SHOW_NOTE_SETTINGS")
	public boolean mShowSettingsTips = true;
	@SerializedName("SHOW_NOTE_SHARE")
	public boolean mShowShareTips = true;
	@SerializedName("SHOW_NOTE_APP_RATE_COUNTER")
	public int mAppRateCounter = 0;

	// steam code which is in use for this current model
	@SerializedName("STREAM_CODE")
	public String mStreamCode = null;

	// show all permission dialog boxes if true
	@SerializedName("SHOW_ALL_PERMISSIONS")
	public boolean mShowAllPermissions = true;

	private static YTAppData sCacheInstance = null;
	/**
	 * Returns a copy, so a caller's edits only reach the cache and the account model through save.
	 */
	public final static YTAppData load() {
		if (sCacheInstance == null) {
			sCacheInstance = ApplicationLive.getAccountModel().getAppData();
		}
		return sCacheInstance.createClone();
	}
	public void save() {
		ApplicationLive.getAccountModel().setAppData(this);
		// The cache is re-read from the account model, so it holds whatever the account model
		// returns, not this instance.
		updateCache();
	}
	public final static void updateCache() {
		sCacheInstance = ApplicationLive.getAccountModel().getAppData();
	}

	/**
	 * Copies field by field, so a new field must be added here or every load returns it at its
	 * default value.
	 */
	private YTAppData createClone() {
    	YTAppData structure = new YTAppData();

    	structure.mAppVersion = mAppVersion;

    	structure.mIsMute = mIsMute;
    	structure.mEnabledInternalStorage = mEnabledInternalStorage;
    	structure.mIsPublic = mIsPublic;
    	structure.mShowTemperatureNote = mShowTemperatureNote;
    	structure.mShowSettingsTips = mShowSettingsTips;
    	structure.mShowShareTips = mShowShareTips;
    	structure.mAppRateCounter = mAppRateCounter;
    	structure.mStreamCode = mStreamCode;
    	structure.mShowAllPermissions = mShowAllPermissions;

    	return structure;
	}
}
