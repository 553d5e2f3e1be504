/*
 * Deletes one live stream, identified by the ID given to the constructor, through the YouTube Data
 * API. prepare adds the bearer token and the id parameter and creates a result defaulting to ERROR
 * with OTHER. handleResponseContent parses the reply, and parseFromJSON turns any body without a
 * YouTube error into SUCCESS. onPostExecute delivers the result to the listener whatever the parse
 * returned, then clears the listener. Unlike broadcast deletion, this request leaves the account
 * model untouched.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteLiveStream extends HttpRequest {

    private ClientResult mResult = null;
    /**
     * ID of the stream to delete, sent unchanged as the id query parameter.
     */
    private String mId;

    public DeleteLiveStream(String id, HttpClient client, HttpRequestListener listener) {
        super(client, listener);
        mId = id;
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());

        mParamList.put("id", mId);

        mResult = new ClientResult(ClientResult.REQUEST.DELETE_LIVESTREAM);
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.DELETE;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse("https://www.googleapis.com/youtube/v3/liveStreams");
    }

    @Override
    protected String getRequestContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestCharset() {
        return "ISO-8859-1";
    }

    @SuppressWarnings("unused")
    @Override
    protected String getRequestContent() {
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    protected boolean handleResponseContent(InputStream stream, String charset) {
        // A missing or malformed body leaves the ERROR and OTHER defaults set in prepare.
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

    /**
     * A body carrying a YouTube error is reported with that error; any other parsed body is
     * reported as success.
     */
    private boolean parseFromJSON(JSONObject json) throws JSONException {
        YouTubeError.ERROR_CODE error = YouTubeError.getErrorFromYouTube(json);
        if (error != YouTubeError.ERROR_CODE.NONE) {
            // mCode stays ERROR here; only mData changes to the specific error.
            mResult.mData = error;
            return false;
        }

        mResult.mData = YouTubeError.ERROR_CODE.NONE;
        mResult.mCode = ClientResult.RESULT.SUCCESS;
        return true;
    }
}
