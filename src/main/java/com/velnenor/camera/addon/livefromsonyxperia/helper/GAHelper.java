/*
 * Declares analytics event names and two tracking calls, trackScreen and trackEvent; both bodies
 * are empty, so calls record nothing and have no side effects.
 */
package com.velnenor.camera.addon.livefromsonyxperia.helper;

/**
 * Helper methods for google analytics
 */
public class GAHelper {

    /**
     * Values callers pass as the event argument of trackEvent, whose empty body ignores them.
     */
    public enum EVENT {
        UI_BUTTON_PRESS, UI_BROADCAST_ERROR, UI_LOGIN_SUCCESS, UI_LOGIN_FAILED,
        UI_RATED_BY_APP, UI_NEVER_RATE_BY_APP, UI_RATE_REMIND_LATER, BROADCAST_LIVE,
        BROADCAST_LENGTH, BROADCAST_RESOLUTION, BROADCAST_PRIVACY,
        BROADCAST_MONTH_COUNTER, BROADCAST_WEEK_COUNTER, BROADCAST_MONTH_FREQ,
        BROADCAST_WEEK_FREQ,BROADCAST_LESS_THAN_5_MINUTES_LENGTH, BROADCAST_5_MINUTES_LENGTH,
        BROADCAST_10_MINUTES_LENGTH, BROADCAST_15_MINUTES_LENGTH, BROADCAST_20_MINUTES_LENGTH,
        BROADCAST_30_MINUTES_LENGTH,BROADCAST_40_MINUTES_LENGTH,BROADCAST_50_MINUTES_LENGTH,
        BROADCAST_60_MINUTES_LENGTH, BROADCAST_DATA, BROADCAST_SHARE,
        SESSION_CANCEL_DISCLAIMER, SESSION_NEVER_STREAM_LIVE, REMINDER_EMAIL, REMINDER_SMS;

    }

    /**
     * Track screen view
     */
    public static void trackScreen(final String screenName) {
    }


    /**
     * Track event with a label and a value
     */
    public static void trackEvent(final EVENT event, final String label, final long value) {
    }

}
