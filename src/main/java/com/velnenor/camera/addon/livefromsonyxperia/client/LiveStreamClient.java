/*
 * Wraps the live streams endpoint of the YouTube Data API with Retrofit, adding the stored user's
 * bearer token to every request. getList, create and getStatus each start one asynchronous request
 * and store the caller in the shared weak mListener. The matching callback reads mListener only
 * when the reply arrives, so it reports to whichever listener the latest call stored. Successful
 * list and create replies are split into per-format ingestion entries of YTLiveStream and saved,
 * while status replies are mapped to STREAM_STATUS.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.QueryMap;

/**
 * LiveStreamClient
 */
public class LiveStreamClient {
    private static final String WEB_SERVER = System.getProperty("live.api.server", "https://www.googleapis.com") + "/youtube/v3/liveStreams";
    private Adapter mClient;
    /**
     * Weak, so a pending request does not keep the controller alive. Each public call overwrites
     * it, and once the referent is collected the callbacks drop their result silently.
     */
    private WeakReference<YouTubeController> mListener;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this client; that thread must have a Looper, and the delayed status request runs
     * on it.
     */
    private Handler mHandler = new Handler();

    /**
     * NOT_FOUND is produced only by this client, for a reply with no items. The other values come
     * from the service's status text, and ERROR also covers unknown text and failed requests.
     */
    public enum STREAM_STATUS {
        ERROR, READY, INACTIVE, ACTIVE, CREATED, NOT_FOUND
    }

    /**
     * ingestionAddress holds the full ingestion URL, which the list and create callbacks split
     * into a host and an application name.
     */
    private static class IngestionInfo {
        @SerializedName("ingestionAddress")
        public String mIngestionAddress;
        @SerializedName("streamName")
        public String mStreamName;
    }

    /**
     * mFormat holds a resolution such as 720p; the callbacks drop its last character and parse the
     * rest as the frame height.
     */
    private static class CDN {
        @SerializedName("ingestionType")
        public String mIngestionType;
        @SerializedName("ingestionInfo")
        public IngestionInfo mIngestionInfo;
        @SerializedName("format")
        public String mFormat;
    }

    private static class Snippet {
        @SerializedName("title")
        public String mTitle;
    }

    private static class Status {
        @SerializedName("streamStatus")
        public String mStreamStatus;
    }

    /**
     * Used both as the POST body in create, where only snippet and cdn are filled, and as each
     * item of a list reply.
     */
    private static class LiveStream {
        @SerializedName("kind")
        public String mKind;
        @SerializedName("id")
        public String mId;
        @SerializedName("snippet")
        public Snippet mSnippet;
        @SerializedName("status")
        public Status mStatus;
        @SerializedName("cdn")
        public CDN mCDN;
    }

    private static class PageInfo {
        @SerializedName("totalResults")
        public int mTotalResults;
    }

    /**
     * Shared by the list and status requests; the status callback reads only the first item.
     */
    private static class ResultList {
        @SerializedName("kind")
        public String mKind;
        @SerializedName("pageInfo")
        public PageInfo mPageInfo;
        @SerializedName("items")
        public List<LiveStream> mItems;
    }

    /**
     * Both calls go to the endpoint root with their parameters as query strings. Retrofit runs
     * them asynchronously and hands the callback either the parsed body or a RetrofitError.
     */
    private interface Adapter {
        @GET("/")
        void getList(@QueryMap Map<String, String> params, Callback<ResultList> callback);

        @POST("/")
        void create(
                @Body LiveStream liveStream, @QueryMap Map<String, String> params,
                Callback<LiveStream> callback
        );
    }

    /**
     * default constructor
     */
    public LiveStreamClient() {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {

            @Override
            public void intercept(RequestFacade request) {
                // The user is loaded on every request, so a token stored after this client was
                // built is used by later calls.
                YTUser user = YTUser.load();

                request.addHeader("Authorization", "Bearer " + user.mToken);
            }
        };

        RestAdapter restAdapter =
                new RestAdapter.Builder().setRequestInterceptor(requestInterceptor)
                        .setEndpoint(WEB_SERVER).build();

        mClient = restAdapter.create(Adapter.class);
    }

