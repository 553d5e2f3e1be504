/*
 * Fetches up to ten of the signed-in user's live broadcasts, requesting only their IDs, with a
 * token passed in by the caller rather than the one held in the account model. The reply is
 * checked only for a YouTube error. None of its items are stored, so success means the API
 * answered that token without an error. prepare must run first, since it creates the result that
 * parsing writes into, and onPostExecute passes that result to the listener and clears it.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBroadcastList extends HttpRequest {

    private ClientResult mResult = null;
    /**
     * Bearer token for this request only, taken from the caller; it may differ from the account
     * model's token.
     */
    private String mToken = null;

    public GetBroadcastList(HttpClient client, HttpRequestListener listener, String token) {
        super(client, listener);

        mToken = token;
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + mToken);

        mParamList.put("part", "id");
        mParamList.put("mine", "true");
        // part=id and maxResults=10 keep the reply small; mine=true limits it to broadcasts of the
        // token's own account.
        mParamList.put("maxResults", "10");

        mResult = new ClientResult(ClientResult.REQUEST.GET_BROADCAST_LIST);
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
            // A null or malformed body leaves the ERROR result with OTHER.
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
            Log.get().e("Could not get broadcast list: " + mResult.mData);
            return false;
        }

        // Reached only when no error object is present; the items array is not examined.
        mResult.mData = YouTubeError.ERROR_CODE.NONE;
        mResult.mCode = ClientResult.RESULT.SUCCESS;
        ret = true;

        return ret;
    }
}
