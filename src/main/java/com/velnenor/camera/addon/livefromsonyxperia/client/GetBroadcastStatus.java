/*
 * Looks up the lifecycle status of the account's current broadcast and reports it as one of the
 * int constants below. prepare takes the token and broadcast ID from the account model and creates
 * a result defaulting to ERROR with OTHER. After a reply without a YouTube error, mCode becomes
 * SUCCESS and mData holds an Integer state instead of an error code. Listeners must therefore
 * check mCode before deciding which type mData holds. onPostExecute passes the result on and
 * clears the listener.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBroadcastStatus extends HttpRequest {

    /**
     * States stored in mData on success; ERROR here means an unrecognised lifecycle value, not a
     * failed request.
     */
    public static final int ERROR = 0;
    public static final int READY = 1;
    public static final int TESTING = 2;
    public static final int TEST_START = 3;
    public static final int LIVE = 4;
    public static final int LIVE_START = 5;
    public static final int CREATED = 6;
    public static final int COMPLETE = 7;
    public static final int NOT_FOUND = 8;

    public static final String STATUS_TESTING = "testing";
    public static final String STATUS_LIVE = "live";
    public static final String STATUS_COMPLETE = "complete";

    private ClientResult mResult = null;

    public GetBroadcastStatus(HttpClient client, HttpRequestListener listener) {
        super(client, listener);
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());

        mParamList.put("part", "status");
        mParamList.put("id", ApplicationLive.getAccountModel().getBroadcast().mId);

        mResult = new ClientResult(ClientResult.REQUEST.GET_BROADCAST_STATUS);
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.GET;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse("https://www.googleapis.com/youtube/v3/liveBroadcasts");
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
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    protected boolean handleResponseContent(InputStream stream, String charset) {
        try {
            JSONObject json = inputStreamToJSONObject(stream);
            if (json != null) {
                return parseFromJSON(json);
            }
        } catch (JSONException e) {
        }

        return false;
    }

    @Override
    protected void onPostExecute(boolean result) {
        HttpRequestListener listener = mListener.get();
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        mListener = null;
    }

    private boolean parseFromJSON(JSONObject json) throws JSONException {

        boolean ret = false;

        if (json == null) {
            return false;
        }

        YouTubeError.ERROR_CODE error = YouTubeError.getErrorFromYouTube(json);
        if (error != YouTubeError.ERROR_CODE.NONE) {
            mResult.mData = error;
            Log.get().e("Could not get stream status: " + mResult.mData);
            return false;
        }

        /* parsing items */
        JSONArray jsonList = json.getJSONArray("items");
        // getJSONArray above throws when items is absent; that exception is caught in
        // handleResponseContent, leaving ERROR with OTHER. An empty list means no broadcast has
        // the requested ID, and it is reported as success with NOT_FOUND.
        if (jsonList.length() == 0) {
            mResult.mData = NOT_FOUND;
        } else {
            // Only the first item is read, since the request asks for a single ID.
            JSONObject jsonStatus = jsonList.getJSONObject(0);
            jsonStatus = jsonStatus.getJSONObject("status");

            // Example: "testStarting" maps to TEST_START (3); any value not listed below maps to
            // ERROR (0).
            String lifeCycleStatus = jsonStatus.getString("lifeCycleStatus");
            if (lifeCycleStatus == null) {
                mResult.mData = ERROR;
            } else if (lifeCycleStatus.equals("created")) {
                mResult.mData = CREATED;
            } else if (lifeCycleStatus.equals(STATUS_TESTING)) {
                mResult.mData = TESTING;
            } else if (lifeCycleStatus.equals(STATUS_LIVE)) {
                mResult.mData = LIVE;
            } else if (lifeCycleStatus.equals("ready")) {
                mResult.mData = READY;
            } else if (lifeCycleStatus.equals("testStarting")) {
                mResult.mData = TEST_START;
            } else if (lifeCycleStatus.equals("liveStarting")) {
                mResult.mData = LIVE_START;
            } else if (lifeCycleStatus.equals(STATUS_COMPLETE)) {
                mResult.mData = COMPLETE;
            } else {
                mResult.mData = ERROR;
            }
        }

        // Success is set for every parsed reply, including the NOT_FOUND and ERROR states.
        mResult.mCode = ClientResult.RESULT.SUCCESS;
        ret = true;

        return ret;
    }
}
