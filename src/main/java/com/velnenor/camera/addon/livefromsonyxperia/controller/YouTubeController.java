/*
 * Runs the account check, live-stream setup, broadcast preparation, go-live and stop steps against
 * the broadcast service. Each step sends one client request, and its *Finished callback picks the
 * next request from the error code and the returned status. mCurrentRequest tells a callback which
 * flow it answers, and mStatus mirrors the status saved in YTBroadcast through setStatus.
 * mNumberOfCheck counts the retries of the polling waits. Every step builds a Message whose Bundle
 * carries a flow ID, a result and a debug line, and notifyListener turns that Message into bus
 * events.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient.BROADCAST_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.LiveStreamClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.LiveStreamClient.STREAM_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.LoginClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError.CODE;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.GetAvcc;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.Publisher;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast.STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcastHistory;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream.FORMAT_ID;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Calendar;

/**
 * Drives the setup, prepare, live and stop flows as chains of asynchronous client calls, each
 * answered through one of the *Finished callbacks, and reports where each flow ends with an event
 * on the default EventBus while the home screen listens (between onResume() and onPause()). It
 * also starts and stops the stream Publisher and turns its events into the home screen's.
 */
public class YouTubeController {

    /**
     * Preregistered request ID - for valid checking in response
     */
    public static final int SRV_REQ_ID_NONE = 0;
    /**
     * mCurrentRequest only ever holds SETUP, PREPARE, LIVE, STOP or NONE. CHECK_TOKEN and
     * BROADCAST_DATA appear only as REQ_ID in messages, so their callbacks never look at
     * mCurrentRequest.
     */
    public static final int SRV_REQ_ID_CHECK_TOKEN = 1000;
    public static final int SRV_REQ_ID_SETUP = 1001;
    public static final int SRV_REQ_ID_PREPARE = 1002;
    public static final int SRV_REQ_ID_LIVE = 1004;
    public static final int SRV_REQ_ID_BROADCAST_DATA = 1005;
    public static final int SRV_REQ_ID_STOP = 1006;

    /**
     * Preregistered Bundle keys for Message
     */
    public static final String REQ_ID = "YouTubeController.REQ_ID";
    /**
     * REQ_RESULT holds one of the SRV_RESULT_* codes. REQ_ERROR_CODE holds the CODE as text:
     * checkResult writes it, and notifyListener parses it back with CODE.valueOf in its token
     * case.
     */
    public static final String REQ_RESULT = "YouTubeController.REQ_RESULT";
    public static final String REQ_DEBUG = "YouTubeController.REQ_DEBUG";
    public static final String REQ_ERROR_CODE = "YouTubeController.REQ_ERROR_CODE";
    /**
     * These keys carry the viewer, like and dislike counts exactly as the strings the statistics
     * answer delivered, unparsed.
     */
    public static final String STATS_LIKE_TAG = "YouTubeController.STATS_LIKE_TAG";
    public static final String STATS_DISLIKE_TAG = "YouTubeController.STATS_DISLIKE_TAG";
    public static final String STATS_VIEWER_TAG = "YouTubeController.STATS_VIEWER_TAG";

    /** Result code change progress */
    public static final int SRV_RESULT_SUCCESS = 1;
    /**
     * UPDATE marks a step still in progress. A message that never got a REQ_RESULT reads back 0
     * from Bundle.getInt, so notifyListener treats it like UPDATE and shows only its debug line.
     */
    public static final int SRV_RESULT_UPDATE = 2;
    public static final int SRV_RESULT_ERROR = 3;

    /**
     * These are limits on the repeat polls of the live flow, counted in mNumberOfCheck. With 10,
     * not-ready answers one to ten each schedule another poll, and the eleventh ends the flow as
     * an error.
     */
    private static final int MAX_TRY_CHECK_STREAM_STATE_TEST = 10;
    private static final int MAX_TRY_CHECK_BROADCAST_STATUS = 10;

    /**
     * This is a cached copy of the status saved in YTBroadcast. setStatus writes both, and the
     * constructor reads the saved one, so a newly built controller still sees, for example, a LIVE
     * broadcast.
     */
    private YTBroadcast.STATUS mStatus = YTBroadcast.STATUS.NONE;
    /**
     * This is the flow that pending callbacks belong to. Each *Finished callback branches on it.
     * When a callback's flow is not current, its message gets no result and no debug text, so
     * nothing is posted for it.
     */
    private int mCurrentRequest = SRV_REQ_ID_NONE;
    /**
     * This is non-null from startStream() until disconnect(). While it is set, startStream() does
     * nothing, MeasureQuality keeps sampling, and statistics keep being fetched.
     */
    private Publisher mNetPublisher = null;
    /**
     * One retry counter is shared by three waits of the live flow: stream status, broadcast status
     * and STREAM_INACTIVE retries. Each wait resets it to zero on success, so the next wait gets
     * its full budget.
     */
    private int mNumberOfCheck = 0;
    /** True from a statistics request until its answer, so only one request is pending. */
    private boolean mIsGettingStatistics = false;
    /**
     * The Handler is created without a Looper argument, so it posts to the thread that built the
     * controller; MeasureQuality runs there.
     */
    private Handler mHandler = new Handler();
    private MeasureQuality mMeasureQuality = new MeasureQuality();
    /**
     * This holds the format of the live stream bound during prepare. It is read in
     * createLiveStreamFinished after a new stream is made, and cleared when the bind fails.
     */
    private YTLiveStream.FORMAT_ID mCurrentFormat = null;
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Asks the publisher for a quality sample once per second while a publisher exists; each
     * answer comes back as a Publisher.QualityEvent. disconnect() removes pending runs and nulls
     * mNetPublisher, which ends it.
     */
    private class MeasureQuality implements Runnable {
        @Override
        public void run() {
            if (mNetPublisher != null) {
                mNetPublisher.checkQuality();
                // The task reposts itself, keeping one self-renewing chain. The ConnectEvent
                // handler removes any pending run before posting again, so two chains never run
                // side by side.
                mHandler.postDelayed(mMeasureQuality, 1000L);
            }
        }
    }

