/*
 * Sends Google Analytics screen views and events through one shared helper, honoring a system-wide
 * on/off setting and skipping tracking under monkey tests. getInstance() creates the helper lazily
 * and, on every call, re-reads the setting and updates the GoogleAnalytics app opt-out. trackEvent
 * and trackScreen each fetch the EasyTracker tracker, stamp it with device custom dimensions,
 * enable exception parsing on it, then send the hit. The two enums supply the category and action
 * strings sent with each event.
 */
package com.velnenor.camera.addon.livefromsonyxperia.helper;

import android.app.ActivityManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

/**
 * A handy helper class for Google Analytics which handles
 * tracking screens and events.
 */
public class GoogleAnalyticsHelper {

    /**
     * Key read from Settings.System; a missing entry counts as enabled.
     */
    private static final String GOOGLE_ANALYTICS_ENABLED = "somc.google_analytics_enabled";

    /**
     * Custom dimension slots 1 to 4, which getTracker fills with model, build id, sample rate and
     * build type.
     */
    private static final int MODEL_INDEX = 1;
    
    private static final int BUILD_INDEX = 2;
    
    private static final int SAMPLE_RATE_INDEX = 3;
    
    private static final int BUILD_TYPE = 4;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static GoogleAnalyticsHelper instance;

    public enum EVENT_CATEGORY {
        UI_ACTION("ui_action"),
        BROADCAST("broadcast"),
        SESSION("session"),
        SYSTEM("system"),
        REMINDER("reminder"),
        PRIVACY("privacy");
        
        private final String name;

        private EVENT_CATEGORY(String s) {
            name = s;
        }

        /**
         * Compares against the wire string, not the constant name; null gives false.
         */
        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        @Override
        public String toString() {
            // Returns the lowercase wire string, which is what trackEvent sends as the category.
            return this.name;
        }
    }

    public enum EVENT_ACTION {
        BUTTON_PRESS("button_press"),
        BROADCAST_LIVE("broadcast_live"),
        BROADCAST_ERROR("broadcast_error"),
        BROADCAST_LENGTH("broadcast_length"),
        BROADCAST_RESOLUTION("broadcast_resolution"),
        BROADCAST_PRIVACY("broadcast_privacy"),
        BROADCAST_MONTH_COUNTER("broadcast_month_counter"),
        BROADCAST_WEEK_COUNTER("broadcast_week_counter"),
        BROADCAST_MONTH_FREQ("broadcast_month_frequency"),
        BROADCAST_WEEK_FREQ("broadcast_week_frequency"),
        BROADCAST_LESS_THAN_5_MINUTES_LENGTH("broadcast_less_than_5_min_length"),
        BROADCAST_5_MINUTES_LENGTH("broadcast_5_min_length"),
        BROADCAST_10_MINUTES_LENGTH("broadcast_10_min_length"),
        BROADCAST_15_MINUTES_LENGTH("broadcast_15_min_length"),
        BROADCAST_20_MINUTES_LENGTH("broadcast_20_min_length"),
        BROADCAST_30_MINUTES_LENGTH("broadcast_30_min_length"),
        BROADCAST_40_MINUTES_LENGTH("broadcast_40_min_length"),
        BROADCAST_50_MINUTES_LENGTH("broadcast_50_min_length"),
        BROADCAST_60_MINUTES_LENGTH("broadcast_60_min_length"),
        USER_SESSION_SIGN_IN("user_session_sign_in"),
        CANCEL_DISCLAIMER("disclaimer_not_agree"),
        NEVER_STREAM_LIVE("never_stream_live"),
        SHARE_BROADCAST("share_broadcast"),
        DONT_SHARE_BROADCAST("dont_share_broadcast"),
        LOGIN_SUCCESS("login_success"),
        LOGIN_FAILED("login_failed"),
        RATED_BY_APP("rated_by_app_success"),
        NEVER_RATE_BY_APP("never_rate_by_app"),
        RATE_REMIND_LATER("rate_remind_me_later"),
        REMINDER_EMAIL("reminder_email"),
        REMINDER_SMS("reminder_sms");
        

        private final String name;

        private EVENT_ACTION(String s) {
            name = s;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        /**
         * Returns the wire string, e.g. "button_press" for BUTTON_PRESS, which trackEvent sends as
         * the action.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Returns the GoogleAnalyticsHelper instance and applies the
     * current opt-out setting.
     */
    public static synchronized GoogleAnalyticsHelper getInstance() {
        if(instance == null) {
            instance = new GoogleAnalyticsHelper();
        }

        // Runs on every call, not just the first, so a change to the system setting takes effect
        // on the next getInstance().
        readAndSetGaEnabled();
        return instance;
    }
    
    private static void readAndSetGaEnabled() {
        int defaultValueEnabled = 1;
        // Only the exact value 1, or an absent setting that falls back to 1, enables tracking; 0
        // or any other number disables it and opts the app out.
        boolean gaEnabled = defaultValueEnabled == android.provider.Settings.System.getInt(
                ApplicationLive.getContext().getContentResolver(), GOOGLE_ANALYTICS_ENABLED,
                defaultValueEnabled);
        
        Log.get().d(GOOGLE_ANALYTICS_ENABLED + "=" + gaEnabled);
        
        /* If it's disabled, make sure we actually have opted out from app */
        GoogleAnalytics.getInstance(ApplicationLive.getContext()).setAppOptOut(!gaEnabled);        
    }

    /**
     * Returns false when the app is being driven by a monkey test.
     */
    public boolean trackingOn() {
        // isUserAMonkey is true while the UI is driven by the monkey stress tool, so those runs
        // send no hits.
        return !ActivityManager.isUserAMonkey();
    }

    /**
     * Synchronized with trackScreen so two threads never set dimensions on and send through the
     * shared tracker at the same time.
     */
    public synchronized void trackEvent(EVENT_CATEGORY category, EVENT_ACTION action, String label, long value) {
        if (trackingOn()) {
            Tracker tracker = getTracker();
            GaHelperExceptionParser.enableExceptionParsing(tracker);

            tracker.sendEvent(category.toString(), action.toString(), label, value);
            Log.get().d("Tracking event: "+ category + "/" + action + "/" + label + "/" + value);
        }
    }

    public synchronized void trackScreen(String screenName) {
        if (trackingOn()) {
            Tracker tracker = getTracker();
            GaHelperExceptionParser.enableExceptionParsing(tracker);

            tracker.sendView(screenName);
            Log.get().d("Tracking screen: " + screenName);
        }
    }
    
    /**
     * Sets the context on every call before fetching the tracker, then overwrites all four custom
     * dimensions, so each hit carries the current device values.
     */
    private Tracker getTracker() {
        EasyTracker easyTracker = EasyTracker.getInstance();
        easyTracker.setContext(ApplicationLive.getContext());
        Tracker tracker = EasyTracker.getTracker();
        
        /* Setup custom dimensions  */
        tracker.setCustomDimension(MODEL_INDEX, android.os.Build.MODEL);
        tracker.setCustomDimension(BUILD_INDEX, android.os.Build.ID);
        // The sample rate is read from the tracker itself and stored as text, e.g. 100.0 becomes
        // "100.0".
        tracker.setCustomDimension(SAMPLE_RATE_INDEX,
                String.valueOf(tracker.getSampleRate()));
        tracker.setCustomDimension(BUILD_TYPE, android.os.Build.TYPE);

        return tracker;
    }
}
