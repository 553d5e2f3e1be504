package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class YTBroadcast {
	public enum STATUS {NONE, PREPARING, PREPARED, CHANGING_LIVE, LIVE, STOPPING}
	public static final String UNKNOWN_USER_NAME = "Unknown";
	public static final String PRIVACY_PUBLIC = "public";
	/**
	 * The private setting maps to "unlisted".
	 */
	public static final String PRIVACY_PRIVATE = "unlisted";
	public static final String YOUTUBE_PUBLIC_URL_PREFIX = "http://youtu.be/";

	/**
	 * Lengths are in seconds: 300 is 5 minutes, up to 3600 for 60 minutes.
	 */
	private static final int VIDEO_LEN_5 = 300;
	private static final int VIDEO_LEN_10 = 600;
	private static final int VIDEO_LEN_15 = 900;
	private static final int VIDEO_LEN_20 = 1200;
	private static final int VIDEO_LEN_30 = 1800;
	private static final int VIDEO_LEN_40 = 2400;
	private static final int VIDEO_LEN_50 = 3000;
	public static final int MAX_VIDEO_LEN = 3600; // Max video length in seconds

	@SerializedName("ID")
	public String mId = null;

	// title can start on "auto" and later can be changed by user
	@SerializedName("TITLE")
	public String mTitle = null;

	// YouTube broadcast schedule start and end time
	@SerializedName("START_DATE")
	public long mScheduleStartDate = 0;
	@SerializedName("END_DATE")
	public long mScheduleEndDate = 0;

	// Desired video length
	@SerializedName("LENGTH")
	public int mLength = MAX_VIDEO_LEN;

	// Broadcast description file
	@SerializedName("FILE_NAME")
	public String mFileName = null;

	// flag if title can be modified by back call from YT or not
	@SerializedName("TITLE_CHANGED")
	public boolean mIsTitleChanged = false;

	// Broadcast description one line
	@SerializedName("PROMOTE_TEXT")
	public String mPromoteText = null;

	// Broadcast status, set after each operation
	@SerializedName("STATUS")
	public STATUS mStatus = STATUS.NONE;

	// Broadcast tags
	@SerializedName("TAGS")
	public List<String> mTags = new ArrayList<String>();

	// Broadcast category
	@SerializedName("CATEGORY")
	public YTCategoryList.YTCategory mCategory = null;

	private static YTBroadcast sCacheInstance = null;
	
	// Retrieve public url which can be used without authorisation
	public String getPublicURL() {
		// Null when there is no id yet; otherwise the id is appended to the short URL prefix.
		return (mId != null) ? (YOUTUBE_PUBLIC_URL_PREFIX + mId) : (null);
	}

	// Retrieve tags as a string
	public String getTagsAsString() {
		// Tags "a" and "b" give "a, b"; an empty list gives an empty string.
		return StringUtils.join(mTags, ", ");
	}

	// Send Google analytics data on starting a broadcast
	public void sendGADataStart() {
		Log.get().method();
		GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_LIVE, "REQUEST_BROADCAST_TO_LIVE_STATE", 1);
		// Privacy comes from the current app settings, not from this broadcast.
		GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_PRIVACY, YTAppData.load().mIsPublic ? PRIVACY_PUBLIC : PRIVACY_PRIVATE, 1);
	}

	// Send Google analytics data on finishing a broadcast
	public void sendGADataFinish(int broadcastLength) {
		Log.get().method();

		GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_LENGTH, "broadcast length in seconds", broadcastLength);

		// Under 300 s and 300 to 599 s share the same event with different labels; 3600 s or more,
		// which is the else branch, counts as 60 minutes. For example, 1250 s falls into the 20
		// minute bucket.
		if (broadcastLength < VIDEO_LEN_5) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_LESS_THAN_5_MINUTES_LENGTH, "broadcast length less than 5 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_5 && broadcastLength < VIDEO_LEN_10) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_LESS_THAN_5_MINUTES_LENGTH, "broadcast length 5 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_10 && broadcastLength < VIDEO_LEN_15) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_10_MINUTES_LENGTH, "broadcast length 10 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_15 && broadcastLength < VIDEO_LEN_20) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_15_MINUTES_LENGTH, "broadcast length 15 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_20 && broadcastLength < VIDEO_LEN_30) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_20_MINUTES_LENGTH, "broadcast length 20 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_30 && broadcastLength < VIDEO_LEN_40) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_30_MINUTES_LENGTH, "broadcast length 30 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_40 && broadcastLength < VIDEO_LEN_50) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_40_MINUTES_LENGTH, "broadcast length 40 minutes", 1);
		} else if (broadcastLength >= VIDEO_LEN_50 && broadcastLength < MAX_VIDEO_LEN) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_50_MINUTES_LENGTH, "broadcast length 50 minutes", 1);
		} else {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_60_MINUTES_LENGTH, "broadcast length 60 minutes", 1);
		}

		// Sent only for public broadcasts of at least 5 minutes.
		if (broadcastLength >= VIDEO_LEN_5 && YTAppData.load().mIsPublic) {
			GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_DATA, mId + "=", 1);
		}
	}

	// Read current class static instance from memory cache
	public final static YTBroadcast load() {
		if (sCacheInstance == null) {
			sCacheInstance = ApplicationLive.getAccountModel().getBroadcast();
		}
		return sCacheInstance.createClone();
	}

	// Write current class static instance to memory cache
	public void save() {
		// The default share text, with newlines removed, is stored as null so only custom text is
		// persisted.
		if (ApplicationLive.getContext().getResources().getString(R.string.SHARE_MESSAGE_BODY_PLAIN_TEXT).replace("\n", "").equals(mPromoteText)) {
			mPromoteText = null;
		}
		ApplicationLive.getAccountModel().setBroadcast(this);
		updateCache();
		// Put back after persisting, so this instance still shows the default text to the caller.
		if (mPromoteText == null) {
			mPromoteText = ApplicationLive.getContext().getResources().getString(R.string.SHARE_MESSAGE_BODY_PLAIN_TEXT).replace("\n", "");
		}
	}

	// Update current class static instance from memory cache without saving changes
	public final static void updateCache() {
		sCacheInstance = ApplicationLive.getAccountModel().getBroadcast();
	}

	// Delete current class static instance from memory cache
	public final static void delete() {
		// Cleared first so the next load reads the account model again.
		sCacheInstance = null;
		ApplicationLive.getAccountModel().deleteBroadcast();
	}

	// Instance cloner
	private YTBroadcast createClone() {
		YTBroadcast structure = new YTBroadcast();
		structure.mId = mId;
		structure.mTitle = mTitle;
		structure.mScheduleStartDate = mScheduleStartDate;
		structure.mScheduleEndDate = mScheduleEndDate;
		structure.mLength = mLength;
		structure.mFileName = mFileName;
		structure.mIsTitleChanged = mIsTitleChanged;
		structure.mStatus = mStatus;
		structure.mCategory = mCategory;
		// A null promote text in the cache comes back as the default share text with newlines
		// removed.
		if (mPromoteText == null) {
			structure.mPromoteText = ApplicationLive.getContext().getResources().getString(R.string.SHARE_MESSAGE_BODY_PLAIN_TEXT).replace("\n", "");
		} else {
			structure.mPromoteText = mPromoteText;
		}
		structure.mTags = new ArrayList<String>();
		for (String item : mTags) {
			structure.mTags.add(item);
		}

		return structure;
	}
}
