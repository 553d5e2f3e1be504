package com.velnenor.camera.addon.livefromsonyxperia.client;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Parser for live streaming.<br>
 * The parser provides various methods used during the parsing of
 * YouTube live streaming.
 */
public class ClientParser {

    /** Base URL for authorization. */
    public static final String GOOGLE_OAUTH_SERVER = "https://accounts.google.com/o/oauth2/";

    /** A callback that requires no browser interaction. */
    public static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    /** Base URL for the G+ OAuth. */
    public static final String GOOGLE_PLUS_SERVER = "https://www.googleapis.com/plus/v1/";

    /** Base URL for the YouTube API requests. */
    public static final String YOUTUBE_WEB_SERVER = "https://www.googleapis.com/youtube/v3/";

    /**
     * YouTube scope for token authorization.
     */
    public static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    /** Scope used at G+ login. */
    public static final String PLUS_LOGIN_SCOPE = "profile";

    /** Email scope used at login. */
    public static final String EMAIL_SCOPE = "email";

    /**
     * Formats a long value (epoch) to a date according to the
     * YouTube format.
     *
     * @param epochTime
     *            Time in milliseconds
     *
     * @return YouTube formatted date
     */
    public static String formatDate(final long epochTime) {
        // Uses the device's default time zone, and Z writes its offset in the form +0100. For
        // epoch 0 in UTC the result is "1970-01-01T00:00:00.000+0000".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochTime);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits Western whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return formatter.format(calendar.getTime());
    }
}
