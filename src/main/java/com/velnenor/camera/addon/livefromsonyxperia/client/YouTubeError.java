package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GoogleAnalyticsHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.User;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTube errors handler. This class checks if the response is an YouTube error and if that error
 * is YouTube related. If it's YouTube related it returns the YouTube error code and sends an
 * Analytics message.
 */
public class YouTubeError {

    /**
     * Indicates an error in the binding.
     */
    private static final String ERROR_BIND_BROADCAST_FORBIDDEN =
            "liveBroadcastBindingNotAllowed";

    /**
     * Indicates the broadcast has not been found.
     */
    private static final String ERROR_BIND_BROADCAST_NOT_FOUND =
            "liveBroadcastNotFound";

    /**
     * Indicates an internal error.
     */
    private static final String ERROR_BIND_BROADCAST_INTERNAL =
            "internalError";

    /**
     * Tells that the client does not have permission to perform the requested operation.
     */
    private static final String ERROR_DELETE_BROADCAST =
            "liveBroadcastDeletionNotAllowed";

    /**
     * Indicates an error in the status change.
     */
    private static final String ERROR_CHANGE_BROADCAST_STATUS =
            "errorExecutingTransition";

    /**
     * Indicates that live streaming is not enabled.
     */
    private static final String ERROR_LIVE_STREAMING_NOT_ENABLED =
            "liveStreamingNotEnabled";

    /**
     * Indicates the livestream has not been found.
     */
    private static final String ERROR_BIND_LIVESTREAM_NOT_FOUND =
            "liveStreamNotFound";

    /**
     * Indicates that the user is not authorized for this operation.
     */
    private static final String ERROR_INVALID_CREDENTIALS =
            "authError";

    /**
     * Indicates that the user has insufficient live permissions.
     */
    private static final String ERROR_INSUFFICIENT_PERMISSION =
            "insufficientLivePermissions";

    /**
     * Indicates the stream is inactive.
     */
    private static final String ERROR_STREAM_INACTIVE =
            "errorStreamInactive";

    /**
     * Indicates a server error.
     */
    private static final String ERROR_SERVER_ERROR =
            "backendError";

    /**
     * The request that was done to YouTube that should be used on error message.
     */
    public enum ERROR_CODE {
        /**
         * Error returned on the processing of the bind request.
         */
        BIND_BROADCAST,

        /**
         * Error returned on the processing of the status change request.
         */
        CHANGE_BROADCAST_STATUS,

        /**
         * Error returned on the processing of the create broadcast request.
         */
        CREATE_BROADCAST,

        /**
         * Error returned on the processing of the create livestream request.
         */
        CREATE_LIVESTREAM,

        /**
         * Error returned on the processing of the delete broadcast request.
         */
        DELETE_BROADCAST,

        /**
         * Error returned on the processing of the delete livestream request.
         */
        DELETE_LIVESTREAM,

        /**
         * Error returned on the processing of the broadcast information request.
         */
        GET_BROADCAST_STATUS,

        /**
         * Error returned on the processing of the broadcast viewer count request.
         */
        GET_EVENT_STATISTICS,

        /**
         * Error returned on the processing of the livestream information request.
         */
        GET_LIVESTREAM_STATUS,

        /**
         * Live streaming not enabled error.
         */
        LIVE_STREAMING_NOT_ENABLED,

        /**
         * Error returned on the processing of the updated broadcast request.
         */
        UPDATE_BROADCAST,

        /**
         * Error returned when the user has insufficient live permissions.
         */
        INSUFFICIENT_LIVE_PERMISSION,

        /**
         * Error returned when YouTube key is invalid.
         */
        INVALID_YOUTUBE_KEY,

        /**
         * Error returned when the credentials are invalid.
         */
        INVALID_CREDENTIALS,

        /**
         * Error returned when the stream is inactive.
         */
        STREAM_INACTIVE,

        /**
         * Error 500 from YouTube server
         */
        SERVER_ERROR,

        /**
         * Any other error.
         */
        OTHER,

        /**
         * No error.
         */
        NONE
    }