    /**
     * Retrieve the list of live streams.
     *
     * @param listener
     */
    public void getList(YouTubeController listener) {
        Log.get().method();

        mListener = new WeakReference<>(listener);

        Map<String, String> params = new HashMap<>();
        // The status part is not requested here; list entries are only used to rebuild the
        // ingestion settings, and getStatus fetches status separately.
        params.put("part", "id,snippet,cdn");
        params.put("mine", "true"); // retrieve my live streams
        // Only one page is requested, so at most 50 streams are examined.
        params.put("maxResults", "50");

        mClient.getList(params, new GetListCallback());
    }

    /**
     * Create a new live stream.
     *
     * @param format
     * @param listener
     */
    public void create(String format, YouTubeController listener) {
        Log.get().method();

        mListener = new WeakReference<>(listener);

        Map<String, String> params = new HashMap<>();
        params.put("part", "snippet,cdn");

        LiveStream liveStream = new LiveStream();
        liveStream.mSnippet = new Snippet();
        liveStream.mCDN = new CDN();
        // The title is the app's stream code followed by the format; for example, code LIVE and
        // format 720p give LIVE720p. GetListCallback relies on this prefix to recognise the app's
        // own streams.
        liveStream.mSnippet.mTitle = ApplicationLive.getAccountModel().getAppData().mStreamCode
                + format;
        liveStream.mCDN.mFormat = format;
        liveStream.mCDN.mIngestionType = "rtmp";

        // The created stream's ingestion data is not returned here; CreateCallback stores it.
        mClient.create(liveStream, params, new CreateCallback());
    }

    /**
     * Retrieve the live stream status using the live stream id.
     *
     * @param listener
     */
    public void getStatus(final String liveStreamId, final YouTubeController listener) {
        Log.get().method();

        mListener = new WeakReference<>(listener);

        Map<String, String> params = new HashMap<>();
        params.put("part", "status");
        params.put("id", liveStreamId);

        mClient.getList(params, new GetStatusCallback());
    }