    /**
     * Events posted where the flows end.
     */
    public static class CheckTokenFailedEvent {
        /** True when live streaming is not enabled or not permitted for the account. */
        public final boolean mIsFeatureDisabled;
        public CheckTokenFailedEvent(boolean isFeatureDisabled) {
            super();
            mIsFeatureDisabled = isFeatureDisabled;
        }
    }
    /**
     * Posted at the end of prepare, with false for any error in the chain; the status is then
     * NONE.
     */
    public static class YTPrepareEvent {
        public final boolean mSuccess;
        public YTPrepareEvent(boolean success) {
            super();
            mSuccess = success;
        }
    }
    /**
     * Posted when GetAvcc reports failure, in which case no publisher was started.
     */
    public static class StartStreamFailedEvent {
    }
    /**
     * Posted when the publisher connects while the status is already LIVE, so only the connection
     * was restored and no go-live request was sent.
     */
    public static class ResumeFinishedEvent {
    }
    /**
     * Posted after a failed or dropped publisher connection has been torn down with disconnect().
     */
    public static class RTMPConnectionFailedEvent {
    }
    /**
     * Posted at the end of live(). A false value means notifyListener has already disconnected the
     * publisher.
     */
    public static class YTLiveEvent {
        public final boolean mSuccess;
        public YTLiveEvent(boolean success) {
            super();
            mSuccess = success;
        }
    }
    /**
     * Built from the STATS_* strings of a successful statistics answer; a failed answer posts
     * nothing.
     */
    public static class YTStatisticsEvent {
        public final String mViewers;
        public final String mLikes;
        public final String mDislikes;
        public YTStatisticsEvent(String viewers, String likes, String dislikes) {
            super();
            mViewers = viewers;
            mLikes = likes;
            mDislikes = dislikes;
        }
    }
    /**
     * Relays each Publisher.QualityEvent that answers MeasureQuality's once-a-second samples.
     */
    public static class StreamQualityEvent {
        public final boolean mSuccess;
        public StreamQualityEvent(boolean success) {
            super();
            mSuccess = success;
        }
    }
    /**
     * Posted at the end of stop() whether completing the broadcast succeeded or failed, because
     * the stored broadcast is deleted either way.
     */
    public static class YTCompleteFinishedEvent {
    }

    public YouTubeController() {
        // The status comes from storage, not from the service, so it is whatever the last
        // setStatus saved.
        mStatus = YTBroadcast.load().mStatus;
    }

    /**
     * Registers for Publisher events on the default EventBus with the home screen; pair each call
     * with onPause(). Until then, every flow stops notifying.
     */
    public void onResume() {
        // Every entry point and *Finished callback checks isRegistered first, so this call is also
        // what enables them.
        mEventBus.register(this);
    }

    public STATUS getStatus() {
        return mStatus;
    }

    /**
     * Only while LIVE, and one request at a time. The counts arrive in
     * getBroadcastStatisticsFinished() as strings under the STATS_* keys, which asks again while
     * the stream runs.
     */
    private void getStatistics() {
        // Both conditions matter. The flag stops overlapping requests, and the LIVE check ends the
        // repeat chain from getBroadcastStatisticsFinished once the broadcast leaves LIVE.
        if (mStatus == STATUS.LIVE && !mIsGettingStatistics) {
            mIsGettingStatistics = true;
            BroadcastClient bc = new BroadcastClient();
            bc.getStatisticsDelayed(this);
        }
    }

    /**
     * Every status change goes through here, so the saved YTBroadcast and mStatus stay equal. The
     * broadcast is loaded fresh each time so its other fields are kept.
     */
    private void setStatus(STATUS status) {
        mStatus = status;
        YTBroadcast sBroadcast = YTBroadcast.load();
        sBroadcast.mStatus = status;
        sBroadcast.save();
    }

    /**
     * Unregisters with the home screen. A running stream is torn down rather than left unreported:
     * the home screen comes back to a live broadcast in pause mode.
     */
    public void onPause() {
        // Unregistering comes first, so Publisher events raised while the publisher stops are not
        // delivered here.
        mEventBus.unregister(this);
        disconnect();
    }

