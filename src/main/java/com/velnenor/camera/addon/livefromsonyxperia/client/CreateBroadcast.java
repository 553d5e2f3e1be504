/*
 * Creates a YouTube live broadcast for the account model's current broadcast by POSTing a JSON
 * body to liveBroadcasts. Building the body in parseToJSON also writes a schedule into the shared
 * YTBroadcast, starting now and ending twelve hours later, and stores it back in the account
 * model. When the reply carries no YouTube error, parseFromJSON copies the returned id into that
 * same broadcast; the bind and status-change requests later send it as their id parameter. As in
 * the other requests, prepare presets a failed ClientResult, and onPostExecute passes it to the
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
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for a HTTP request.<br>
 * Request to create a broadcast.
 */
public class CreateBroadcast extends HttpRequest {

    private ClientResult mResult = null;
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43200000, added to the current time to form the scheduled
     * end.
     */
    private static final long TWELVE_HOURS = 43200000; // In milliseconds;

    /**
     *
     * @param httpClient A reference to a HttpClient
     * @param listener A listener to finished result
     */
    public CreateBroadcast(final HttpClient httpClient, final HttpRequestListener listener) {
        super(httpClient, listener);
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
        // Names the three resource parts that the JSON body fills: snippet, status and
        // contentDetails.
        mParamList.put("part", "snippet,status,contentDetails");
        mResult = new ClientResult(REQUEST.CREATE_BROADCAST);
        mResult.mCode = RESULT.ERROR;
        mResult.mData = ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.POST;
    }

    @Override
    protected Uri getRequestUri() {
        return Uri.parse(ClientParser.YOUTUBE_WEB_SERVER + "liveBroadcasts");
    }

    @Override
    protected String getRequestContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestCharset() {
        // The JSON body, including the broadcast title text, is encoded as UTF-8.
        return "UTF-8";
    }

    @Override
    protected String getRequestContent() {
        // The body is built when requested, and building it also rewrites the broadcast schedule
        // in the account model; it is null if building the JSON failed.
        return parseToJSON();
    }

    @Override
    protected boolean handleResponseContent(final InputStream is, final String type) {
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
        mListener = null;
    }

    private String parseToJSON() {
        YTBroadcast broadcast = ApplicationLive.getAccountModel().getBroadcast();
        // Calendar.getInstance is called twice, so the end is twelve hours after a slightly later
        // moment: a start of 1000 gives an end of at least 1000 + 43200000 = 43201000.
        broadcast.mScheduleStartDate = Calendar.getInstance().getTimeInMillis();
        broadcast.mScheduleEndDate = Calendar.getInstance().getTimeInMillis() + TWELVE_HOURS;
        // The schedule is written back before the body is built, so the account model holds the
        // same times that are sent.
        ApplicationLive.getAccountModel().setBroadcast(broadcast);
        String sRequest = null;
        try {
            JSONObject root = new JSONObject();
            JSONObject snippet = new JSONObject();
            root.put("snippet", snippet);
            snippet.put("description", "from Live on YouTube - by Xperia");
            snippet.put("title", broadcast.mTitle);
            snippet.put("scheduledStartTime", ClientParser.formatDate(broadcast.mScheduleStartDate));
            snippet.put("scheduledEndTime", ClientParser.formatDate(broadcast.mScheduleEndDate));
            JSONObject contentDetail = new JSONObject();
            root.put("contentDetails", contentDetail);
            JSONObject preview = new JSONObject();
            // The monitorStream object nests under contentDetails and carries enableMonitorStream
            // set to "false".
            contentDetail.put("monitorStream", preview);
            preview.put("enableMonitorStream", "false");
            JSONObject status = new JSONObject();
            root.put("status", status);
            status.put("privacyStatus", broadcast.mPrivacy);
            sRequest = root.toString();
        } catch (JSONException e) { // NOCHECKSTYLE We don't care in this case.
        }
        // If a JSONException occurred, sRequest is still null and the request goes out with null
        // content.
        return sRequest;
    }

    private boolean parseFromJSON(final JSONObject root) throws JSONException {
        boolean isOk = false;
        if (root != null) {
            ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
            if (error != ERROR_CODE.NONE) {
                mResult.mData = error;
                Log.get().e("Could not create broadcast: " + mResult.mData);
            } else {
                // The new broadcast id is stored in the shared model, and SUCCESS is reported only
                // along this branch.
                String id = root.optString("id");
                if (id != null) {
                    YTBroadcast broadcast = ApplicationLive.getAccountModel().getBroadcast();
                    broadcast.mId = id;
                    ApplicationLive.getAccountModel().setBroadcast(broadcast);
                    mResult.mCode = RESULT.SUCCESS;
                    mResult.mData = ERROR_CODE.NONE;
                    isOk = true;
                }
            }
        }
        return isOk;
    }
}
