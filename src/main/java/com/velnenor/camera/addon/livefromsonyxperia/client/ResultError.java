/*
 * Turns a failed Retrofit call into a CODE by parsing its error body with Gson into the nested
 * error, errors and reason fields. The static getErrorCode is the entry point: it builds an
 * instance from the body and asks the private getErrorCode to map the reason of the first detail.
 * That private method also logs and tracks the reason when one is present. A body that cannot be
 * read or mapped yields SERVER_ERROR.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;

import java.util.List;

import retrofit.RetrofitError;

/**
 * ResultError
 */
public class ResultError {
    /**
     * These reason strings are compared case-insensitively with the first detail's reason, and
     * several of them map to the same CODE.
     */
    private static final String ERROR_SERVER_ERROR = "backendError";

    private static final String ERROR_INSUFFICIENT_PERMISSION = "insufficientLivePermissions";

    private static final String ERROR_LIVE_STREAMING_NOT_ENABLED = "liveStreamingNotEnabled";
    private static final String ERROR_BIND_BROADCAST_INTERNAL = "internalError";
    private static final String ERROR_BIND_BROADCAST_FORBIDDEN = "liveBroadcastBindingNotAllowed";
    private static final String ERROR_BIND_BROADCAST_NOT_FOUND = "liveBroadcastNotFound";
    private static final String ERROR_CHANGE_BROADCAST_STATUS = "errorExecutingTransition";
    private static final String ERROR_GET_LIVE_STREAM_INVALID_ID = "liveStreamNotFound";

    private static final String ERROR_DELETE_BROADCAST = "liveBroadcastDeletionNotAllowed";

    private static final String ERROR_INVALID_CREDENTIALS = "authError";

    private static final String ERROR_STREAM_INACTIVE = "errorStreamInactive";

    /**
     * getErrorCode produces only some of these values; NONE is what LiveStreamClient passes to its
     * listener on success.
     */
    public enum CODE {
        BIND_BROADCAST,
        CHANGE_BROADCAST_STATUS,
        CREATE_BROADCAST,
        CREATE_LIVE_STREAM,
        DELETE_BROADCAST,
        DELETE_LIVE_STREAM,
        GET_BROADCAST_STATUS,
        GET_EVENT_STATISTICS,
        GET_LIVE_STREAM_STATUS,
        LIVE_STREAMING_NOT_ENABLED,
        UPDATE_BROADCAST,
        INSUFFICIENT_LIVE_PERMISSION,
        INVALID_YOUTUBE_KEY,
        INVALID_CREDENTIALS,
        STREAM_INACTIVE,
        SERVER_ERROR,
        OTHER,
        NONE
    }

    /**
     * DetailedError
     */
    private static class DetailedError {
        @SerializedName("domain")
        public String mDomain;

        @SerializedName("location")
        public String mLocation;

        @SerializedName("locationType")
        public String mLocationType;

        @SerializedName("message")
        public String mDetailedMsg;

        @SerializedName("reason")
        public String mReason;
    }

    /**
     * ErrorInfo
     */
    private static class ErrorInfo {
        @SerializedName("code")
        public int mCode;

        @SerializedName("message")
        public String mMessage;

        @SerializedName("errors")
        public List<DetailedError> mDetails;
    }

    /**
     * Maps the top-level error member of the body. When the body has no such member, Gson leaves
     * this null, the private getErrorCode throws, and the static method turns that into
     * SERVER_ERROR.
     */
    @SerializedName("error")
    private ErrorInfo mError;

    /**
     * Only the first detail is examined. If that detail has no reason, the result stays OTHER.
     */
    private CODE getErrorCode() {
        CODE error = CODE.OTHER;

        if (mError.mDetails != null && mError.mDetails.size() != 0) {
            String errorReason = mError.mDetails.get(0).mReason;
            if (errorReason != null) {
                if (errorReason.equalsIgnoreCase(ERROR_SERVER_ERROR)) {
                    error = CODE.SERVER_ERROR;
                } else if (errorReason.equalsIgnoreCase(ERROR_INSUFFICIENT_PERMISSION)) {
                    error = CODE.INSUFFICIENT_LIVE_PERMISSION;
                } else if (errorReason.equalsIgnoreCase(ERROR_LIVE_STREAMING_NOT_ENABLED)) {
                    error = CODE.LIVE_STREAMING_NOT_ENABLED;
                } else if (errorReason.equalsIgnoreCase(ERROR_BIND_BROADCAST_INTERNAL) ||
                        errorReason.equalsIgnoreCase(ERROR_BIND_BROADCAST_FORBIDDEN) ||
                        errorReason.equalsIgnoreCase(ERROR_BIND_BROADCAST_NOT_FOUND)) {
                    // Internal error, binding not allowed and broadcast not found all become
                    // BIND_BROADCAST, so callers cannot tell these three apart.
                    error = CODE.BIND_BROADCAST;
                } else if (errorReason.equalsIgnoreCase(ERROR_CHANGE_BROADCAST_STATUS)) {
                    error = CODE.CHANGE_BROADCAST_STATUS;
                } else if (errorReason.equalsIgnoreCase(ERROR_GET_LIVE_STREAM_INVALID_ID)) {
                    error = CODE.GET_LIVE_STREAM_STATUS;
                } else if (errorReason.equalsIgnoreCase(ERROR_DELETE_BROADCAST)) {
                    error = CODE.DELETE_BROADCAST;
                } else if (errorReason.equalsIgnoreCase(ERROR_INVALID_CREDENTIALS)) {
                    error = CODE.INVALID_CREDENTIALS;
                } else if (errorReason.equalsIgnoreCase(ERROR_STREAM_INACTIVE)) {
                    error = CODE.STREAM_INACTIVE;
                } else {
                    error = CODE.OTHER;
                }

                // Built only when a reason exists; for example, reason authError with message X
                // gives <authError><X>, which is logged and sent to analytics.
                String track = "<" + mError.mDetails.get(0).mReason + "><" +
                        mError.mDetails.get(0).mDetailedMsg + ">";
                Log.get().e("YouTube error status: " + track);
                GAHelper.trackEvent(
                        GAHelper.EVENT.UI_BROADCAST_ERROR, track, 1L
                );
            }
        } else if (mError.mCode == 500) {
            // Without any details, the numeric code in the body decides: 500 gives SERVER_ERROR
            // and any other value gives OTHER.
            error = CODE.SERVER_ERROR;
        } else {
            error = CODE.OTHER;
        }

        return error;
    }

    public static final CODE getErrorCode(RetrofitError error) {
        // Any exception while reading or mapping the body leaves this default in place.
        CODE code = CODE.SERVER_ERROR;
        try {
            ResultError resultError = (ResultError) error.getBodyAs(ResultError.class);
            code = resultError.getErrorCode();
        } catch (Exception e) {
            // use the default error, can not parse the body
        }

        return code;
    }
}