    /**
     * Picks the stream format for the current connection. A connected Wi-Fi link gives F0720E1500.
     * On mobile, LTE gives F0720E1500, the listed HSPA, UMTS and EVDO family gives F0480E0500, and
     * any other or unknown type falls to F0240E0300. For example, an HSPAP link with no Wi-Fi
     * returns F0480E0500.
     */
    public static FORMAT_ID getBestResolution() {
        FORMAT_ID sResolution = FORMAT_ID.F0480E0500;
        ConnectivityManager sCM = (ConnectivityManager) ApplicationLive
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connected state of Wi-Fi is read; when it is connected, the mobile type is
        // never looked at.
        NetworkInfo sNetwOpt = sCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (sNetwOpt.isConnected() == true) {
            sResolution = FORMAT_ID.F0720E1500;
        } else {
            TelephonyManager tm = (TelephonyManager)ApplicationLive
                    .getContext().getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    sResolution = FORMAT_ID.F0480E0500;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    sResolution = FORMAT_ID.F0720E1500;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                default:
                    sResolution = FORMAT_ID.F0240E0300;
            }
        }
        return sResolution;
    }

    /**
     * Makes sure a live stream exists for every FORMAT_ID. The list answer lands in
     * getLiveStreamListFinished, which creates the first missing format, and each
     * createLiveStreamFinished looks again until nothing is missing. notifyListener has no SETUP
     * case, so this flow shows only debug lines.
     */
    public void setup() {
        Log.get().method();
        // When the controller is not registered, the call sends nothing and mCurrentRequest keeps
        // its old value.
        if (mEventBus.isRegistered(this)) {
            mCurrentRequest = SRV_REQ_ID_SETUP;
            LiveStreamClient sLiveStreamClient = new LiveStreamClient();
            // The flow continues in getLiveStreamListFinished while mCurrentRequest stays SETUP.
            sLiveStreamClient.getList(this);

            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "SETUP - Get LiveStream list");
            notifyListener(msg);
        }
    }

    /**
     * Scans FORMAT_ID in declaration order and returns the name of the first format with no stored
     * data, or null when all have data. If only the second format lacks data, its name is
     * returned.
     */
    private String findMissingLiveStream() {
        String sMissingFormat = null;
        YTLiveStream sLiveStream = YTLiveStream.load();
        for (FORMAT_ID sId : FORMAT_ID.values()) {
            if (sLiveStream.hasData(sId) == false) {
                sMissingFormat = sLiveStream.getFormatName(sId);
                break;
            }
        }
        return sMissingFormat;
    }

    /**
     * The chain first creates or checks the stored broadcast, then creates or checks the stored
     * live stream, then binds the two. bindBroadcastStatusFinished sets PREPARED and ends with
     * YTPrepareEvent(true). An error at any step resets the status to NONE and ends with
     * YTPrepareEvent(false).
     */
    public void prepare() {
        Log.get().method();
        if (mEventBus.isRegistered(this)) {
            setStatus(STATUS.PREPARING);
            mCurrentRequest = SRV_REQ_ID_PREPARE;
            Message msg = Message.obtain();
            // Look for stored broadcast ID
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            YTBroadcast sBroadcast = YTBroadcast.load();
            // No stored ID means there is no broadcast yet. Otherwise, getBroadcastStatusFinished
            // uses the broadcast's status to decide whether it is reused or replaced.
            if (sBroadcast.mId == null) {
                msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                BroadcastClient sBroadcastClient = new BroadcastClient();
                sBroadcastClient.create(this);
            } else {
                msg.getData().putString(REQ_DEBUG, "PREPARE - Check broadcast");
                BroadcastClient sBroadcastClient = new BroadcastClient();
                // The answer lands in getBroadcastStatusFinished under PREPARE.
                sBroadcastClient.getStatus(this);
            }
            notifyListener(msg);
        }
    }

    /**
     * Starts publishing to the prepared broadcast, and to the live one again on a resume. The
     * first frames Publisher sends need the avcC of the current format: where YTCamera has none,
     * GetAvcc records it first and onEventMainThread(GetAVCCSampleEvent) comes back here. The
     * connection result arrives through onEventMainThread(ConnectEvent) or
     * onEventMainThread(ConnectFinishedEvent).
     */
    public void startStream() {
        Log.get().method();
        // The null check keeps a second publisher from starting while one exists; disconnect()
        // must run before a fresh start.
        if (mEventBus.isRegistered(this) && mNetPublisher == null) {
            // An empty avcC array means none is recorded in YTCamera yet. The probe's result event
            // calls back into this method.
            if (YTCamera.load().getAvccData().length == 0) {
                new GetAvcc().start();
                return;
            }
            // Cleared so the live flow that follows the connection starts with a full retry
            // budget.
            mNumberOfCheck = 0;
            mNetPublisher = new Publisher();
            mNetPublisher.prepare();
            mNetPublisher.startStream();
            // The message has no REQ_ID or REQ_RESULT, so notifyListener only shows the debug
            // text.
            Message msg = Message.obtain();
            msg.getData().putString(REQ_DEBUG, "CONNECT - Connecting RTMP");
            notifyListener(msg);
        }
    }

    /**
     * Stops the publisher; with complete, the broadcast is then completed as stop() does, which
     * ends in YTCompleteFinishedEvent. Without it (pause, thermal stop) the broadcast stays live
     * for a resume.
     */
    public void stopStream(boolean complete) {
        Log.get().method();
        // The publisher is stopped first, whatever complete is. stop() then sends its request only
        // while the controller is registered.
        disconnect();
        if (complete) {
            // stop() ends with YTCompleteFinishedEvent once the answer to the broadcast change
            // comes back.
            stop();
        }
    }

    /**
     * Stops quality sampling and the publisher. An exception from stopStream is logged and the
     * field is still nulled, so a failed stop never blocks the next startStream(). With no
     * publisher, only the sampling callbacks are removed.
     */
    public void disconnect() {
        Log.get().method();
        mHandler.removeCallbacks(mMeasureQuality);
        if (mNetPublisher != null) {
            try {
                mNetPublisher.stopStream();
            } catch (Exception err) {
                Log.get().e(err);
            }
            mNetPublisher = null;
        }
    }

    /**
     * The go-live chain polls the live stream until ACTIVE, then polls the broadcast until READY,
     * then asks for LIVE, retrying on STREAM_INACTIVE; each wait allows up to ten retries. Success
     * sets LIVE, updates the promotion text and starts statistics. Failure returns the status to
     * PREPARED, or to NONE for other change errors, and YTLiveEvent(false) follows the disconnect.
     */
    public void live() {
        Log.get().method();
        if (mEventBus.isRegistered(this)) {
            setStatus(STATUS.CHANGING_LIVE);
            mCurrentRequest = SRV_REQ_ID_LIVE;
            // Each call starts the stream-status wait from zero.
            mNumberOfCheck = 0;
            LiveStreamClient sLiveStreamClient = new LiveStreamClient();
            String id = YTLiveStream.load().getId();
            // This is the stream ID saved during prepare. Its status answer comes to
            // getLiveStreamStatusFinished under LIVE.
            sLiveStreamClient.getStatus(id, this);
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "LIVE - Check LiveStream status");
            notifyListener(msg);
        }
    }

    public void stop() {
        Log.get().method();
        if (mEventBus.isRegistered(this)) {
            // The answer arrives in changeBroadcastStatusFinished, which sets NONE and deletes the
            // stored broadcast whether or not the change succeeded.
            setStatus(STATUS.STOPPING);
            mCurrentRequest = SRV_REQ_ID_STOP;
            BroadcastClient sBroadcastClient = new BroadcastClient();
            sBroadcastClient.changeStatus(BROADCAST_STATUS.COMPLETE, this);

            // The history row is written before the answer, with finished false.
            // changeBroadcastStatusFinished looks it up by broadcast ID and marks it finished.
            YTBroadcast sBroadcast = YTBroadcast.load();
            YTBroadcastHistory bh = new YTBroadcastHistory();
            bh.setId(sBroadcast.mId);
            bh.setTitle(sBroadcast.mTitle);
            bh.setEndDate(Calendar.getInstance().getTimeInMillis());
            bh.setFinished(false);
            // A new row is inserted on every stop() call.
            ApplicationLive.getBroadcastHistoryModel().insert(bh);

            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_STOP);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "STOP - Change status to COMPLETE");
            notifyListener(msg);
        }
    }

    /**
     * Without a publisher the call is dropped, and the setting is not kept for the next publisher.
     */
    public void setMute(boolean isMute) {
        Log.get().method();
        if (mNetPublisher != null) {
            mNetPublisher.setMute(isMute);
        }
    }

    /**
     * Changes only the status. mCurrentRequest stays as it was, so late LIVE answers see NONE and
     * are dropped.
     */
    public void reset() {
        setStatus(STATUS.NONE);
    }

    /**
     * This is null until a prepare creates and binds a live stream, and null again after a failed
     * bind.
     */
    public FORMAT_ID getCurrentFormat() {
        return mCurrentFormat;
    }

    /**
     * mCurrentRequest is left alone, so a token check can run during another flow;
     * getBroadcastListFinished does not look at mCurrentRequest. Only a failure produces an event,
     * CheckTokenFailedEvent.
     */
    public void checkToken() {
        Log.get().method();
        if (mEventBus.isRegistered(this)) {
            // The token is checked by requesting the broadcast list
            BroadcastClient sBroadcastClient = new BroadcastClient();
            sBroadcastClient.getList(this);
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_CHECK_TOKEN);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "CHECK TOKEN - Check");
            notifyListener(msg);
        }
    }

    /**
     * Synchronized so concurrent callers send one message at a time. The debug line goes to the
     * home screen as a ShowDebugMessageEvent; a flow's end (SUCCESS or ERROR under REQ_RESULT) is
     * posted as that flow's event, while steps in progress (UPDATE) post nothing more.
     */
    private synchronized void notifyListener(Message msg) {
        Log.get().method();
        Bundle sData = msg.getData();
        // Debug lines are posted before the result check, so steps still in progress reach the
        // home screen.
        if (sData.getString(REQ_DEBUG) != null) {
            mEventBus.post(new FragmentHome.ShowDebugMessageEvent(sData.getString(REQ_DEBUG)));
        }
        // Messages without a result, including those from startStream and the Publisher handlers,
        // stop after the debug line.
        int sResult = sData.getInt(REQ_RESULT);
        if (sResult != SRV_RESULT_SUCCESS && sResult != SRV_RESULT_ERROR) {
            return;
        }
        boolean sSuccess = (sResult == SRV_RESULT_SUCCESS);
        switch (sData.getInt(REQ_ID)) {
            case SRV_REQ_ID_CHECK_TOKEN:
                if (!sSuccess) {
                    // checkResult sets REQ_ERROR_CODE together with ERROR, so the code is always
                    // present to parse in this case.
                    mEventBus.post(new CheckTokenFailedEvent(
                            isFeatureDisabled(CODE.valueOf(sData.getString(REQ_ERROR_CODE)))));
                }
                break;
            case SRV_REQ_ID_PREPARE:
                mEventBus.post(new YTPrepareEvent(sSuccess));
                break;
            case SRV_REQ_ID_LIVE:
                // A broadcast that could not go live is not streamed to.
                if (!sSuccess) {
                    disconnect();
                }
                mEventBus.post(new YTLiveEvent(sSuccess));
                break;
            case SRV_REQ_ID_BROADCAST_DATA:
                if (sSuccess) {
                    // The arguments follow the constructor's order: viewers, likes, dislikes.
                    mEventBus.post(new YTStatisticsEvent(sData.getString(STATS_VIEWER_TAG),
                            sData.getString(STATS_LIKE_TAG), sData.getString(STATS_DISLIKE_TAG)));
                }
                break;
            case SRV_REQ_ID_STOP:
                // Posted for both results; a failure reaches the home screen only through the
                // debug line.
                mEventBus.post(new YTCompleteFinishedEvent());
                break;
            default:
                break;
        }
    }

    /**
     * Live streaming not enabled for the channel, or not permitted for the account.
     */
    private static boolean isFeatureDisabled(CODE errorCode) {
        return errorCode == CODE.LIVE_STREAMING_NOT_ENABLED
                || errorCode == CODE.INSUFFICIENT_LIVE_PERMISSION;
    }

    public boolean isLive() {
        return (mStatus == STATUS.LIVE);
    }

    public boolean isNone() {
        return (mStatus == STATUS.NONE);
    }

    public boolean isPrepared() {
        return (mStatus == STATUS.PREPARED);
    }

    public boolean isPreparing() {
        return (mStatus == STATUS.PREPARING);
    }

    /**
     * Returns true only for CODE.NONE. Otherwise it marks the message ERROR with the code and an
     * action-prefixed debug line, and sets resetStatus unless that is null. On INVALID_CREDENTIALS
     * it also starts a token refresh. The refresh does not repeat the failed request, so the flow
     * still ends as an error.
     */
    private boolean checkResult(CODE errorCode, String action, Message msg,
            STATUS resetStatus) {
        Log.get().method();
        boolean sNoError = false;
        if (errorCode == CODE.NONE) {
            sNoError = true;
        } else {
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_ERROR);
            msg.getData().putString(REQ_ERROR_CODE, errorCode.toString());
            msg.getData().putString(REQ_DEBUG, action + " - Error: " + errorCode.toString());
            // Web-login users refresh through LoginClient; everyone else gets a fresh token from
            // GoogleAuthUtil for the saved account name.
            if (errorCode == CODE.INVALID_CREDENTIALS) {
                YTUser sUser = YTUser.load();
                if (sUser.mIsUsingWebLogin) {
                    LoginClient sLoginClient = new LoginClient();
                    sLoginClient.refreshToken();
                } else {
                    // GoogleAuthUtil.getToken blocks on the network and must not run on the main
                    // thread, so it runs in an AsyncTask.
                    final AsyncTask<Void, Void, Void> sTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                YTUser sUser = YTUser.load();
                                // Without a saved account name there is nothing to fetch a token
                                // for, and the stored token stays.
                                if (sUser.mAccountName != null) {
                                    sUser.mToken = GoogleAuthUtil.getToken(
                                            ApplicationLive.getContext(), sUser.mAccountName,
                                            "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me profile https://www.googleapis.com/auth/youtube https://mail.google.com/");
                                    sUser.save();
                                }
                            } catch (UserRecoverableAuthException err) {
                                Log.get().e(err);
                            } catch (IOException err) {
                                Log.get().e(err);
                            } catch (GoogleAuthException err) {
                                Log.get().e(err);
                            }
                            return null;
                        }
                    };
                    sTask.execute();
                }
            }
            // A null resetStatus, as the token check and stop pass, leaves the status as it is.
            if (resetStatus != null) {
                setStatus(resetStatus);
            }
        }
        return sNoError;
    }

    /**
     * Reacts only during setup; a list answer that belongs to any other flow is ignored without a
     * message.
     */
    public void getLiveStreamListFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            if (mCurrentRequest == SRV_REQ_ID_SETUP) {
                Message msg = Message.obtain();
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
                // An error ends setup with status NONE.
                if (checkResult(errorCode, "SETUP", msg, STATUS.NONE)) {
                    String sMissingLiveStream = findMissingLiveStream();
                    // Null means every format has stored data, which ends setup with SUCCESS.
                    if (sMissingLiveStream == null) {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                        msg.getData().putString(REQ_DEBUG, "SETUP - Setup finished");
                    } else {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        // One stream is created per round. Its answer comes back to
                        // createLiveStreamFinished, which looks for the next missing format.
                        msg.getData().putString(REQ_DEBUG, "SETUP - Creating LiveStream: "+sMissingLiveStream);
                        LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                        sLiveStreamClient.create(sMissingLiveStream, this);
                    }
                }
                notifyListener(msg);
            }
        }
    }

    /**
     * Shared by setup and prepare. In setup it loops through findMissingLiveStream like
     * getLiveStreamListFinished; in prepare the new stream is bound to the broadcast.
     */
    public void createLiveStreamFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_SETUP) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
                if (checkResult(errorCode, "SETUP", msg, STATUS.NONE)) {
                    String sMissingLiveStream = findMissingLiveStream();
                    if (sMissingLiveStream == null) {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                        msg.getData().putString(REQ_DEBUG, "SETUP - Setup finished");
                    } else {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "SETUP - "
                                + "Creating LiveStream: "+sMissingLiveStream);
                        LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                        sLiveStreamClient.create(sMissingLiveStream, this);
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    BroadcastClient sBroadcastClient = new BroadcastClient();
                    sBroadcastClient.bind(this);
                    // Read after creation, so it names the format of the stream being bound.
                    mCurrentFormat = YTLiveStream.load().getFormatId();
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    msg.getData().putString(REQ_DEBUG, "PREPARE - Binding LiveStream to Broadcast");
                }
            }
            notifyListener(msg);
        }
    }

    /**
     * Prepare uses this answer once, to reuse or recreate the stored stream. Live polls it until
     * the stream is ACTIVE.
     */
    public void getLiveStreamStatusFinished(CODE errorCode, STREAM_STATUS streamStatus) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode + " stream status: "
                + streamStatus);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            LiveStreamClient sLiveStreamClient;
            YTLiveStream sLiveStream = YTLiveStream.load();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    if (streamStatus == STREAM_STATUS.NOT_FOUND) {
                        // The stored LiveStream is not found, create it again
                        sLiveStreamClient = new LiveStreamClient();
                        sLiveStreamClient.create(sLiveStream.getFormatName(), this);
                        msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                + "Creating LiveStream: "+sLiveStream.getFormatName());
                    } else {
                        // Any status other than NOT_FOUND counts as usable and goes straight to
                        // binding.
                        BroadcastClient sBroadcastClient = new BroadcastClient();
                        sBroadcastClient.bind(this);
                        msg.getData().putString(REQ_DEBUG, "PREPARE - Binding LiveStream to Broadcast");
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_LIVE) {
                // Responses can arrive after stop() or reset() has set the status to NONE. They
                // are dropped here without notifying the listener.
                if (mStatus == STATUS.NONE) {
                    return;
                }
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
                if (checkResult(errorCode, "LIVE", msg, STATUS.PREPARED)) {
                    // ACTIVE moves on to the broadcast wait with a fresh count.
                    if (streamStatus == STREAM_STATUS.ACTIVE) {
                        mNumberOfCheck = 0;
                        BroadcastClient sBroadcastClient = new BroadcastClient();
                        sBroadcastClient.getStatus(this);
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "LIVE - Getting broadcast status.");
                    } else {
                        // Counts this non-active answer. With the limit of 10, answers #1 to #10
                        // schedule a delayed poll and #11 fails the flow.
                        mNumberOfCheck++;
                        if (mNumberOfCheck <= MAX_TRY_CHECK_STREAM_STATE_TEST) {
                            sLiveStreamClient = new LiveStreamClient();
                            // This is a delayed re-poll of the same stream ID, and each answer
                            // comes back through this method.
                            sLiveStreamClient.getStatusDelayed(sLiveStream.getId(),
                                    this);
                            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                            msg.getData().putString(REQ_DEBUG, "LIVE - LiveStream status: "
                                    + streamStatus + ". #"+mNumberOfCheck);
                        } else {
                            // Forces the error path: the message becomes ERROR, the status returns
                            // to PREPARED, and notifyListener then disconnects and posts
                            // YTLiveEvent(false).
                            checkResult(CODE.OTHER, "LIVE", msg, STATUS.PREPARED);
                        }
                    }
                }
            }
            notifyListener(msg);
        }
    }

    public void getBroadcastListFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_CHECK_TOKEN);
            // A null resetStatus means a failed token check leaves the broadcast status untouched.
            if (checkResult(errorCode, "CHECK_TOKEN", msg, null)) {
                msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                // The token works and live streaming is enabled: the home screen lets a
                // broadcast start.
                YTUser sUser = YTUser.load();
                sUser.mEnabledFeature = true;
                sUser.save();
                BroadcastClient sBroadcastClient = new BroadcastClient();
                // The category list is fetched without a callback, so nothing in this class waits
                // for it.
                sBroadcastClient.getCategoryList();
            } else if (isFeatureDisabled(errorCode)) {
                YTUser sUser = YTUser.load();
                sUser.mEnabledFeature = false;
                sUser.save();
            }
            notifyListener(msg);
        }
    }

    /**
     * Only prepare creates broadcasts. The new broadcast then gets a new or checked live stream,
     * just as a reused broadcast does.
     */
    public void createBroadcastFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    YTLiveStream sLiveStream = YTLiveStream.load();
                    // No stored stream ID means creating one, answered in
                    // createLiveStreamFinished. Otherwise the stream's status is checked in
                    // getLiveStreamStatusFinished.
                    if (sLiveStream.getId() == null) {
                        msg.getData().putString(REQ_DEBUG, "PREPARE - Create LiveStream: "+
                                sLiveStream.getFormatName());
                        LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                        sLiveStreamClient.create(sLiveStream.getFormatName(),
                                this);
                    } else {
                        msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                + "Check LiveStream: "+sLiveStream.getFormatName());
                        LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                        sLiveStreamClient.getStatus(sLiveStream.getId(), this);
                    }
                }
            }
            notifyListener(msg);
        }
    }

    public void getBroadcastStatusFinished(CODE errorCode, BroadcastClient.BROADCAST_STATUS broadcastStatus) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode + " broadcastStatus: " + broadcastStatus);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    YTLiveStream sLiveStream;
                    // CREATED and READY reuse the stored broadcast, and NOT_FOUND creates a new
                    // one. Any other status deletes the stored broadcast and then creates a new
                    // one.
                    switch (broadcastStatus) {
                        case CREATED:
                        case READY:
                            sLiveStream = YTLiveStream.load();
                            if (sLiveStream.getId() == null) {
                                msg.getData().putString(REQ_DEBUG, "PREPARE - Create LiveStream: "+
                                sLiveStream.getFormatName());
                                LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                                sLiveStreamClient.create(sLiveStream.getFormatName(), this);
                            } else {
                                msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                        + "Check LiveStream: "+sLiveStream.getFormatName());
                                LiveStreamClient sLiveStreamClient = new LiveStreamClient();
                                sLiveStreamClient.getStatus(sLiveStream.getId(), this);
                            }
                            break;
                        case NOT_FOUND:
                            msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                            BroadcastClient sBroadcastClient = new BroadcastClient();
                            sBroadcastClient.create(this);
                            break;
                        default:
                            msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                            // The sBroadcastClient declared in the NOT_FOUND case is in scope here
                            // because all switch cases share one block, and it is assigned before
                            // use. delete() takes no callback, so create() is sent without waiting
                            // for it.
                            sBroadcastClient = new BroadcastClient();
                            sBroadcastClient.delete();
                            sBroadcastClient = new BroadcastClient();
                            sBroadcastClient.create(this);
                            break;
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_LIVE) {
                if (mStatus == STATUS.NONE) {
                    return;
                }
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
                if (checkResult(errorCode, "LIVE", msg, STATUS.PREPARED)) {
                    // Only READY may be switched to LIVE; any other status is polled again.
                    if (broadcastStatus == BROADCAST_STATUS.READY) {
                        // that's good, update to live event
                        mNumberOfCheck = 0;
                        BroadcastClient sBroadcastClient = new BroadcastClient();
                        // The answer comes to changeBroadcastStatusFinished under LIVE.
                        sBroadcastClient.changeStatus(BROADCAST_STATUS.LIVE, this);
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "LIVE - Change broadcast status");
                    } else {
                        // Counts the same way as the stream wait: ten delayed re-polls, and the
                        // eleventh non-READY answer fails the flow with status PREPARED.
                        mNumberOfCheck++;
                        if (mNumberOfCheck <= MAX_TRY_CHECK_BROADCAST_STATUS) {
                            BroadcastClient sBroadcastClient = new BroadcastClient();
                            sBroadcastClient.getStatusDelayed(this);
                            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                            msg.getData().putString(REQ_DEBUG, "LIVE - broadcast status: "
                                    + broadcastStatus + ". #"+mNumberOfCheck);
                        } else {
                            checkResult(CODE.OTHER, "LIVE", msg, STATUS.PREPARED);
                        }
                    }
                }
            }
            notifyListener(msg);
        }
    }

    public void changeBroadcastStatusFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_STOP) {
                // The stop flow ends here whatever errorCode says, with status NONE and the stored
                // broadcast removed.
                setStatus(STATUS.NONE);
                YTBroadcast sBroadcast = YTBroadcast.load();
                // The history row is found by the stored ID, so this step runs before
                // YTBroadcast.delete().
                if (sBroadcast.mId != null) {
                    YTBroadcastHistory bh = ApplicationLive.getBroadcastHistoryModel().selectById(sBroadcast.mId);
                    bh.setFinished(true);
                    ApplicationLive.getBroadcastHistoryModel().update(bh);
                }
                YTBroadcast.delete();
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_STOP);
                if (checkResult(errorCode, "STOP", msg, null)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    msg.getData().putString(REQ_DEBUG, "STOP - Finished");
                }
            } else if (mCurrentRequest == SRV_REQ_ID_LIVE) {
                if (mStatus == STATUS.NONE) {
                    return;
                }
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
                // Success ends the go-live: LIVE is saved, the promotion text is updated and the
                // statistics chain is started.
                if (errorCode == CODE.NONE) {
                    mNumberOfCheck = 0;
                    setStatus(STATUS.LIVE);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    msg.getData().putString(REQ_DEBUG, "LIVE - Finished");
                    BroadcastClient sBroadcastClient = new BroadcastClient();
                    // Sent without a callback; the flow does not wait for it.
                    sBroadcastClient.updatePromotionText();
                    getStatistics();
                } else if (errorCode == CODE.STREAM_INACTIVE) {
                    // Up to MAX_TRY_CHECK_BROADCAST_STATUS retries, as for the broadcast poll;
                    // then the flow fails and the status returns to PREPARED.
                    mNumberOfCheck++;
                    if (mNumberOfCheck <= MAX_TRY_CHECK_BROADCAST_STATUS) {
                        BroadcastClient sBroadcastClient = new BroadcastClient();
                        sBroadcastClient.changeStatus(BROADCAST_STATUS.LIVE, this);
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "LIVE - Broadcast status error: "
                                + errorCode+". #"+mNumberOfCheck);
                    } else {
                        // After the last retry, the STREAM_INACTIVE code itself becomes the error,
                        // and the status returns to PREPARED.
                        checkResult(errorCode, "LIVE", msg, STATUS.PREPARED);
                    }
                } else {
                    // Other errors bypass checkResult, so there is no token refresh and no
                    // REQ_ERROR_CODE in the message. The status drops to NONE instead of PREPARED.
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_ERROR);
                    msg.getData().putString(REQ_DEBUG, "LIVE - Error: " + errorCode);
                    setStatus(STATUS.NONE);
                }
            }
            notifyListener(msg);
        }
    }

    /**
     * This is the last prepare step. Success saves PREPARED and ends with YTPrepareEvent(true);
     * failure resets the status to NONE and drops the current format.
     */
    public void bindBroadcastStatusFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    // PREPARED is saved here, once the bind answer is error-free.
                    setStatus(STATUS.PREPARED);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    msg.getData().putString(REQ_DEBUG, "PREPARE - Finished");
                } else {
                    mCurrentFormat = null;
                }
            }
            notifyListener(msg);
        }
    }

    public void getBroadcastStatisticsFinished(CODE errorCode, String viewCount, String likeCount,
            String dislikeCount) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        // Cleared before the registration check, so an answer that arrives while unregistered
        // still lets the next request go out.
        mIsGettingStatistics = false;
        if (mEventBus.isRegistered(this)) {
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_BROADCAST_DATA);
            if (errorCode == CODE.NONE) {
                msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                msg.getData().putString(STATS_LIKE_TAG, likeCount);
                msg.getData().putString(STATS_DISLIKE_TAG, dislikeCount);
                msg.getData().putString(STATS_VIEWER_TAG, viewCount);
            } else {
                // Repeats checkResult's token refresh without its debug text or status reset. A
                // failed answer therefore posts neither an event nor a debug line.
                if (errorCode == CODE.INVALID_CREDENTIALS) {
                    // Check for any token change
                    YTUser sUser = YTUser.load();
                    if (sUser.mIsUsingWebLogin) {
                        LoginClient sLoginClient = new LoginClient();
                        sLoginClient.refreshToken();
                    } else {
                        AsyncTask<Void, Void, Void> sTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    YTUser sUser = YTUser.load();
                                    if (sUser.mAccountName != null) {
                                        sUser.mToken = GoogleAuthUtil.getToken(
                                                ApplicationLive.getContext(), sUser.mAccountName,
                                                "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me profile https://www.googleapis.com/auth/youtube https://mail.google.com/");
                                        sUser.save();
                                    }
                                } catch (UserRecoverableAuthException err) {
                                    Log.get().e(err);
                                } catch (IOException err) {
                                    Log.get().e(err);
                                } catch (GoogleAuthException err) {
                                    Log.get().e(err);
                                }
                                return null;
                            }
                        };
                        sTask.execute();
                    }
                }
                msg.getData().putInt(REQ_RESULT, SRV_RESULT_ERROR);
            }
            notifyListener(msg);
            // Fetched again and again while the stream runs; a resume starts it again.
            if (mNetPublisher != null) {
                // getStatistics() itself ends the chain once the status is no longer LIVE.
                getStatistics();
            }
        }
    }

    /**
     * The publisher is connected and sending. Quality sampling starts only now. A first start then
     * takes the broadcast live (live() ends in YTLiveEvent); a resume of the live broadcast is
     * finished here and its statistics are fetched again.
     */
    public void onEventMainThread(Publisher.ConnectEvent event) {
        Log.get().d("YouTubeController.onEventMainThread(ConnectEvent)");
        Log.get().d("Status: " + mStatus);
        Message msg = Message.obtain();
        // Removing first keeps a single sampling chain even if the publisher connects more than
        // once.
        mHandler.removeCallbacks(mMeasureQuality);
        mHandler.postDelayed(mMeasureQuality, 1000L);
        // A saved LIVE status means the broadcast never left LIVE, so only the publisher had to
        // reconnect.
        if (mStatus == STATUS.LIVE) {
            msg.getData().putString(REQ_DEBUG, "CONNECT - Finished");
            notifyListener(msg);
            mEventBus.post(new ResumeFinishedEvent());
            // Restarts the statistics chain, which stopped once the previous publisher was set to
            // null.
            getStatistics();
        } else {
            msg.getData().putString(REQ_DEBUG, "Checking stream live status");
            notifyListener(msg);
            // On a first connection the go-live chain starts, and it waits for the stream to turn
            // ACTIVE.
            live();
        }
    }

    /**
     * A publisher stopped through stopStream() ends with success. Otherwise it could not connect
     * or lost the connection: a live transition under way is dropped (its answers are no longer
     * acted on) and the home screen is told.
     */
    public void onEventMainThread(Publisher.ConnectFinishedEvent event) {
        Log.get().d("YouTubeController.onEventMainThread(ConnectFinishedEvent)");
        Log.get().d("Status: " + mStatus + " success: " + event.mSuccess);
        // A successful finish needs no action here.
        if (!event.mSuccess) {
            disconnect();
            if (mStatus == STATUS.CHANGING_LIVE) {
                // With the request cleared, pending LIVE answers fall through every branch and
                // post nothing. The status goes back to PREPARED, as after a failed go-live.
                mCurrentRequest = SRV_REQ_ID_NONE;
                setStatus(STATUS.PREPARED);
            }
            Message msg = Message.obtain();
            msg.getData().putString(REQ_DEBUG, "CONNECT - Error: " + CODE.OTHER);
            notifyListener(msg);
            mEventBus.post(new RTMPConnectionFailedEvent());
        }
    }

    /**
     * Relayed unchanged as the home screen's quality event.
     */
    public void onEventMainThread(Publisher.QualityEvent event) {
        mEventBus.post(new StreamQualityEvent(event.mSuccess));
    }

    /**
     * The avcC probe started by startStream() has ended; with the avcC stored the stream starts.
     */
    public void onEventMainThread(GetAvcc.GetAVCCSampleEvent event) {
        Log.get().d("YouTubeController.onEventMainThread(GetAVCCSampleEvent)");
        // Success calls startStream() again, which runs its avcC check once more before starting
        // the publisher. Failure posts StartStreamFailedEvent.
        if (event.mSuccess) {
            startStream();
        } else {
            mEventBus.post(new StartStreamFailedEvent());
        }
    }

}
