package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;

import java.util.Calendar;

// Model holding Google Analytics related counters and flags
public class YTAnalytics {
	@SerializedName("BROADCAST_WEEK_COUNTER")
	public int mBroadcastWeekCounter = 0;
	@SerializedName("BROADCAST_MONTH_COUNTER")
	public int mBroadcastMonthCounter = 0;
	@SerializedName("BROADCAST_WEEK_ID")
	public int mBroadcastWeekId = 0;
	@SerializedName("BROADCAST_MONTH_ID")
	public int mBroadcastMonthId = 0;

	@SerializedName("GA_CANCEL_DISCLAMER")
	public boolean mCancelDisclaimer = false;
	@SerializedName("GA_NEVER_STREAM")
	public boolean mNeverStream = true;
	@SerializedName("GA_DONT_SHARE")
	public boolean mNeverShare = true;

	public void checkCancelDisclaimer() {
		if (mCancelDisclaimer) {
			//TODO: GA: after login calcel tap
			GAHelper.trackEvent(GAHelper.EVENT.SESSION_CANCEL_DISCLAIMER,
					"login_cancel_disclamer", 1);
		}
	}

	public void checkNeverStream() {
		if (mNeverStream) {
			//TODO: GA: after each session: logins, but never streams
			GAHelper.trackEvent(GAHelper.EVENT.SESSION_NEVER_STREAM_LIVE,
					"never_stream_live", 1);
		}
	}

	public void sendGABroadcastHistoryData() {
        Log.get().method();
		// week
        Calendar cal = Calendar.getInstance();
        // Week id is year * 100 + week of year, so week 7 gives year * 100 + 7 and ids from one
        // year sort by week. The year is the week's own: late December days in week 1 count to
        // the next year, early January days in week 52 or 53 to the one before.
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int year = cal.get(Calendar.YEAR);
        if (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (week >= 52 && cal.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        int weekId = year * 100 + week;

        // Only reports when something was counted, an earlier week id is stored and the week has
        // changed; the first call only records the current id.
        if (mBroadcastWeekCounter!= 0 && mBroadcastWeekId != 0 && mBroadcastWeekId != weekId) {
        	// The count event is keyed by the week that was counted; the frequency label below
        	// uses the current week id.
        	GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_WEEK_COUNTER, String.valueOf(mBroadcastWeekId), mBroadcastWeekCounter);
        	String label = String.valueOf(weekId);
        	// Buckets: exactly 1, 2 to 4, 5 to 9, 10 to 14, 15 to 19, and 20 or more, which is
        	// labelled " > 20".
        	if (mBroadcastWeekCounter == 1){
        		label +=" = 1";
        	} else if (mBroadcastWeekCounter < 5){
        		label +=" < 5";
        	} else if (mBroadcastWeekCounter < 10){
        		label +=" < 10";
        	} else if (mBroadcastWeekCounter < 15){
        		label +=" < 15";
        	} else if (mBroadcastWeekCounter < 20){
        		label +=" < 20";
        	} else {
        		label +=" > 20";
        	}
        	GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_WEEK_FREQ, label, 1);
        	// Reset so the new week counts from zero.
        	mBroadcastWeekCounter = 0;
        }
        // Stored on every call, even when nothing was sent, so a week with a zero counter is
        // passed over without an event.
        mBroadcastWeekId = weekId;

        // Month
        int monthId = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
        if (mBroadcastMonthCounter != 0 && mBroadcastMonthId != 0 && mBroadcastMonthId != monthId) {
        	GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_MONTH_COUNTER, String.valueOf(mBroadcastMonthId), mBroadcastMonthCounter);
        	String label = String.valueOf(monthId);
        	// Buckets: exactly 1, 2 to 4, 5 to 9, 10 to 19, 20 to 49, 50 to 99, and 100 or more,
        	// which is labelled " > 100".
        	if (mBroadcastMonthCounter == 1){
        		label +=" = 1";
        	} else if (mBroadcastMonthCounter < 5){
        		label +=" < 5";
        	} else if (mBroadcastMonthCounter < 10){
        		label +=" < 10";
        	} else if (mBroadcastMonthCounter < 20){
        		label +=" < 20";
        	} else if (mBroadcastMonthCounter < 50){
        		label +=" < 50";
        	} else if (mBroadcastMonthCounter < 100){
        		label +=" < 100";
        	} else {
        		label +=" > 100";
        	}
        	GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_MONTH_FREQ, label, 1);
        	mBroadcastMonthCounter = 0;
        }
        mBroadcastMonthId = monthId;

        // Persists the new ids and any reset counters even when no event was sent.
        save();
	}

	private static YTAnalytics sCacheInstance = null;
	/**
	 * Returns a copy, so edits stay out of the cache until save is called.
	 */
	public final static YTAnalytics load() {
		if (sCacheInstance == null) {
			sCacheInstance = ApplicationLive.getAccountModel().getAnalytics();
		}
		return sCacheInstance.createClone();
	}
	public void save() {
		ApplicationLive.getAccountModel().setAnalytics(this);
		updateCache();
	}
	public final static void updateCache() {
		sCacheInstance = ApplicationLive.getAccountModel().getAnalytics();
	}

	/**
	 * Copies through a Gson JSON round trip, so every serialized field is copied without listing
	 * each one.
	 */
	private YTAnalytics createClone() {
    	Gson gson = new Gson();
    	String json = gson.toJson(this);
    	YTAnalytics structure = gson.fromJson(json, YTAnalytics.class);
		if (structure == null) {
			// if not createded for first time running then we don't have deafult data
			// so just create new model structure and use it
			structure = new YTAnalytics();
		}
    	return structure;
	}
}
