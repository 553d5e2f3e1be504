package com.velnenor.camera.addon.livefromsonyxperia.client;

/**
 * Wrapper class for HTTP client result.
 */
public class ClientResult {

    /**
     * The result as seen by the client.
     */
    public enum RESULT {
        /** The request was successful. */
        SUCCESS,
        /** There was an error, description inside data. */
        ERROR,
        /** The request was cancelled. */
        CANCEL
    }

    /**
     * Identifier for a client request.
     */
    public enum REQUEST {
        /** Get profile picture. */
        GET_USER_PHOTO,
        /** Get profile name, id and email */
        GET_USER_DATA,
        /** Create a broadcast */
        CREATE_BROADCAST,
        /** Update broadcast */
        UPDATE_BROADCAST,
        /** Delete broadcast */
        DELETE_BROADCAST,
        /** Change broadcast status */
        CHANGE_BROADCAST_STATUS,
        /** Get broadcast status */
        GET_BROADCAST_STATUS,
        /** Get broadcast statistics */
        GET_BROADCAST_STATISTICS,
        /** Get broadcast list */
        GET_BROADCAST_LIST,
        /** Create live stream */
        CREATE_LIVESTREAM,
        /** Delete live stream */
        DELETE_LIVESTREAM,
        /** Get stream status */
        GET_STREAM_STATUS,
        /** Get user stream list */
        GET_STREAM_LIST,
        /** Bind broadcast to stream */
        BIND_BROADCAST_TO_STREAM,
        /** Request login by web */
        REQUEST_LOGIN_BY_WEB,
        /** Get token by web */
        GET_TOKEN_BY_WEB,
        /** Request token refresh */
        REFRESH_TOKEN,
        /** Uninitialized request ID */
        NONE,
    }

    /**
     * The result code.
     */
    public RESULT mCode = RESULT.ERROR;

    /**
     * The data returned by the client as a result, depending on {@code mCode}
     * in success it will have an object and in case of error it will have an error.
     */
    public Object mData = null;

    /**
     * The request ID set when the request was started.
     */
    public REQUEST mReqId;

    /**
     * Constructor.
     *
     * @param reqId Request ID
     */
    public ClientResult(final REQUEST reqId) {
        // Only the request id is set here. mCode starts as ERROR and mData as null, so a result
        // that is never filled in reads as an error. The requests shown keep an ERROR_CODE in
        // mData for both outcomes, with NONE on success.
        mReqId = reqId;
    }

}
