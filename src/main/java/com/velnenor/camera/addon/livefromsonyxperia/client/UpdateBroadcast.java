/*
 * Sends a PUT to the YouTube liveBroadcasts endpoint that rewrites the title, scheduled start and
 * end times and privacy status of the account's current broadcast, then reports the outcome to a
 * listener. prepare sets the bearer header, the part parameter and a result preset to failure. The
 * body comes from parseToJSON, which reads the broadcast from the account model. The response is
 * parsed as JSON and checked by YouTubeError, and only a response without an error object turns
 * the result into success.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request to update a live broadcast.
 */
public class UpdateBroadcast extends HttpRequest {

    /**
     * Client's result data.
     */
    private ClientResult mResult = null;

    /**
     * Constructor.
     *
     * @param httpClient The http client that will perform the request.
     * @param listener The listener for the result.
     */
    public UpdateBroadcast(
            HttpClient httpClient,
            HttpRequestListener listener) {
        super(httpClient, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepare() {
        // The token is read when the request is prepared, so a token refreshed later by
        // YouTubeError on an authError reply only reaches the next request.
        mHeaderList.put("Authorization", "Bearer "
                + ApplicationLive.getAccountModel().getToken());
        // These part names must match the snippet and status objects that parseToJSON writes.
        mParamList.put("part", "snippet,status");
        mResult = new ClientResult(ClientResult.REQUEST.UPDATE_BROADCAST);
        // Preset to ERROR with OTHER, so the listener still gets a failure if the reply is not
        // JSON or parsing throws.
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.PUT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri getRequestUri() {
        return Uri.parse("https://www.googleapis.com/youtube/v3/liveBroadcasts");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequestContentType() {
        return "application/json";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequestCharset() {
        return "UTF-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequestContent() {
        return parseToJSON();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean handleResponseContent(InputStream is, String reponseContentType) {
        try {
            // A JSONException thrown here or inside parseFromJSON is swallowed, and the method
            // returns false with the preset result.
            JSONObject json = inputStreamToJSONObject(is);
            if (json != null) {
                return parseFromJSON(json);
            }
        } catch (JSONException e) {
            // ignored
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(boolean result) {
        HttpRequestListener listener = mListener.get();
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        // Dropping the reference means the result is delivered once per request.
        mListener = null;
    }

    /**
     * Serializes a broadcast into a JSON.
     *
     * @return the JSON string, or null if it could not be built.
     */
    private String parseToJSON() {
        // The id selects which broadcast is updated, and only the fields written below are sent.
        YTBroadcast broadcast = ApplicationLive.getAccountModel().getBroadcast();
        try {
            JSONObject root = new JSONObject();
            root.put("id", broadcast.mId);
            JSONObject snippet = new JSONObject();
            root.put("snippet", snippet);
            snippet.put("title", broadcast.mTitle);
            snippet.put("scheduledStartTime", ClientParser.formatDate(broadcast.mScheduleStartDate));
            snippet.put("scheduledEndTime", ClientParser.formatDate(broadcast.mScheduleEndDate));
            JSONObject status = new JSONObject();
            root.put("status", status);
            status.put("privacyStatus", broadcast.mPrivacy);
            return root.toString();
        } catch (JSONException e) {
            // Ignore
        }
        // Reached only when building the JSON threw.
        return null;
    }

    /**
     * Parses the JSON response into the result.
     *
     * @param root The JSON response.
     * @return true if parsing was successfull.
     * @throws JSONException when failed to parse the request.
     */
    private boolean parseFromJSON(JSONObject root)
            throws JSONException {
        if (root != null) {
            // The first entry of the error's errors list decides the code. For example, the reason
            // liveBroadcastNotFound gives BIND_BROADCAST, which replaces the OTHER preset.
            YouTubeError.ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
            if (error != YouTubeError.ERROR_CODE.NONE) {
                mResult.mData = error;
                Log.get().e("Could not get update broadcast data: " + mResult.mData);
                return false;
            } else {
                // Replaces the OTHER preset so the listener sees NONE alongside SUCCESS.
                mResult.mData = YouTubeError.ERROR_CODE.NONE;
                mResult.mCode = ClientResult.RESULT.SUCCESS;
                return true;
            }
        }
        return false;
    }

}
