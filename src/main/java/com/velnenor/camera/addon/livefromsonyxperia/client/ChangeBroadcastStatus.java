/*
 * Moves the account model's current broadcast to a new status by POSTing to
 * liveBroadcasts/transition, with the target status given at construction, such as one of the
 * three constants below. prepare builds the bearer header and the part, id and broadcastStatus
 * parameters, and presets a failed ClientResult. The reply is checked through YouTubeError, and
 * only a NONE error turns the result into SUCCESS. onPostExecute then passes the result to the
 * listener.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.REQUEST;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError.ERROR_CODE;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for a HTTP request.<br>
 * Request to change the status of a broadcast.
 */
public class ChangeBroadcastStatus extends HttpRequest {

    /**
     * "testing" broadcast status enum value.
     */
    public static final String STATUS_TESTING = "testing";

    /**
     * "live" broadcast status enum value.
     */
    public static final String STATUS_LIVE = "live";

    /**
     * "complete" broadcast status enum value.
     */
    public static final String STATUS_COMPLETE = "complete";

    /**
     * Target broadcastStatus value sent as a parameter; it is passed on exactly as given to the
     * constructor and is not checked against the constants.
     */
    private String mStatus;
    private ClientResult mResult = null;

    /**
     *
     * @param httpClient A reference to a HttpClient
     * @param status Broadcast status value
     * @param listener A listener to finished result
     */
    public ChangeBroadcastStatus(final HttpClient httpClient, final String status, final HttpRequestListener listener) {
        super(httpClient, listener);
        mStatus = status;
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
        mParamList.put("part", "status");
        mParamList.put("id", ApplicationLive.getAccountModel().getBroadcast().mId);
        mParamList.put("broadcastStatus", mStatus);
        // The result starts as ERROR with OTHER, so every path that does not reach a NONE error
        // from YouTube reports a failure.
        mResult = new ClientResult(REQUEST.CHANGE_BROADCAST_STATUS);
        mResult.mCode = RESULT.ERROR;
        mResult.mData = ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.POST;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse(ClientParser.YOUTUBE_WEB_SERVER + "liveBroadcasts/transition");
    }

    @Override
    protected String getRequestContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestCharset() {
        return "ISO-8859-1";
    }

    @Override
    protected String getRequestContent() {
        // No body is sent; the broadcast id and target status are carried entirely by the
        // parameter list from prepare.
        return null;
    }

    @Override
    protected boolean handleResponseContent(final InputStream is, final String type) {
        // A null root or a JSONException ends in false, and mResult keeps the failure preset by
        // prepare.
        try {
            JSONObject root = inputStreamToJSONObject(is);
            if (root != null) {
                return parseFromJSON(root);
            }
        } catch (JSONException e) { // NOCHECKSTYLE We don't care so much about JSon exceptions.
        }
        return false;
    }

    @Override
    protected void onPostExecute(final boolean isOk) {
        HttpRequestListener listener = mListener.get();
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        // The listener reference is dropped once the single callback has been made.
        mListener = null;
    }

    private boolean parseFromJSON(final JSONObject root) throws JSONException {
        boolean isOk = false;
        if (root != null) {
            ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
            // Any YouTube error code replaces OTHER in mData; mCode stays ERROR, so the listener
            // sees which error YouTube gave.
            if (error != ERROR_CODE.NONE) {
                mResult.mData = error;
                Log.get().e("Could not change broadcast state: " + mResult.mData);
            } else {
                mResult.mData = ERROR_CODE.NONE;
                mResult.mCode = RESULT.SUCCESS;
                isOk = true;
            }
        }
        return isOk;
    }
}
