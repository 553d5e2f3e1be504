/*
 * Wraps the YouTube Data API v3 live-broadcast, video, category and activity endpoints behind a
 * Retrofit REST adapter, using the locally stored broadcast model for ids, titles and schedule.
 * Each public request builds a query map and often a JSON body from that stored state, then fires
 * an asynchronous call whose callback writes results back to the model or reports a result code to
 * a YouTubeController. All callbacks share one weakly held listener field, and every
 * listener-taking method overwrites it, so results reach whichever controller was registered most
 * recently. The delayed variants post to a Handler and re-read that field when they fire. Category
 * loading retries on failure with progressively broader locale settings.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCategoryList;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCategoryList.YTCategory;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.QueryMap;

/**
 * One instance holds a single adapter, listener slot and Handler, so overlapping requests on the
 * same instance share that listener slot.
 */
public class BroadcastClient {
    /**
     * Retrofit-generated implementation of the Adapter interface; it is created once in the
     * constructor and used for every request.
     */
    private Adapter mClient;
    /**
     * Read by every callback when its response arrives rather than when the request is sent, so a
     * listener set after the request still receives the result. A weak reference lets a discarded
     * controller be collected; the callbacks then find null and skip the notification.
     */
    private WeakReference<YouTubeController> mListener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the client must
     * be built on a Looper thread, and the delayed runnables run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Length of the scheduled window set by create and update: 12 * 60 * 60 * 1000 = 43,200,000
     * ms.
     */
    private static final long TWELVE_HOURS = 12/*h*/ * 60/*min*/ * 60/*sec*/ * 1000/*msec*/;

    /**
     * The host can be overridden through the live.api.server system property; the API version path
     * is appended in both cases, and Adapter paths such as /liveBroadcasts are appended to this
     * result.
     */
    private static final String WEB_SERVER = System.getProperty("live.api.server", "https://www.googleapis.com") + "/youtube/v3";

    public BroadcastClient() {
        // Create an adapter for the REST server. When used the adapter will send
        // the correct headers to the server
        final RequestInterceptor requestInterceptor = new RequestInterceptor() {
            // Runs once per outgoing request, so the token is loaded fresh from the stored user
            // each time and a token saved after construction is picked up without rebuilding the
            // client.
            @Override
            public void intercept(final RequestFacade request) {
                // Add the OAuth 2.0 authorization header.
                request.addHeader("Authorization", "Bearer " + YTUser.load().mToken);
            }
        };
        RestAdapter adapter = new RestAdapter.Builder().setRequestInterceptor(requestInterceptor)
                .setEndpoint(WEB_SERVER).build();
        // Requests go through the interceptor above and resolve against WEB_SERVER.
        mClient = adapter.create(Adapter.class);
    }

    /**
     * Get the list of event the user has.
     */
    public void getList(final YouTubeController listener) {
        Log.get().method();
        // Stored before the request so GetListCallback can reach this listener; it also replaces
        // any listener an earlier, still pending request was going to notify.
        mListener = new WeakReference<YouTubeController>(listener);
        final Map<String, String> queryValues = new HashMap<String, String>();
        // Only ids are requested, capped at 10 results; GetListCallback ignores the returned items
        // and reports only success or the mapped error code.
        queryValues.put("part", "id");
        queryValues.put("mine", Boolean.toString(true));
        queryValues.put("maxResults", "10");
        mClient.getList(queryValues, new GetListCallback());
    }

    /**
     * Sends a request to create a broadcast event in Youtube.
     */
    public void create(final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "snippet,status,contentDetails");

        // get the stored broadcast and refresh its start/end date
        final YTBroadcast broadcast = YTBroadcast.load();
        // The schedule always restarts at the current time, giving a window of exactly
        // TWELVE_HOURS; the model is saved before sending, so the local dates change even if the
        // request fails.
        broadcast.mScheduleStartDate = Calendar.getInstance().getTimeInMillis();
        broadcast.mScheduleEndDate = Calendar.getInstance().getTimeInMillis() + TWELVE_HOURS;
        broadcast.save();

        // Snippet

        Snippet snippet = new Snippet();
        snippet.mTitle = broadcast.mTitle;
        snippet.mDescription = "from Live on YouTube - by Xperia";
        snippet.mScheduledStartTime = formatDate(broadcast.mScheduleStartDate);
        snippet.mScheduledEndTime = formatDate(broadcast.mScheduleEndDate);