    /**
     * Retrieve the live stream status using the live stream id, after a delay of one second.
     *
     * @param listener
     */
    public void getStatusDelayed(final String liveStreamId, final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<>(listener);

        // The runnable reads mListener again instead of using the parameter. A listener set by a
        // later call within the second therefore receives the status, and a collected one cancels
        // the request.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YouTubeController listener = mListener.get();
                if (listener != null) {
                    getStatus(liveStreamId, listener);
                }
            }
        }, 1000);
    }

    private class GetListCallback implements Callback<ResultList> {
        @Override
        public void success(ResultList result, Response response) {
            Log.get().method();

            final String appName = ApplicationLive.getAccountModel().getAppData().mStreamCode;

            // Stored entries are loaded first, so formats missing from this reply keep their
            // values while matching formats are overwritten.
            YTLiveStream ytData = YTLiveStream.load();
            for (LiveStream item : result.mItems) {
                String title = item.mSnippet.mTitle;
                // Streams whose title lacks the stream-code prefix are skipped and leave stored
                // data untouched.
                if (title == null || !title.startsWith(appName)) {
                    continue;
                }

                String format = item.mCDN.mFormat;
                // For example, 1080p becomes 1080, which getFormatId turns into a FORMAT_ID.
                int height = Integer.parseInt(format.substring(0, format.length() - 1));

                String ingestionAddr = item.mCDN.mIngestionInfo.mIngestionAddress;
                String appNameValue = "";
                if (ingestionAddr != null) {
                    int separatorA = ingestionAddr.indexOf("//") + 2;
                    int separatorB = ingestionAddr.lastIndexOf("/") + 1;

                    if (separatorA < 0 && separatorB < 0) {
                        continue; // invalid ingestion address
                    }

                    if (separatorA == separatorB) {
                        // no application path: keep only the host
                        ingestionAddr = ingestionAddr.substring(separatorB);
                    } else {
                        // split into host and application name
                        appNameValue = ingestionAddr.substring(separatorB);
                        ingestionAddr = ingestionAddr.substring(separatorA, separatorB - 1);
                    }

                    // Entries are written only when the item had an ingestion address; a stream
                    // without one is left out of ytData.
                    YTLiveStream.FORMAT_ID formatId = YTLiveStream.FORMAT_ID.getFormatId(height);
                    ytData.setId(item.mId, formatId);
                    ytData.setName(item.mCDN.mIngestionInfo.mStreamName, formatId);
                    ytData.setAppName(appNameValue, formatId);
                    ytData.setURL(ingestionAddr, formatId);
                }
            }
            // Saved even when no item matched; the listener is then told the list finished with
            // NONE.
            ytData.save();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.getLiveStreamListFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.getLiveStreamListFinished(ResultError.getErrorCode(error));
            }
        }
    }

    private class CreateCallback implements Callback<LiveStream> {
        @Override
        public void success(LiveStream result, Response response) {
            Log.get().method();

            // Split the same way as in GetListCallback; see the worked example there.
            String ingestionAddr = result.mCDN.mIngestionInfo.mIngestionAddress;

            int separatorA = ingestionAddr.indexOf("//") + 2;
            int separatorB = ingestionAddr.lastIndexOf("/") + 1;

            String appNameValue = "";

            if (separatorA == separatorB) {
                // no application path: keep only the host
                ingestionAddr = ingestionAddr.substring(separatorB);
            } else {
                // split into host and application name
                appNameValue = ingestionAddr.substring(separatorB);
                ingestionAddr = ingestionAddr.substring(separatorA, separatorB - 1);
            }

            String format = result.mCDN.mFormat;
            int height = Integer.parseInt(format.substring(0, format.length() - 1));

            YTLiveStream.FORMAT_ID formatId = YTLiveStream.FORMAT_ID.getFormatId(height);

            // Only the entry for the created stream's format is replaced before saving, so entries
            // for other formats are kept.
            YTLiveStream ytData = YTLiveStream.load();
            ytData.setId(result.mId, formatId);
            ytData.setName(result.mCDN.mIngestionInfo.mStreamName, formatId);
            ytData.setURL(ingestionAddr, formatId);
            ytData.setAppName(appNameValue, formatId);
            ytData.save();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.createLiveStreamFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.createLiveStreamFinished(ResultError.getErrorCode(error));
            }
        }
    }

    private class GetStatusCallback implements Callback<ResultList> {
        @Override
        public void success(ResultList result, Response response) {
            Log.get().method();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                // Starts as ERROR. Unrecognised status text also ends as ERROR, still reported
                // with code NONE. An empty item list means the stream is gone: NOT_FOUND.
                STREAM_STATUS status = STREAM_STATUS.ERROR;

                if (result.mItems != null && result.mItems.size() > 0) {
                    // Only the first item is read, since the request asks for a single id.
                    String statusTxt = result.mItems.get(0).mStatus.mStreamStatus;
                    if (statusTxt == null) {
                        status = STREAM_STATUS.ERROR;
                    } else if (statusTxt.equals("active")) {
                        status = STREAM_STATUS.ACTIVE;
                    } else if (statusTxt.equals("created")) {
                        status = STREAM_STATUS.CREATED;
                    } else if (statusTxt.equals("error")) {
                        status = STREAM_STATUS.ERROR;
                    } else if (statusTxt.equals("inactive")) {
                        status = STREAM_STATUS.INACTIVE;
                    } else if (statusTxt.equals("ready")) {
                        status = STREAM_STATUS.READY;
                    }
                } else {
                    status = STREAM_STATUS.NOT_FOUND;
                }

                listener.getLiveStreamStatusFinished(ResultError.CODE.NONE, status);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();

            YouTubeController listener = mListener.get();
            if (listener != null) {
                // A failed request reports the error code parsed from the body together with
                // STREAM_STATUS.ERROR.
                listener.getLiveStreamStatusFinished(ResultError.getErrorCode(error),
                        STREAM_STATUS.ERROR
                );
            }
        }
    }
}
