package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.content.Context;
import android.os.Handler;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest.HttpRequestListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * HTTP client that uses a HttpClient and specific requests to YouTube server.
 */

public class Client implements HttpRequestListener {

    /**
     * Set while a token refresh is running. While it is set, requests are queued instead of
     * started. Only a successful refresh clears it.
     */
    private boolean mTokenNeedRefresh = false;

    /**
     * Handler() binds to the looper of the thread that constructs this Client, so delayed status
     * and statistics requests start on that thread.
     */
    private Handler mHandler = new Handler();
    private final HttpClient mHttpClient;
    /**
     * Requests waiting for the refresh; they are started in the order they were added.
     */
    private Queue<HttpRequest> mQueuedRequests = new LinkedList<HttpRequest>();

    /**
     * Class constructor, creates a HttpClient to handle all the requests.
     *
     * @param context
     *            Activity Context
     */
    public Client(final Context context) {
        // The context is not kept.
        mHttpClient = new HttpClient();
    }

    /**
     * Gets the user account information.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getUserData(final HttpRequestListener listener) {
        // This request is queued during a refresh whatever the login type.
        if (mTokenNeedRefresh) {
            mQueuedRequests.add(new GetUserData(mHttpClient, listener));
        } else {
            new GetUserData(mHttpClient, listener).start();
        }
    }

    /**
     * Gets the user profile information.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getUserPhoto(final HttpRequestListener listener) {
        // Queued only when logged in through the web while a refresh runs. Otherwise it starts at
        // once, even while a refresh is in progress.
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetUserPhoto(mHttpClient, listener));
        } else {
            new GetUserPhoto(mHttpClient, listener).start();
        }
    }

    /**
     * Creates a broadcast.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void createBroadcast(final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new CreateBroadcast(mHttpClient, listener));
        } else {
            new CreateBroadcast(mHttpClient, listener).start();
        }
    }

    /**
     * Updates the ongoing broadcast.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void updateBroadcast(final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new UpdateBroadcast(mHttpClient, listener));
        } else {
            new UpdateBroadcast(mHttpClient, listener).start();
        }
    }

    /**
     * Delete the ongoing broadcast.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void deleteBroadcast(final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new DeleteBroadcast(mHttpClient, listener));
        } else {
            new DeleteBroadcast(mHttpClient, listener).start();
        }
    }

    /**
     * Gets the broadcast list.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     *
     * @param token
     *            Token passed on to the list request
     */
    public void getBroadcastList(final HttpRequestListener listener, final String token) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetBroadcastList(mHttpClient, listener, token));
        } else {
            new GetBroadcastList(mHttpClient, listener, token).start();
        }
    }

    /**
     * Creates a live stream with the given format.
     * 
     * @param format
     *            Format of the live stream
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void createLiveStream(final String format, final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new CreateLiveStream(format, mHttpClient, listener));
        } else {
            new CreateLiveStream(format, mHttpClient, listener).start();
        }
    }

    /**
     * Gets the live stream list.
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getLiveStreamList(final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetLiveStreamList(mHttpClient, listener));
        } else {
            new GetLiveStreamList(mHttpClient, listener).start();
        }
    }

    /**
     * Deletes the live stream.
     *
     * @param id
     *            Live stream identification
     * 
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void deleteLiveStream(final String id, final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new DeleteLiveStream(id, mHttpClient, listener));
        } else {
            new DeleteLiveStream(id, mHttpClient, listener).start();
        }
    }

    /**
     * Binds the live stream from a broadcast.
     * 
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void bindBroadcastToStream(final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new BindBroadcastToStream(mHttpClient, listener));
        } else {
            new BindBroadcastToStream(mHttpClient, listener).start();
        }
    }

    /**
     * Gets the statistics for live broadcasting
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getEventStatistics(final HttpRequestListener listener) {
        // While a refresh runs, the request is queued and then started without delay once the
        // refresh succeeds. Otherwise it is posted to run after 10000 ms (10 s).
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetEventStatistics(mHttpClient, listener));
        } else {
            mHandler.postDelayed(new DelayRequest(DelayRequest.BROADCAST_STATISTICS, listener), 10000);
        }
    }

    /**
     * Gets the stream status
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getStreamStatus(final HttpRequestListener listener) {
        // Same pattern as getEventStatistics, but the delay is 1000 ms (1 s).
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetLiveStreamStatus(mHttpClient, listener));
        } else {
            mHandler.postDelayed(new DelayRequest(DelayRequest.STREAM_STATUS, listener), 1000);
        }
    }

    /**
     * Changes broadcast status
     *
     * @param status
     *            Broadcast status
     * 
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void changeBroadcastStatus(final String status, final HttpRequestListener listener) {
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new ChangeBroadcastStatus(mHttpClient, status, listener));
        } else {
            new ChangeBroadcastStatus(mHttpClient, status, listener).start();
        }
    }

    /**
     * Gets broadcast status
     *
     * @param listener
     *            Used for receiving results from HTTP request
     */
    public void getBroadcastStatus(final HttpRequestListener listener) {
        // Same pattern as getStreamStatus: queued during a refresh, otherwise delayed by 1000 ms.
        if (ApplicationLive.getAccountModel().isUsingWebLogin() && mTokenNeedRefresh) {
            mQueuedRequests.add(new GetBroadcastStatus(mHttpClient, listener));
        } else {
            mHandler.postDelayed(new DelayRequest(DelayRequest.BROADCAST_STATUS, listener), 1000);
        }
    }

    /**
     * Gets token from authorization code.
     * 
     * @param authorizationCode
     *            An authorization code got from web login
     * @param listener
     *            Used for receiving result from HTTP request
     */
    public void getTokenFromAuthorizationCode(final String authorizationCode, final HttpRequestListener listener) {
        // Never queued, even while a refresh is running.
        new GetTokenFromAuthorizationCode(authorizationCode, mHttpClient, listener).start();
    }

    /**
     * Gets a new token from refresh token
     * 
     */
    public void needToRefreshToken() {
        // Only one refresh is in flight at a time; calls made during a refresh do nothing. This
        // Client itself receives the refresh result.
        if (!mTokenNeedRefresh) {
            mTokenNeedRefresh = true;
            refreshToken(ApplicationLive.getAccountModel().getRefreshToken(), this);
        }
    }

    private void refreshToken(final String refreshToken, final HttpRequestListener listener) {
        new RefreshToken(refreshToken, mHttpClient, listener).start();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onHttpRequestFinished(ClientResult result) {
        // The refresh started in needToRefreshToken reports here. On success the queued requests
        // start in FIFO order. Any other code, including CANCEL, ends the session through logout.
        if (result.mCode == RESULT.SUCCESS) {
            // Cleared before draining, so calls made through this Client from now on start
            // directly instead of joining the queue.
            mTokenNeedRefresh = false;
            while (!mQueuedRequests.isEmpty()) {
                HttpRequest request = mQueuedRequests.remove();
                request.start();
            }
        } else {
            ApplicationLive.logout();
        }
    }

    /**
     * Holds the listener weakly, so a pending delay does not keep it alive. If it has been
     * collected when the delay ends, no request is made.
     */
    private class DelayRequest implements Runnable {

        public static final int STREAM_STATUS = 0;
        public static final int BROADCAST_STATUS = 1;
        public static final int BROADCAST_STATISTICS = 2;

        private WeakReference<HttpRequestListener> mListener;
        /**
         * -1 matches no type, so run starts nothing unless a valid type was given.
         */
        private int mType = -1;

        public DelayRequest(int type, HttpRequestListener listener) {
            mListener = new WeakReference<HttpRequestListener>(listener);
            mType = type;
        }

        @Override
        public void run() {
            HttpRequestListener listener = mListener.get();
            if (listener != null) {
                switch (mType) {
                    case STREAM_STATUS:
                        new GetLiveStreamStatus(mHttpClient, listener).start();
                        break;
                    case BROADCAST_STATUS:
                        new GetBroadcastStatus(mHttpClient, listener).start();
                        break;
                    case BROADCAST_STATISTICS:
                        new GetEventStatistics(mHttpClient, listener).start();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
