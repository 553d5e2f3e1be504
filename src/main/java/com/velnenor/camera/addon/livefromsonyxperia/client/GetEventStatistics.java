/*
 * Reads statistics and live streaming details for the account's current broadcast from the videos
 * endpoint, and copies the counts into the shared broadcast model. prepare takes the token and
 * broadcast ID from the account model and builds a result defaulting to ERROR with OTHER.
 * handleResponseContent parses the reply through parseFromJSON, which stores the counts and calls
 * setBroadcast. onPostExecute then hands the result to the listener and clears it. Counts are kept
 * as strings and replaced by "0" when absent.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventStatistics extends HttpRequest {

    private ClientResult mResult = null;

    public GetEventStatistics(HttpClient client, HttpRequestListener listener) {
        super(client, listener);
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());

        mParamList.put("part", "statistics,liveStreamingDetails");
        // The broadcast ID is sent as the video id, because the statistics come from the videos
        // resource.
        mParamList.put("id", ApplicationLive.getAccountModel().getBroadcast().mId);

        mResult = new ClientResult(ClientResult.REQUEST.GET_BROADCAST_STATISTICS);
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.GET;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse("https://www.googleapis.com/youtube/v3/videos");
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
            Log.get().e("Could not delete broadcast: " + mResult.mData);

            return false;
        }

        /* parsing items */
        JSONArray jsonList = json.optJSONArray("items");
        // No items means no video matched; the result stays ERROR with OTHER and the model is
        // unchanged.
        if (jsonList == null || jsonList.length() == 0) {
            return false;
        }

        JSONObject jsonEvent = jsonList.getJSONObject(0);
        JSONObject jsonStat = jsonEvent.optJSONObject("statistics");

        // Without a statistics object nothing is stored and false is returned, keeping the ERROR
        // default.
        if (jsonStat != null) {
            YTBroadcast broadcast = ApplicationLive.getAccountModel().getBroadcast();

            // optString returns an empty string for a missing key, so each count falls back to
            // "0"; for example, a reply without dislikeCount leaves mDislikes as "0".
            broadcast.mLikes = jsonStat.optString("likeCount");

            if (broadcast.mLikes.length() == 0) {
                broadcast.mLikes = "0";
            }

            broadcast.mDislikes = jsonStat.optString("dislikeCount");

            if (broadcast.mDislikes.length() == 0) {
                broadcast.mDislikes = "0";
            }

            broadcast.mViewers = jsonStat.optString("viewCount");

            if (broadcast.mViewers.length() == 0) {
                broadcast.mViewers = "0";
            }

            // When live details are present, concurrentViewers overwrites the total viewCount
            // stored above. For example, a viewCount of "120" with a concurrentViewers of "7"
            // stores "7".
            JSONObject jsonLive = jsonEvent.optJSONObject("liveStreamingDetails");
            if (jsonLive != null) {
                String currentViewers = jsonLive.optString("concurrentViewers");

                if (currentViewers.length() == 0) {
                    currentViewers = "0";
                }

                broadcast.mViewers = currentViewers;
            }

            // Written back so that other readers of the account model see the new counts.
            ApplicationLive.getAccountModel().setBroadcast(broadcast);

            mResult.mData = YouTubeError.ERROR_CODE.NONE;
            mResult.mCode = ClientResult.RESULT.SUCCESS;
            ret = true;
        }

        return ret;
    }
}