        // Monitor stream
        MonitorStream monitorStream = new MonitorStream();
        // The monitor stream is switched off explicitly in the content details sent with the new
        // broadcast.
        monitorStream.mEnableMonitorStream = false;

        // Content details
        ContentDetails contentDetails = new ContentDetails();
        contentDetails.mMonitorStream = monitorStream;

        // live stream status
        Status status = new Status();
        // Privacy comes from the app-level setting, not from the stored broadcast.
        status.mPrivacyStatus = YTAppData.load().mIsPublic ? YTBroadcast.PRIVACY_PUBLIC
                : YTBroadcast.PRIVACY_PRIVATE;

        Broadcast eventBroadcast = new Broadcast();
        eventBroadcast.mSnippet = snippet;
        eventBroadcast.mContentDetails = contentDetails;
        eventBroadcast.mStatus = status;

        // CreateCallback stores the id returned by the server into the saved broadcast; later
        // calls such as bind, getStatus and changeStatus read that id, so they depend on this
        // request having succeeded.
        mClient.create(eventBroadcast, queryValues, new CreateCallback());
    }

    public void delete() {
        Log.get().method();
        // deletes current broadcast from server (if present)
        final Map<String, String> queryValues = new HashMap<String, String>();
        // Uses whatever id the stored model holds; the listener slot is not touched, so no
        // controller is told the outcome.
        final YTBroadcast ytBroadcast = YTBroadcast.load();
        queryValues.put("id", ytBroadcast.mId);
        // Both outcomes only log, and the local model is deleted right after sending, without
        // waiting for the server's reply.
        mClient.delete(queryValues, new Callback<Broadcast>() {
            @Override
            public void success(final Broadcast o, final Response response) {
                Log.get().method(); // Nothing to do here
            }

            @Override
            public void failure(final RetrofitError error) {
                Log.get().method(); // Nothing to do here
            }
        });

        // deletes current broadcast in model (if present)
        YTBroadcast.delete();
    }

    public void update() {
        Log.get().method();
        // Update currently selected broadcast event
        final Map<String, String> queryValues = new HashMap<String, String>();
        // Contains the id plus snippet and status, and unlike create it carries no content
        // details.
        queryValues.put("part", "snippet,status");

        // As in create, the schedule is reset to now through now + 43,200,000 ms and saved locally
        // before the request is sent.
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mScheduleStartDate = Calendar.getInstance().getTimeInMillis();
        broadcast.mScheduleEndDate = Calendar.getInstance().getTimeInMillis() + TWELVE_HOURS;
        broadcast.save();

        final Broadcast eventBroadcast = new Broadcast();
        eventBroadcast.mId = broadcast.mId;
        eventBroadcast.mSnippet = new Snippet();
        eventBroadcast.mSnippet.mTitle = broadcast.mTitle;
        eventBroadcast.mSnippet.mDescription = "from Live on YouTube - by Xperia";
        eventBroadcast.mSnippet.mScheduledStartTime = formatDate(broadcast.mScheduleStartDate);
        eventBroadcast.mSnippet.mScheduledEndTime = formatDate(broadcast.mScheduleEndDate);
        eventBroadcast.mStatus = new Status();
        eventBroadcast.mStatus.mPrivacyStatus = YTAppData.load().mIsPublic
                ? YTBroadcast.PRIVACY_PUBLIC : YTBroadcast.PRIVACY_PRIVATE;
        // Neither outcome reports to a listener; a failed update leaves the local dates changed
        // but the server unchanged.
        mClient.update(eventBroadcast, queryValues, new Callback<Broadcast>() {
            @Override
            public void success(final Broadcast o, final Response response) {
                Log.get().method();
            }

            @Override
            public void failure(final RetrofitError error) {
                Log.get().method();
            }
        });
    }

    /**
     * Get status of the broadcast event.
     */
    public void getStatus(final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "status");
        // The same list endpoint as getList, filtered by the stored broadcast id;
        // GetStatusCallback reads only the first returned item.
        queryValues.put("id", YTBroadcast.load().mId);
        mClient.getList(queryValues, new GetStatusCallback());
    }

    /**
     * Get status of the broadcast event.
     */
    public void getStatusDelayed(final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        // The runnable runs about 1000 ms later on the Handler's thread and reads mListener at
        // that moment, so a listener registered by any call in between receives the status
        // instead.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the controller was collected during the delay, no request is sent.
                final YouTubeController listener = mListener.get();
                if (listener != null) {
                    getStatus(listener);
                }

            }
        }, 1 * 1000);
    }

    /**
     * Change status of Youtube event to COMPLETE or LIVE
     */
    public void changeStatus(final BROADCAST_STATUS status, final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        // Only COMPLETE and LIVE map to a transition value; every other enum constant is rejected.
        String state;
        if (status == BROADCAST_STATUS.COMPLETE) {
            state = "complete";
        } else if (status == BROADCAST_STATUS.LIVE) {
            state = "live";
        } else {
            // For an unsupported status the listener is called synchronously with CODE.OTHER and
            // no request is made.
            listener.changeBroadcastStatusFinished(ResultError.CODE.OTHER);
            return;
        }
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "status");
        queryValues.put("id", YTBroadcast.load().mId);
        queryValues.put("broadcastStatus", state);
        // Posts to the transition endpoint with the stored broadcast id; the resulting life-cycle
        // change can be observed later through getStatus.
        mClient.changeStatus(queryValues, new ChangeStatusCallback());
    }

    /**
     * Bind broadcast and stream together.
     */
    public void bind(final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "id");
        queryValues.put("id", YTBroadcast.load().mId);
        // Pairs the stored broadcast id with the stored live stream id, so both must already exist
        // on the server for the bind to succeed.
        queryValues.put("streamId", YTLiveStream.load().getId());
        mClient.bind(queryValues, new BindCallback());
    }

    /**
     * Get statistics for the broadcast event.
     */
    private void getStatistics(final String id, final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        final Map<String, String> queryValues = new HashMap<String, String>();
        // Requests both counters and live details from the videos endpoint; GetStatisticsCallback
        // prefers the live concurrent viewer count over the total view count.
        queryValues.put("part", "statistics,liveStreamingDetails");
        queryValues.put("id", id);
        mClient.getStatistics(queryValues, new GetStatisticsCallback());
    }

    /**
     * Get the statistics for the current video being broadcast.
     */
    public void getStatisticsDelayed(final YouTubeController listener) {
        Log.get().method();
        mListener = new WeakReference<YouTubeController>(listener);
        // start with a 10 second delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener and the broadcast id are both read when the runnable fires, roughly
                // 10,000 ms after posting, not when getStatisticsDelayed was called.
                final YouTubeController listener = mListener.get();
                if (listener != null) {
                    getStatistics(YTBroadcast.load().mId, listener);
                }
            }
        }, 10 * 1000);
    }

    /**
     * Formats in the default time zone with a numeric offset such as +0100. SSS writes
     * milliseconds as three digits, for example 5 ms as ".005" and 123 ms as ".123".
     */
    public static String formatDate(final long date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return dateFormat.format(cal.getTime());
    }

    /*
     * Get the list of broadcast categories. Note that the caller does not have a callback to go
     * to.
     */
    public void getCategoryList() {
        Log.get().method();
        // Starts the fallback chain at the most specific locale setting; GetCategoryListCallback
        // advances it on failure.
        getCategoryList(GetCategoryListCallback.TRY_COMPLETE_LOCALE);
    }

    /*
     * Get the list of broadcast categories. Note that the caller does not have a callback to go
     * to.
     */
    public void getCategoryList(final int tries) {
        Log.get().method();
        // Clears the listener slot, so a callback from any earlier request still pending on this
        // instance finds no controller to notify.
        mListener = new WeakReference<YouTubeController>(null);
        // The device's current configuration locale drives the regionCode and hl query values for
        // every attempt.
        Locale locale = ApplicationLive.getContext().getResources().getConfiguration().locale;

        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "id,snippet");
        // try current location / language for the 1st try, then only language, then the
        // language with a default region and as a last resort, get it for US english.
        if (tries == GetCategoryListCallback.TRY_COMPLETE_LOCALE) {
            // Example for a German locale in Austria: attempt 0 sends regionCode AT and hl de_AT,
            // attempt 1 sends AT and de, attempt 2 sends DE and de, and attempt 3 sends US and
            // en_US.
            queryValues.put("regionCode", locale.getCountry());
            queryValues.put("hl", locale.toString());
        } else if (tries == GetCategoryListCallback.TRY_LANGUAGE_LOCALE) {
            queryValues.put("regionCode", locale.getCountry());
            queryValues.put("hl", locale.getLanguage());
        } else if (tries == GetCategoryListCallback.TRY_DEFAULT_REGION_LOCALE) {
            // Only four languages get a substitute region; for any other language this attempt
            // repeats attempt 1's values except that hl is the bare language.
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // Very specific languages
            if (language.equals("de")) {
                country = "DE";
            } else if (language.equals("zh")) {
                country = "HK";
            } else if (language.equals("es")) {
                country = "ES";
            } else if (language.equals("bn")) {
                country = "IN";
            }

            queryValues.put("regionCode", country);
            queryValues.put("hl", language);
        } else {
            // Reached for TRY_DEFAULT_LOCALE and for any tries value outside 0 to 2.
            queryValues.put("regionCode", "US");
            queryValues.put("hl", "en_US");
        }
        // The callback carries the attempt number so that a failure can choose the next, broader
        // attempt.
        mClient.getCategories(queryValues, new GetCategoryListCallback(tries));
    }

    /** Update the title and category for the video. */
    public void updateVideo() {
        Log.get().method();
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "snippet");

        final YTBroadcast broadcast = YTBroadcast.load();
        final Broadcast eventBroadcast = new Broadcast();
        eventBroadcast.mId = broadcast.mId;
        eventBroadcast.mSnippet = new Snippet();
        eventBroadcast.mSnippet.mTitle = broadcast.mTitle;
        eventBroadcast.mSnippet.mDescription = "from Live on YouTube - by Xperia";
        // Needs a stored category; GetCategoryListCallback stores one whenever the fetched list is
        // non-empty.
        eventBroadcast.mSnippet.mCategoryId = broadcast.mCategory.mId;

        // The tags are copied into a new list that is serialized as the snippet's tags.
        eventBroadcast.mSnippet.mTags = new ArrayList<String>();
        eventBroadcast.mSnippet.mTags.addAll(broadcast.mTags);

        mClient.updateVideo(eventBroadcast, queryValues, new Callback<Broadcast>() {
            @Override
            public void success(final Broadcast o, final Response response) {
                Log.get().method();
            }

            @Override
            public void failure(final RetrofitError error) {
                Log.get().method();
            }
        });
    }

    /** Update the promotion text and link. */
    public void updatePromotionText() {
        Log.get().method();
        final Map<String, String> queryValues = new HashMap<String, String>();
        queryValues.put("part", "snippet,contentDetails");

        final YTBroadcast broadcast = YTBroadcast.load();
        Broadcast eventBroadcast = new Broadcast();
        eventBroadcast.mId = broadcast.mId;
        eventBroadcast.mSnippet = new Snippet();
        // The description is the promotion text, a blank line, then the broadcast's public URL.
        eventBroadcast.mSnippet.mDescription = broadcast.mPromoteText + "\n\n"
                + broadcast.getPublicURL();

        // Posts to the activities endpoint with a snippet holding only that description; both
        // outcomes only log.
        mClient.updatePromotionText(eventBroadcast, queryValues, new Callback<Broadcast>() {
            @Override
            public void success(final Broadcast o, final Response response) {
                Log.get().method();
            }

            @Override
            public void failure(final RetrofitError error) {
                Log.get().method();
            }
        });
    }

    /**
     * Gson maps each field to the JSON key in its annotation. The same class serves outgoing
     * broadcast and video snippets and incoming category snippets.
     */
    private static class Snippet {
        @SerializedName("title")
        public String mTitle;
        @SerializedName("description")
        public String mDescription;
        @SerializedName("categoryId")
        public String mCategoryId;
        @SerializedName("tags")
        public List<String> mTags;
        @SerializedName("scheduledStartTime")
        public String mScheduledStartTime;
        @SerializedName("scheduledEndTime")
        public String mScheduledEndTime;
        /**
         * A primitive, so in a category response a missing key leaves it false and
         * GetCategoryListCallback skips that category.
         */
        @SerializedName("assignable")
        public boolean mAssignable = false;
    }

    private static class MonitorStream {
        @SerializedName("enableMonitorStream")
        public boolean mEnableMonitorStream;
    }

    private static class ContentDetails {
        @SerializedName("monitorStream")
        public MonitorStream mMonitorStream;
    }

    /**
     * mPrivacyStatus is only sent; mLifeCycleStatus is only read, by GetStatusCallback.
     */
    private static class Status {
        @SerializedName("privacyStatus")
        public String mPrivacyStatus;
        @SerializedName("lifeCycleStatus")
        public String mLifeCycleStatus;
    }

    /**
     * Holds the live viewer count as a string, as the JSON gives it.
     */
    private static class LiveStreamingDetails {
        @SerializedName("concurrentViewers")
        public String mConcurrentViewers;
    }

    /**
     * Counters are kept as strings and passed through unchanged; GetStatisticsCallback substitutes
     * "0" for any that is missing.
     */
    private static class Statistics {
        @SerializedName("viewCount")
        public String mViewCount;
        @SerializedName("likeCount")
        public String mLikeCount;
        @SerializedName("dislikeCount")
        public String mDislikeCount;
    }

    /**
     * One shape for broadcasts, videos and categories alike; each request fills or reads only the
     * parts it names in its part query value.
     */
    private static class Broadcast {
        @SerializedName("id")
        public String mId;
        @SerializedName("snippet")
        public Snippet mSnippet;
        @SerializedName("contentDetails")
        public ContentDetails mContentDetails;
        @SerializedName("status")
        public Status mStatus;
        @SerializedName("statistics")
        public Statistics mStatistics;
        @SerializedName("liveStreamingDetails")
        public LiveStreamingDetails mLiveStreamingDetails;
    }

    /**
     * Callbacks translate the server's life-cycle strings into these values; NOT_FOUND and ERROR
     * come from the client rather than from the server.
     */
    public enum BROADCAST_STATUS {
        ERROR, READY, TESTING, TEST_START, LIVE, LIVE_START, CREATED, COMPLETE, NOT_FOUND
    };

    /**
     * Wrapper for list responses from the broadcast, video and category endpoints; mItems can be
     * null when the response has no items key.
     */
    private static class ResultList {
        @SerializedName("items")
        public List<Broadcast> mItems;
    }

    /**
     * Every method returns void and takes a Callback, which makes Retrofit run it asynchronously
     * and deliver the outcome to that callback; the QueryMap entries become URL query parameters.
     */
    private interface Adapter {
        @GET("/liveBroadcasts")
        void getList(@QueryMap Map<String, String> options, Callback<ResultList> callback);

        @POST("/liveBroadcasts")
        void create(@Body Broadcast broadcast, @QueryMap Map<String, String> options,
                Callback<Broadcast> callback);

        @DELETE("/liveBroadcasts")
        void delete(@QueryMap Map<String, String> options, Callback<Broadcast> callback);

        @PUT("/liveBroadcasts")
        void update(@Body Broadcast broadcast, @QueryMap Map<String, String> options,
                Callback<Broadcast> callback);

        /**
         * Sends no body; the target state travels in the broadcastStatus query value.
         */
        @POST("/liveBroadcasts/transition")
        void changeStatus(@QueryMap Map<String, String> options, Callback<Broadcast> callback);

        @POST("/liveBroadcasts/bind")
        void bind(@QueryMap Map<String, String> options, Callback<Broadcast> callback);

        @GET("/videos")
        void getStatistics(@QueryMap Map<String, String> options, Callback<ResultList> callback);

        @GET("/videoCategories")
        void getCategories(@QueryMap Map<String, String> options, Callback<ResultList> callback);

        @PUT("/videos")
        void updateVideo(@Body Broadcast broadcast, @QueryMap Map<String, String> options,
                Callback<Broadcast> callback);

        /**
         * Posts a Broadcast-shaped body whose snippet carries only the description.
         */
        @POST("/activities")
        void updatePromotionText(@Body Broadcast broadcast, @QueryMap Map<String, String> options,
                Callback<Broadcast> callback);
    }

    /**
     * Reports only whether the list request worked; the returned ids are discarded.
     */
    private class GetListCallback implements Callback<ResultList> {
        @Override
        public void success(ResultList result, final Response response) {
            Log.get().method();
            // Looked up at delivery time, so the notification is skipped if the controller was
            // collected.
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.getBroadcastListFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.getBroadcastListFinished(ResultError.getErrorCode(error));
            }
        }
    }

    /**
     * Inner, not static, so it can reach the shared listener slot of the client that sent the
     * request.
     */
    private class CreateCallback implements Callback<Broadcast> {
        @Override
        public void success(final Broadcast result, final Response response) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            // The new id is saved even when no listener remains, so later calls can still address
            // the created broadcast.
            final YTBroadcast broadcast = YTBroadcast.load();
            broadcast.mId = result.mId;
            broadcast.save();
            if (listener != null) {
                listener.createBroadcastFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.createBroadcastFinished(ResultError.getErrorCode(error));
            }
        }
    }

    /**
     * Maps the first item's life-cycle string to BROADCAST_STATUS; the result code is NONE
     * whenever the HTTP call succeeded, even if the mapped status is ERROR.
     */
    private class GetStatusCallback implements Callback<ResultList> {
        @Override
        public void success(final ResultList result, final Response response) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                // Any life-cycle string not matched below, including a null one, leaves ERROR.
                BROADCAST_STATUS status = BROADCAST_STATUS.ERROR;
                // The request filters by a single id, so the first item is the stored broadcast.
                if (result.mItems != null && result.mItems.size() != 0) {
                    final String lifeCycle = result.mItems.get(0).mStatus.mLifeCycleStatus;
                    if (lifeCycle == null) {
                        status = BROADCAST_STATUS.ERROR;
                    } else if (lifeCycle.equals("created")) {
                        status = BROADCAST_STATUS.CREATED;
                    } else if (lifeCycle.equals("testing")) {
                        status = BROADCAST_STATUS.TESTING;
                    } else if (lifeCycle.equals("live")) {
                        status = BROADCAST_STATUS.LIVE;
                    } else if (lifeCycle.equals("ready")) {
                        status = BROADCAST_STATUS.READY;
                    } else if (lifeCycle.equals("testStarting")) {
                        status = BROADCAST_STATUS.TEST_START;
                    } else if (lifeCycle.equals("liveStarting")) {
                        status = BROADCAST_STATUS.LIVE_START;
                    } else if (lifeCycle.equals("complete")) {
                        status = BROADCAST_STATUS.COMPLETE;
                    }
                } else {
                    // An empty or absent item list means the server knows no broadcast with the
                    // stored id.
                    status = BROADCAST_STATUS.NOT_FOUND;
                }
                // Example: lifeCycleStatus "liveStarting" is reported as CODE.NONE with
                // LIVE_START.
                listener.getBroadcastStatusFinished(ResultError.CODE.NONE, status);
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.getBroadcastStatusFinished(ResultError.getErrorCode(error),
                        BROADCAST_STATUS.ERROR);
            }
        }
    }

    /**
     * Reports only the outcome of the transition request; the new state must be fetched separately
     * through getStatus.
     */
    private class ChangeStatusCallback implements Callback<Broadcast> {
        @Override
        public void success(Broadcast result, Response response) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.changeBroadcastStatusFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.changeBroadcastStatusFinished(ResultError.getErrorCode(error));
            }
        }
    }

    /**
     * Like ChangeStatusCallback, it forwards only the result code, here to
     * bindBroadcastStatusFinished.
     */
    private class BindCallback implements Callback<Broadcast> {
        @Override
        public void success(Broadcast result, Response response) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.bindBroadcastStatusFinished(ResultError.CODE.NONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                listener.bindBroadcastStatusFinished(ResultError.getErrorCode(error));
            }
        }
    }

    /**
     * Reads counters from the first video item and reports them as strings, falling back to "0"
     * for any that is absent.
     */
    private class GetStatisticsCallback implements Callback<ResultList> {
        @Override
        public void success(ResultList result, Response response) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                // These defaults are also what the listener receives when the response has no
                // items.
                String likes = "0";
                String dislikes = "0";
                String views = "0";
                if (result.mItems != null && result.mItems.size() > 0) {
                    Broadcast broadcast = result.mItems.get(0);
                    if (broadcast.mStatistics != null) {
                        if (broadcast.mStatistics.mLikeCount != null) {
                            likes = broadcast.mStatistics.mLikeCount;
                        }
                        if (broadcast.mStatistics.mDislikeCount != null) {
                            dislikes = broadcast.mStatistics.mDislikeCount;
                        }
                        // Live concurrent viewers take precedence; only when they are absent is
                        // the total view count used. Example: concurrentViewers "42" with
                        // viewCount "1000" reports 42 views. Both are checked only when the
                        // statistics block is present.
                        if (broadcast.mLiveStreamingDetails != null
                                && broadcast.mLiveStreamingDetails.mConcurrentViewers != null) {
                            views = broadcast.mLiveStreamingDetails.mConcurrentViewers;
                        } else if (broadcast.mStatistics.mViewCount != null) {
                            views = broadcast.mStatistics.mViewCount;
                        }
                    }
                }
                listener.getBroadcastStatisticsFinished(ResultError.CODE.NONE, views, likes,
                        dislikes);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();
            YouTubeController listener = mListener.get();
            if (listener != null) {
                // On failure all three counters are null rather than "0".
                listener.getBroadcastStatisticsFinished(ResultError.getErrorCode(error), null, null, null);
            }
        }
    }

    /**
     * Static, so it never touches the listener slot; on failure it starts the next attempt on a
     * new BroadcastClient instance.
     */
    private static class GetCategoryListCallback implements Callback<ResultList> {
        private final int mTryNumber;

        /**
         * Attempt numbers in order from most specific to broadest; getCategoryList chooses the
         * query values for each.
         */
        private static final int TRY_COMPLETE_LOCALE = 0;
        private static final int TRY_LANGUAGE_LOCALE = 1;
        private static final int TRY_DEFAULT_REGION_LOCALE = 2;
        private static final int TRY_DEFAULT_LOCALE = 3;

        public GetCategoryListCallback(final int numTry) {
            mTryNumber = numTry;
        }

        @Override
        public void success(final ResultList result, final Response response) {
            Log.get().method();
            // A TreeMap keyed by title sorts the categories by the natural String order of their
            // titles; two categories with the same title keep only the one seen last.
            Map<String, YTCategoryList.YTCategory> orderBy = new TreeMap<String, YTCategory>();

            List<YTCategory> categories = new ArrayList<YTCategory>();

            if (result.mItems != null) {
                for (final Broadcast entry : result.mItems) {
                    // Only categories marked assignable are kept.
                    if (entry.mSnippet.mAssignable) {
                        final YTCategoryList.YTCategory category = new YTCategoryList.YTCategory();
                        category.mId = entry.mId;
                        category.mTitle = entry.mSnippet.mTitle;
                        orderBy.put(category.mTitle, category);
                    }
                }
                // Walking the map in key order copies the categories into the list alphabetically
                // by title.
                Iterator<Entry<String, YTCategory>> it = orderBy.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<String, YTCategory> pairs = it.next();
                    YTCategory elt = pairs.getValue();
                    categories.add(elt);

                }
            }

            // The stored category list is replaced even when the new list is empty.
            final YTCategoryList categoryList = YTCategoryList.load();
            categoryList.setCategoryList(categories);
            categoryList.save();

            YTBroadcast broadcast = YTBroadcast.load();

            // Change category to match with the new locale.
            if (categories.size() > 0) {
                // With no stored category, the alphabetically first one is chosen.
                if (broadcast.mCategory == null) {
                    broadcast.mCategory = categories.get(0);
                    broadcast.save();
                } else {
                    // A stored category whose id still exists is swapped for the freshly fetched
                    // entry, which carries the title in the new locale; an unknown id falls back
                    // to the first entry. With an empty list the stored category stays as it was.
                    YTCategory category = categoryList.getCategoryById(broadcast.mCategory.mId);
                    if (category == null) {
                        broadcast.mCategory = categories.get(0);
                        broadcast.save();
                    } else {
                        broadcast.mCategory = category;
                        broadcast.save();
                    }

                }
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            Log.get().method();
            // Each failure moves one attempt broader; a failure of TRY_DEFAULT_LOCALE starts no
            // further attempt, leaving the stored list unchanged.
            if (mTryNumber == TRY_COMPLETE_LOCALE) {
                (new BroadcastClient()).getCategoryList(TRY_LANGUAGE_LOCALE);
            } else if (mTryNumber == TRY_LANGUAGE_LOCALE) {
                (new BroadcastClient()).getCategoryList(TRY_DEFAULT_REGION_LOCALE);
            } else if (mTryNumber == TRY_DEFAULT_REGION_LOCALE) {
                (new BroadcastClient()).getCategoryList(TRY_DEFAULT_LOCALE);
            }
        }
    }
}
