/*
 * Asks the YouTube Data API to create a live stream for one video format and stores the returned
 * ingestion details in the shared account model. prepare sets the bearer token and the part
 * parameter, and creates a result that defaults to an error; it must run before the response is
 * handled, because parsing writes into that result. getRequestContent supplies a JSON body whose
 * title combines a device identifier and the format. handleResponseContent parses the reply
 * through parseFromJSON. onPostExecute then hands the result, success or not, to the listener and
 * drops the listener reference.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLiveStream extends HttpRequest {

    /**
     * Created fresh by prepare as ERROR with OTHER; only a fully parsed reply turns it into
     * SUCCESS with NONE.
     */
    private ClientResult mResult = null;
    /**
     * Sent as cdn.format; its text minus the last character is also parsed as the channel number
     * the stream details are stored under.
     */
    private String mFormat = null;

    public CreateLiveStream(String format, HttpClient client, HttpRequestListener listener) {
        super(client, listener);
        mFormat = format;
    }

    @Override
    protected void prepare() {
        mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
        mParamList.put("part", "snippet,cdn");

        mResult = new ClientResult(ClientResult.REQUEST.CREATE_LIVESTREAM);
        // Default outcome, kept when the body cannot be read, is not JSON, or lacks a required
        // field.
        mResult.mCode = ClientResult.RESULT.ERROR;
        mResult.mData = YouTubeError.ERROR_CODE.OTHER;
    }

    @Override
    protected HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.POST;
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

        return parseToJSON();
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
        // The listener is notified whatever the boolean result, so it has to read mResult.mCode
        // rather than assume success.
        if (listener != null) {
            listener.onHttpRequestFinished(mResult);
        }
        mListener = null;
    }

    private String parseToJSON() {
        String ret = null;
        try {
            JSONObject json = new JSONObject();

            JSONObject snippet = new JSONObject();
            json.put("snippet", snippet);

            // The title uses the telephony device ID, or Build.SERIAL when that is null, followed
            // by "_" and the format, so it names both the device and the format.
            TelephonyManager tManager = (TelephonyManager)ApplicationLive.getContext().
                    getSystemService(Context.TELEPHONY_SERVICE);
            String streamKeyName = tManager.getDeviceId();
            if (streamKeyName == null) {
                streamKeyName = Build.SERIAL;
            }

            streamKeyName += "_" + mFormat;

            snippet.put("title", streamKeyName);

            JSONObject cdn = new JSONObject();
            json.put("cdn", cdn);

            cdn.put("format", mFormat);
            cdn.put("ingestionType", "rtmp");

            ret = json.toString();
        } catch (JSONException e) {
        }
        // Null when building the JSON throws.
        return ret;
    }

    private boolean parseFromJSON(JSONObject json) throws JSONException {

        boolean ret = false;

        if (json == null) {
            return false;
        }

        // An error object in the body overrides everything else: its code replaces OTHER, and
        // nothing is written to the account model.
        YouTubeError.ERROR_CODE error = YouTubeError.getErrorFromYouTube(json);
        if (error != YouTubeError.ERROR_CODE.NONE) {
            mResult.mData = error;
            Log.get().e("Could not create live stream: " + mResult.mData);
            return false;
        }

        String beforeName = "//";
        String beforeApp = "/";

        /* parsing items */
        String id = json.optString("id");
        if (id == null) {
            return false;
        }

        JSONObject jsonCdn = json.optJSONObject("cdn");
        if (jsonCdn == null) {
            return false;
        }

        JSONObject jsonIngestion = jsonCdn.optJSONObject("ingestionInfo");
        if (jsonIngestion == null) {
            return false;
        }

        String streamName = jsonIngestion.optString("streamName");
        if (streamName == null) {
            return false;
        }

        String ingestionURL = jsonIngestion.optString("ingestionAddress");
        if (ingestionURL == null) {
            return false;
        }

        String url = "";
        String app = "";

        int nameIndex = ingestionURL.indexOf(beforeName) + beforeName.length();
        int appIndex = ingestionURL.lastIndexOf(beforeApp) + beforeApp.length();

        if (nameIndex < 0 && appIndex < 0) {
            return false;
        }

        if (nameIndex == appIndex) {
            url = ingestionURL.substring(appIndex);
        } else {
            app = ingestionURL.substring(appIndex);
            url = ingestionURL.substring(nameIndex, appIndex - 1);
        }

        // Drops the format's last character and parses the rest, so a format such as "720p" yields
        // channel 720.
        int channel = Integer.parseInt(mFormat.substring(0, mFormat.length() - 1));

        // Only the entries for this channel are written before the stream object is stored back
        // into the account model.
        YTLiveStream stream = ApplicationLive.getAccountModel().getStream();
        stream.setId(id, channel);
        stream.setName(streamName, channel);
        stream.setURL(url, channel);
        stream.setAppName(app, channel);

        ApplicationLive.getAccountModel().setStream(stream);

        mResult.mData = YouTubeError.ERROR_CODE.NONE;
        mResult.mCode = ClientResult.RESULT.SUCCESS;
        ret = true;

        return ret;
    }
}
