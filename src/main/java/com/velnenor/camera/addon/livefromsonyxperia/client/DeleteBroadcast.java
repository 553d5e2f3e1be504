/*
 * Deletes the account's current live broadcast through the YouTube Data API. prepare reads the
 * broadcast ID from the account model, removes the broadcast from that model before any request is
 * sent, and builds an ERROR result. handleResponseContent then marks success without reading the
 * body, and onPostExecute hands the result to the listener and clears it.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

public class DeleteBroadcast extends HttpRequest {

    private ClientResult mResult = null;

    public DeleteBroadcast(HttpClient client, HttpRequestListener listener) {
        super(client, listener);
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());

        // The ID must be read before the deleteBroadcast call below, which removes the broadcast
        // this line reads from.
        mParamList.put("id", ApplicationLive.getAccountModel().getBroadcast().mId);

        /* Delete broadcast from the account model */
        ApplicationLive.getAccountModel().deleteBroadcast();

        mResult = new ClientResult(ClientResult.REQUEST.DELETE_BROADCAST);
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.DELETE;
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

        // Success is reported without reading the stream, so the content of the body never changes
        // the outcome.
        mResult.mCode = ClientResult.RESULT.SUCCESS;
        mResult.mData = YouTubeError.ERROR_CODE.NONE;
        return true;
    }

    @Override
    protected void onPostExecute(boolean result) {
        HttpRequestListener listener = mListener.get();
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        mListener = null;
    }
}