    /**
     * Checks if there is a YouTube error on the response and returns an error code.
     *
     * @param root
     *            the response to be checked.
     * @return
     *            the error found. If there is no error it'll return an NONE.
     * @throws JSONException
     */
    public static ERROR_CODE getErrorFromYouTube(
            JSONObject root) throws JSONException {
        // optJSONObject gives null when there is no "error" key. A normal response then yields
        // NONE, with no logging and no analytics.
        JSONObject jsonObject = root.optJSONObject("error");
        ERROR_CODE youTubeError = ERROR_CODE.NONE;
        GoogleAnalyticsHelper gAnalyticsHelper = GoogleAnalyticsHelper.getInstance();

        // Got an error
        if (jsonObject != null) {
            JSONArray errorsArray = jsonObject.optJSONArray("errors");
            // Without a reason list, only HTTP code 500 maps to SERVER_ERROR. optInt gives 0 when
            // "code" is absent, so that case becomes OTHER.
            if (errorsArray == null || errorsArray.length() == 0) {
                // error is not given by YouTube server
                int errorCode = jsonObject.optInt("code");
                if (errorCode == 500) {
                    youTubeError = ERROR_CODE.SERVER_ERROR;
                } else {
                    youTubeError = ERROR_CODE.OTHER;
                }
            } else {
                // got YouTube error
                JSONObject youTubeErrorObject = errorsArray.getJSONObject(0);
                // Reason matching ignores case. Every branch re-reads "reason", so adding a branch
                // means adding another getString call in this chain.
                if (youTubeErrorObject.getString("reason").equalsIgnoreCase(ERROR_SERVER_ERROR)) {
                    youTubeError = ERROR_CODE.SERVER_ERROR;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_INSUFFICIENT_PERMISSION)) {
                    youTubeError = ERROR_CODE.INSUFFICIENT_LIVE_PERMISSION;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_LIVE_STREAMING_NOT_ENABLED)) {
                    youTubeError = ERROR_CODE.LIVE_STREAMING_NOT_ENABLED;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_BIND_BROADCAST_INTERNAL) ||
                        youTubeErrorObject.getString("reason").equalsIgnoreCase(
                                ERROR_BIND_BROADCAST_FORBIDDEN) ||
                                youTubeErrorObject.getString("reason").equalsIgnoreCase(
                                        ERROR_BIND_BROADCAST_NOT_FOUND)) {
                    // These three different reasons all collapse into the single BIND_BROADCAST
                    // code.
                    youTubeError = ERROR_CODE.BIND_BROADCAST;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_CHANGE_BROADCAST_STATUS)) {
                    youTubeError = ERROR_CODE.CHANGE_BROADCAST_STATUS;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_BIND_LIVESTREAM_NOT_FOUND)) {
                    // "liveStreamNotFound" maps to GET_LIVESTREAM_STATUS, not to a bind code.
                    youTubeError = ERROR_CODE.GET_LIVESTREAM_STATUS;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_DELETE_BROADCAST)) {
                    youTubeError = ERROR_CODE.DELETE_BROADCAST;
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_INVALID_CREDENTIALS)) {
                    // Besides returning INVALID_CREDENTIALS, this branch tries to refresh the
                    // token as a side effect. The code is returned whether or not the refresh
                    // worked, so the caller has to retry the request itself.
                    youTubeError = ERROR_CODE.INVALID_CREDENTIALS;
                    if (ApplicationLive.getAccountModel().isUsingWebLogin()) {
                        ApplicationLive.getClient().needToRefreshToken();
                    } else {
                        try {
                            User user = ApplicationLive.getAccountModel().getUserAccount();
                            // GoogleAuthUtil.getToken blocks on the network and must not run on
                            // the main thread. Any caller that can receive an authError must
                            // therefore call this method off the main thread.
                            user.mToken = GoogleAuthUtil.getToken(ApplicationLive.getContext(),
                                    user.mAccountName,
                                    "oauth2:https://www.googleapis.com/auth/plus.login "
                                            + "https://www.googleapis.com/auth/plus.me profile "
                                            + "https://www.googleapis.com/auth/youtube "
                                            + "https://mail.google.com/");
                            // Store the refreshed token in the account
                            ApplicationLive.getAccountModel().setAccount(user);
                        } catch (UserRecoverableAuthException e) {
                            // Refresh failures are only logged. The returned code stays
                            // INVALID_CREDENTIALS.
                            Log.get().e("Error: " + e.getMessage());
                        } catch (IOException e) {
                            Log.get().e("Error: " + e.getMessage());
                        } catch (GoogleAuthException e) {
                            Log.get().e("Error: " + e.getMessage());
                        }
                    }
                } else if (youTubeErrorObject.getString("reason").equalsIgnoreCase(
                        ERROR_STREAM_INACTIVE)) {
                    youTubeError = ERROR_CODE.STREAM_INACTIVE;
                } else {
                    // An unrecognised reason still gets logged and tracked below, with OTHER as
                    // its code.
                    youTubeError = ERROR_CODE.OTHER;
                }

                // optString gives "" for a missing field. For example, reason "authError" with no
                // message gives "<authError><>".
                String error = "<" + youTubeErrorObject.optString("reason") + ">"
                        + "<" + youTubeErrorObject.optString("message") + ">";

                Log.get().e("YouTube error status: " + error);
                // One event is sent per parsed error response, with value 1. Errors that have no
                // reason list send no event.
                gAnalyticsHelper.trackEvent(
                        GoogleAnalyticsHelper.EVENT_CATEGORY.UI_ACTION,
                        GoogleAnalyticsHelper.EVENT_ACTION.BROADCAST_ERROR,
                        error,
                        1L);
            }
        }

        return youTubeError;
    }

}
