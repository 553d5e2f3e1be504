/*
 * Binds the account model's current broadcast to its current stream by POSTing to the YouTube
 * liveBroadcasts/bind endpoint, then reports a ClientResult to the listener. prepare fills the
 * bearer header and the part, id and streamId parameters from ApplicationLive's account model, and
 * creates a result preset to ERROR with ERROR_CODE.OTHER. handleResponseContent parses the reply
 * and turns the result into SUCCESS only when YouTubeError reports NONE. onPostExecute then hands
 * that result to the listener.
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
 * Request to bind broadcast to stream.
 */
public class BindBroadcastToStream extends HttpRequest {

    /**
     * Result delivered to the listener; it stays null until prepare runs, and keeps its
     * ERROR/OTHER preset whenever the reply cannot be parsed.
     */
    private ClientResult mResult = null;

    /**
     *
     * @param httpClient A reference to a HttpClient object
     * @param listener A listener to finished result
     */
    public BindBroadcastToStream(final HttpClient httpClient, final HttpRequestListener listener) {
        super(httpClient, listener);
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
        mParamList.put("part", "id");
        mParamList.put("id", ApplicationLive.getAccountModel().getBroadcast().mId);
        mParamList.put("streamId", ApplicationLive.getAccountModel().getStream().getId());
        mResult = new ClientResult(REQUEST.BIND_BROADCAST_TO_STREAM);
        // Presetting a failure means a missing, non-JSON or unparseable reply is reported as ERROR
        // with OTHER without any further code.
        mResult.mCode = RESULT.ERROR;
        mResult.mData = ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.POST;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse(ClientParser.YOUTUBE_WEB_SERVER + "liveBroadcasts/bind");
    }

    @Override
    protected String getRequestContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestCharset() {
        return "ISO-8859-1";
    }

    /**
     * No body is sent; everything the bind needs travels in the header and parameter lists filled
     * by prepare.
     */
    @Override
    protected String getRequestContent() {
        return null;
    }

    @Override
    protected boolean handleResponseContent(final InputStream is, final String type) {
        // A JSONException or a null root falls through to false, leaving the preset failure in
        // mResult.
        try {
            JSONObject root = inputStreamToJSONObject(is);
            if (root != null) {
                return parseFromJSON(root);
            }
        } catch (JSONException e) { // NOCHECKSTYLE We don't care so much about JSON exceptions...
        }
        return false;
    }

    @Override
    protected void onPostExecute(final boolean isOk) {
        HttpRequestListener listener = mListener.get();
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        // The listener reference is cleared after the callback, so any later get() on it returns
        // null.
        mListener.clear();
    }

    private boolean parseFromJSON(final JSONObject root) throws JSONException {
        boolean isOk = false;
        if (root != null) {
            ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
            // A YouTube error replaces OTHER in mData while mCode stays ERROR from prepare.
            if (error != ERROR_CODE.NONE) {
                mResult.mData = error;
                Log.get().e("Could not bind stream to broadcast: " + mResult.mData);
            } else {
                mResult.mCode = RESULT.SUCCESS;
                mResult.mData = ERROR_CODE.NONE;
                isOk = true;
            }
        }
        return isOk;
    }
}
