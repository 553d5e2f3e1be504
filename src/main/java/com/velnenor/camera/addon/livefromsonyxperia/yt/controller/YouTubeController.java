package com.velnenor.camera.addon.livefromsonyxperia.yt.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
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
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast.STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcastHistory;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream.FORMAT_ID;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.yt.stream.StreamProvider;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the setup, prepare, live and stop flows as chains of asynchronous client calls, each
 * answered through one of the *Finished callbacks, and reports every step to a Messenger.
 */
public class YouTubeController {

    /**
     * Preregistered request ID - for valid checking in response
     */
    public static final int SRV_REQ_ID_NONE = 0;
    /**
     * Sent under REQ_ID. A message carries the id of the flow it reports on, not of the client
     * call behind it.
     */
    public static final int SRV_REQ_ID_CHECK_TOKEN = 1000;
    public static final int SRV_REQ_ID_SETUP = 1001;
    public static final int SRV_REQ_ID_PREPARE = 1002;
    public static final int SRV_REQ_ID_CONNECT_RTMP = 1003;
    public static final int SRV_REQ_ID_LIVE = 1004;
    public static final int SRV_REQ_ID_BROADCAST_DATA = 1005;
    public static final int SRV_REQ_ID_STOP = 1006;
    public static final int SRV_REQ_ID_GET_QUALITY = 1007;
    public static final int SRV_REQ_ID_MP4_FILE = 1008;

    /**
     * Preregistered Bundle keys for Message
     */
    public static final String REQ_ID = "YouTubeController.REQ_ID";
    public static final String REQ_RESULT = "YouTubeController.REQ_RESULT";
    public static final String REQ_DEBUG = "YouTubeController.REQ_DEBUG";
    public static final String REQ_ERROR_CODE = "YouTubeController.REQ_ERROR_CODE";
    public static final String STATS_LIKE_TAG = "YouTubeController.STATS_LIKE_TAG";
    public static final String STATS_DISLIKE_TAG = "YouTubeController.STATS_DISLIKE_TAG";
    public static final String STATS_VIEWER_TAG = "YouTubeController.STATS_VIEWER_TAG";

    /** Result code change progress */
    public static final int SRV_RESULT_SUCCESS = 1;
    public static final int SRV_RESULT_UPDATE = 2;
    public static final int SRV_RESULT_ERROR = 3;

    private static final int MAX_TRY_CHECK_STREAM_STATE_TEST = 10;
    private static final int MAX_TRY_CHECK_BROADCAST_STATUS = 10;
    private static final int TOTAL_SAMPLES = 15;
    private static final int THRESHOLD_RATE_QUALITY = 30; // percent
    /**
     * Integer division: (15 * 50) / 100 = 750 / 100 = 7, so a window fails once 7 of its samples
     * exceed the rate threshold. The 15 is written out rather than taken from TOTAL_SAMPLES, so
     * changing TOTAL_SAMPLES leaves this at 7 until it is edited too.
     */
    private static final int THRESHOLD_FAIL_QUALITY = ((15 * 50) / 100); // TOTAL_SAMPLES*PERCENTAGE/100

    private WeakReference<Messenger> mMsgListener = null;
    private YTBroadcast.STATUS mStatus = YTBroadcast.STATUS.NONE;
    /**
     * Set at the start of each flow and compared in the callbacks, so responses that belong to
     * another flow are not acted on.
     */
    private int mCurrentRequest = SRV_REQ_ID_NONE;
    private Publisher mNetPublisher = null;
    private int mNumberOfCheck = 0;
    private long mCreatedBytes = 0;
    private long mTotalBytes = 0;
    private long mSentBytes = 0;
    private int mQualitySamples = 0;
    private int mQualityFail = 0;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the controller must be
     * created on a thread with a Looper, and MeasureQuality runs there.
     */
    private Handler mHandler = new Handler();
    private MeasureQuality mMeasureQuality = new MeasureQuality();
    private YTLiveStream.FORMAT_ID mCurrentFormat = null;
    private Map<Integer, Boolean> mBitrateQualityList = new HashMap<Integer, Boolean>();
    private int mCurrentBitrate = 0;
    private int mNewBitrate = 0;
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Samples quality once per second and reposts itself while mMsgListener and a publisher exist.
     * Only the reference object is tested, not its referent, so clearListener() alone does not
     * stop the loop. disconnect() removes pending runs and nulls mNetPublisher, which ends it.
     */
    private class MeasureQuality implements Runnable {
        @Override
        public void run() {
            if (mMsgListener != null) {
                if (mNetPublisher != null) {
                    Message msg = Message.obtain();
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_GET_QUALITY);
                    msg.getData().putInt(REQ_RESULT, checkQuality());
                    // The debug line is added only while LIVE; the created-bytes test also guards
                    // the division.
                    if (mCreatedBytes > 0 && mStatus == STATUS.LIVE) {
                        msg.getData().putString(REQ_DEBUG, "Created: "+(mCreatedBytes/1000)+"k/s " +
                                "Send: " + (mSentBytes/1000)+"k/s " +
                                "Delta:" + (((mCreatedBytes-mSentBytes)*100)/mCreatedBytes)+"% " +
                                "Bitrate: "+(mCurrentBitrate/1000)+"kbps");
                    }
                    notifyListener(msg);
                    mHandler.postDelayed(mMeasureQuality, (Long)1000l);
                }
            }
        }
    }

    /**
     * The status is restored from the persisted broadcast, so a new controller resumes the state
     * left by the previous one.
     */
    public YouTubeController() {
        mStatus = YTBroadcast.load().mStatus;
    }

    /**
     * Registers for Publisher events on the default EventBus; pair each call with clearListener().
     * Only a weak reference to the Messenger is kept. Once it is collected, every flow stops
     * notifying and onEvent() disconnects the publisher.
     */
    public void setListener(Messenger msg) {
        mEventBus.register(this);
        mMsgListener = new WeakReference<Messenger>(msg);
    }

    public STATUS getStatus() {
        return mStatus;
    }

    /**
     * Only while LIVE. The counts arrive in getBroadcastStatisticsFinished() as strings under the
     * STATS_* keys.
     */
    public void getStatistics() {
        if (mStatus == STATUS.LIVE) {
            BroadcastClient bc = new BroadcastClient();
            bc.getStatisticsDelayed(this);
        }
    }

    /**
     * Writes the field and the persisted YTBroadcast together so the constructor can restore the
     * status.
     */
    private void setStatus(STATUS status) {
        mStatus = status;
        YTBroadcast sBroadcast = YTBroadcast.load();
        sBroadcast.mStatus = status;
        sBroadcast.save();
    }

    public void clearListener() {
        mEventBus.unregister(this);
        if (mMsgListener != null) {
            mMsgListener.clear();
        }
    }

    /**
     * Wi-Fi and LTE get F0720E1500 and the listed 3G types F0480E0500. 2G and any unlisted type
     * fall through to F0240E0300. Wi-Fi is tested first, so the mobile network type is only
     * consulted when Wi-Fi is not connected.
     */
    public static FORMAT_ID getBestResolution() {
        FORMAT_ID sResolution = FORMAT_ID.F0480E0500;
        ConnectivityManager sCM = (ConnectivityManager) ApplicationLive
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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

    public void setup() {
        Log.get().method();
        if (mMsgListener != null) {
            mCurrentRequest = SRV_REQ_ID_SETUP;
            LiveStreamClient mLiveStreamClient = new LiveStreamClient();
            mLiveStreamClient.getList(this);

            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "SETUP - Get LiveStream list");
            notifyListener(msg);
        }
    }

    /**
     * Returns the name of the first FORMAT_ID, in declaration order, that has no stored data, or
     * null when every format has data.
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

    public void prepare() {
        Log.get().method();
        if (mMsgListener != null) {
            setStatus(STATUS.PREPARING);
            mCurrentRequest = SRV_REQ_ID_PREPARE;
            Message msg = Message.obtain();
            // Look for stored broadcast ID
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            YTBroadcast sBroadcast = YTBroadcast.load();
            if (sBroadcast.mId == null) {
                msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                BroadcastClient mBroadcastClient = new BroadcastClient();
                mBroadcastClient.create(this);
            } else {
                msg.getData().putString(REQ_DEBUG, "PREPARE - Check broadcast");
                BroadcastClient mBroadcastClient = new BroadcastClient();
                mBroadcastClient.getStatus(this);
            }
            notifyListener(msg);
        }
    }

    /**
     * This and the other public flows that call mMsgListener.get() require setListener() to have
     * run, since mMsgListener starts null. Only setup() and prepare() test it for null. The
     * connection result arrives through onEvent().
     */
    public void connect(StreamProvider audio, StreamProvider video, int bitrate) {
        Log.get().method();
        if (mMsgListener.get() != null) {
            mCurrentRequest = SRV_REQ_ID_CONNECT_RTMP;
            // A fresh map per connection, so rates judged bad on an earlier connection may be
            // tried again.
            mBitrateQualityList = new HashMap<Integer, Boolean>();
            mCurrentBitrate = bitrate;
            mNewBitrate = bitrate;
            mNumberOfCheck = 0;
            mNetPublisher = new Publisher();
            mNetPublisher.setAudioSource(audio);
            mNetPublisher.setVideoSource(video);
            mNetPublisher.start();
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_CONNECT_RTMP);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "CONNECT - Connecting RTMP");
            notifyListener(msg);
        }
    }

    /**
     * Can be called with no publisher. Pending quality runs are removed first. An exception from
     * the publisher is logged and the publisher is dropped anyway.
     */
    public void disconnect() {
        Log.get().method();
        mHandler.removeCallbacks(mMeasureQuality);
        if (mNetPublisher != null) {
            try {
                mNetPublisher.pauseVideo();
                mNetPublisher.pauseAudio();
                mNetPublisher.stop();
            } catch (Exception err) {
                Log.get().e(err);
            }
            mNetPublisher = null;
        }
    }

    public void live() {
        Log.get().method();
        if (mMsgListener.get() != null) {
            setStatus(STATUS.CHANGING_LIVE);
            mCurrentRequest = SRV_REQ_ID_LIVE;
            mNumberOfCheck = 0;
            LiveStreamClient mLiveStreamClient = new LiveStreamClient();
            String id = YTLiveStream.load().getId();
            mLiveStreamClient.getStatus(id, this);
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "LIVE - Check LiveStream status");
            notifyListener(msg);
        }
    }

    public void stop() {
        Log.get().method();
        if (mMsgListener.get() != null) {
            setStatus(STATUS.STOPPING);
            mCurrentRequest = SRV_REQ_ID_STOP;
            BroadcastClient mBroadcastClient = new BroadcastClient();
            mBroadcastClient.changeStatus(BROADCAST_STATUS.COMPLETE, this);

            // The history entry is written as unfinished before the server confirms.
            // changeBroadcastStatusFinished() marks it finished and deletes the stored broadcast.
            YTBroadcast sBroadcast = YTBroadcast.load();
            YTBroadcastHistory bh = new YTBroadcastHistory();
            bh.setId(sBroadcast.mId);
            bh.setTitle(sBroadcast.mTitle);
            bh.setEndDate(Calendar.getInstance().getTimeInMillis());
            bh.setFinished(false);
            ApplicationLive.getBroadcastHistoryModel().insert(bh);

            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_STOP);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "STOP - Change status to COMPLETE");
            notifyListener(msg);
        }
    }

    public void changeVideoSource(StreamProvider video) {
        Log.get().method();
        if (mNetPublisher != null) {
            mNetPublisher.setVideoSource(video);
        }
    }

    public void pauseVideo() {
        Log.get().method();
        if (mNetPublisher != null) {
            mNetPublisher.pauseVideo();
        }
    }

    public void resumeVideo() {
        Log.get().method();
        if (mNetPublisher != null) {
            mNetPublisher.resumeVideo();
        }
    }

    private void resetQualityCheck() {
        mQualitySamples = 0;
        mQualityFail = 0;
        mTotalBytes = 0;
        mSentBytes = 0;
    }

    private int checkQuality() {
        int sResult = SRV_RESULT_SUCCESS;
        long sUse = 0;
        if (TrafficStats.getUidTxBytes(Process.myUid()) != TrafficStats.UNSUPPORTED) {
            sUse = TrafficStats.getUidTxBytes(Process.myUid());
        }
        // An mTotalBytes of 0 means "no previous reading", so the first sample after
        // resetQualityCheck() leaves mSentBytes at 0. If the publisher created any data, that
        // first sample always counts as a fail. When the per-UID counter is unsupported, sUse
        // stays 0, this branch never runs, and every sample with created data counts as a fail.
        if (mTotalBytes != 0) {
            mSentBytes = sUse - mTotalBytes;
        }
        mTotalBytes = sUse;
        mCreatedBytes = mNetPublisher.getSentData();
        mQualitySamples++;
        if (mCreatedBytes > 0) {
            // Percentage of created bytes that did not leave the process in the last interval.
            // Example: 200000 created and 120000 sent gives (80000 * 100) / 200000 = 40, which is
            // above the 30 percent threshold, so the sample counts as a fail. If more was sent
            // than created, the value is negative and never fails.
            if ((int)(((mCreatedBytes-mSentBytes)*100)/mCreatedBytes) > THRESHOLD_RATE_QUALITY) {
                mQualityFail++;
            }
            // The counter is incremented before this test, so a window is judged on its 16th
            // counted sample (TOTAL_SAMPLES + 1), and then both counters restart from 0. Samples
            // taken while mCreatedBytes is 0 still advance the counter, but a window is only
            // judged on a sample with created data.
            if (mQualitySamples > TOTAL_SAMPLES) {
                // While LIVE, a failed window asks for a lower bitrate (ERROR once the minimum is
                // reached) and a window with zero fails asks for a higher one. Anything in between
                // leaves the bitrate alone. Before LIVE, a failed window is reported as ERROR and
                // the persisted status drops to NONE.
                if (mStatus == STATUS.LIVE) {
                    if (mQualityFail >= THRESHOLD_FAIL_QUALITY) {
                        if (decreaseVideoBitrate()) {
                            sResult = SRV_RESULT_UPDATE;
                        } else {
                            sResult = SRV_RESULT_ERROR;
                        }
                    } else {
                        if (mQualityFail == 0) {
                            if (increaseVideoBitrate()) {
                                sResult = SRV_RESULT_UPDATE;
                            }
                        }
                    }
                } else {
                    if (mQualityFail >= THRESHOLD_FAIL_QUALITY) {
                        sResult = SRV_RESULT_ERROR;
                        setStatus(STATUS.NONE);
                    }
                }
                mQualitySamples = 0;
                mQualityFail = 0;
            }
        }
        return sResult;
    }

    /**
     * Call after applying getSugestedBitrate(). It restarts the sample window but keeps the byte
     * baseline.
     */
    public void setBitrate(int bitrate) {
        mQualitySamples = 0;
        mQualityFail = 0;
        mCurrentBitrate = bitrate;
    }

    /**
     * Proposes one step up in mNewBitrate without changing mCurrentBitrate; the caller reads
     * getSugestedBitrate() and applies it with setBitrate(). A rate already recorded in
     * mBitrateQualityList is reused with its verdict, so a rate that once caused a decrease is not
     * tried again during this connection. Example with a step of 250000: a failed window at
     * 1500000 marks it false and proposes 1250000. A clean window there proposes 1500000 again,
     * finds false and returns false. mNewBitrate keeps the proposed value even when false is
     * returned.
     */
    private boolean increaseVideoBitrate() {
        boolean isChanged = false;
        YTLiveStream sLiveStream = YTLiveStream.load();
        mNewBitrate = mCurrentBitrate + sLiveStream.getVideoBitrateStep();
        if (mNewBitrate <= sLiveStream.getMaxVideoBitrate()) {
            if (mBitrateQualityList.containsKey(mNewBitrate)) {
                isChanged = mBitrateQualityList.get(mNewBitrate);
            } else {
                // Marks the rate being left as good, not the proposed one.
                mBitrateQualityList.put(mCurrentBitrate, true);
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Proposes one step down and marks the current rate bad, so increaseVideoBitrate() will not
     * climb back to it. When the step would fall below the minimum it returns false and records
     * nothing, and checkQuality() then reports ERROR.
     */
    private boolean decreaseVideoBitrate() {
        boolean isChanged = false;
        YTLiveStream sLiveStream = YTLiveStream.load();
        mNewBitrate = mCurrentBitrate - sLiveStream.getVideoBitrateStep();
        if (mNewBitrate >= sLiveStream.getMinVideoBitrate()) {
            mBitrateQualityList.put(mCurrentBitrate, false);
            isChanged = true;
        }
        return isChanged;
    }

    public int getCurrentBitrate() {
        return mCurrentBitrate;
    }

    public int getSugestedBitrate() {
        return mNewBitrate;
    }

    public void reset() {
        setStatus(STATUS.NONE);
    }

    public FORMAT_ID getCurrentFormat() {
        return mCurrentFormat;
    }

    /**
     * mCurrentRequest is left as it was, and getBroadcastListFinished() always answers as
     * CHECK_TOKEN.
     */
    public void checkToken(String token) {
        Log.get().method();
        if (mMsgListener.get() != null) {
            // The token is checked by requesting the broadcast list
            BroadcastClient mBroadcastClient = new BroadcastClient();
            mBroadcastClient.getList(this);
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_CHECK_TOKEN);
            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
            msg.getData().putString(REQ_DEBUG, "CHECK TOKEN - Check");
            notifyListener(msg);
        }
    }

    /**
     * Synchronized so concurrent callers send one message at a time. A missing listener or a
     * RemoteException drops the message.
     */
    private synchronized void notifyListener(Message msg) {
        Log.get().method();
        if (mMsgListener != null) {
            Messenger mListener = mMsgListener.get();
            if (mListener != null) {
                try {
                    mListener.send(msg);
                } catch (RemoteException err) {
                    Log.get().e(err);
                }
            }
        }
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
     * Returns true only for CODE.NONE. Otherwise it fills msg with ERROR, the code name and a
     * debug line, and moves to resetStatus; null keeps the current status. INVALID_CREDENTIALS
     * also starts a token refresh in the background. The failed request is not reissued here, so
     * the caller still reports the error.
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
            if (errorCode == CODE.INVALID_CREDENTIALS) {
                YTUser sUser = YTUser.load();
                if (sUser.mIsUsingWebLogin) {
                    LoginClient sLoginClient = new LoginClient();
                    sLoginClient.refreshToken();
                } else {
                    // GoogleAuthUtil.getToken blocks on the network and must not run on the main
                    // thread, hence the AsyncTask. The new token is only saved to YTUser.
                    final AsyncTask<Void, Void, Void> sTask = new AsyncTask<Void, Void, Void>() {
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
            if (resetStatus != null) {
                setStatus(resetStatus);
            }
        }
        return sNoError;
    }

    public void getLiveStreamListFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mMsgListener.get() != null) {
            if (mCurrentRequest == SRV_REQ_ID_SETUP) {
                Message msg = Message.obtain();
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
                if (checkResult(errorCode, "SETUP", msg, STATUS.NONE)) {
                    // Setup creates one missing stream per round trip. Each create callback
                    // searches again, so SUCCESS is sent only when every format exists.
                    String mMissingLiveStream = findMissingLiveStream();
                    if (mMissingLiveStream == null) {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                        msg.getData().putString(REQ_DEBUG, "SETUP - Setup finished");
                    } else {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "SETUP - Creating LiveStream: "+mMissingLiveStream);
                        LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                        mLiveStreamClient.create(mMissingLiveStream, this);
                    }
                }
                notifyListener(msg);
            }
        }
    }

    public void createLiveStreamFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_SETUP) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_SETUP);
                if (checkResult(errorCode, "SETUP", msg, STATUS.NONE)) {
                    String mMissingLiveStream = findMissingLiveStream();
                    if (mMissingLiveStream == null) {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                        msg.getData().putString(REQ_DEBUG, "SETUP - Setup finished");
                    } else {
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "SETUP - "
                                + "Creating LiveStream: "+mMissingLiveStream);
                        LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                        mLiveStreamClient.create(mMissingLiveStream, this);
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    BroadcastClient mBroadcastClient = new BroadcastClient();
                    mBroadcastClient.bind(this);
                    // mCurrentFormat is set only on this path. When prepare reuses an existing
                    // stream it keeps whatever value it had, and a failed bind clears it to null.
                    mCurrentFormat = YTLiveStream.load().getFormatId();
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    msg.getData().putString(REQ_DEBUG, "PREPARE - Binding LiveStream to Broadcast");
                }
            }
            notifyListener(msg);
        }
    }

    public void getLiveStreamStatusFinished(CODE errorCode, STREAM_STATUS streamStatus) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode + " stream status: "
                + streamStatus);
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            LiveStreamClient mLiveStreamClient;
            YTLiveStream sLiveStream = YTLiveStream.load();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    // NOT_FOUND recreates the stream for the stored format;
                    // createLiveStreamFinished() then binds it. Any other state binds the existing
                    // stream directly.
                    if (streamStatus == STREAM_STATUS.NOT_FOUND) {
                        // The stored LiveStream is not found, create it again
                        mLiveStreamClient = new LiveStreamClient();
                        mLiveStreamClient.create(sLiveStream.getFormatName(), this);
                        msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                + "Creating LiveStream: "+sLiveStream.getFormatName());
                    } else {
                        BroadcastClient mBroadcastClient = new BroadcastClient();
                        mBroadcastClient.bind(this);
                        msg.getData().putString(REQ_DEBUG, "PREPARE - Binding LiveStream to Broadcast");
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_LIVE) {
                // Responses can arrive after stop(), reset() or a failed quality check has set the
                // status to NONE. They are dropped here without notifying the listener.
                if (mStatus == STATUS.NONE) {
                    return;
                }
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
                if (checkResult(errorCode, "LIVE", msg, STATUS.PREPARED)) {
                    if (streamStatus == STREAM_STATUS.ACTIVE) {
                        mNumberOfCheck = 0;
                        BroadcastClient mBroadcastClient = new BroadcastClient();
                        mBroadcastClient.getStatus(this);
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "LIVE - Getting broadcast status.");
                    } else {
                        // Polls the stream until it is ACTIVE: the first check plus up to
                        // MAX_TRY_CHECK_STREAM_STATE_TEST (10) delayed retries. After that the
                        // flow fails with CODE.OTHER and the status returns to PREPARED.
                        mNumberOfCheck++;
                        if (mNumberOfCheck <= MAX_TRY_CHECK_STREAM_STATE_TEST) {
                            mLiveStreamClient = new LiveStreamClient();
                            mLiveStreamClient.getStatusDelayed(sLiveStream.getId(),
                                    this);
                            msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                            msg.getData().putString(REQ_DEBUG, "LIVE - LiveStream status: "
                                    + streamStatus + ". #"+mNumberOfCheck);
                        } else {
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
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_CHECK_TOKEN);
            if (checkResult(errorCode, "CHECK_TOKEN", msg, null)) {
                msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                BroadcastClient sBroadcastClient = new BroadcastClient();
                // After a successful check the category list is fetched too. It takes no callback
                // here.
                sBroadcastClient.getCategoryList();
            }
            notifyListener(msg);
        }
    }

    public void createBroadcastFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    YTLiveStream sLiveStream = YTLiveStream.load();
                    if (sLiveStream.getId() == null) {
                        msg.getData().putString(REQ_DEBUG, "PREPARE - Create LiveStream: "+
                                sLiveStream.getFormatName());
                        LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                        mLiveStreamClient.create(sLiveStream.getFormatName(),
                                this);
                    } else {
                        msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                + "Check LiveStream: "+sLiveStream.getFormatName());
                        LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                        mLiveStreamClient.getStatus(sLiveStream.getId(), this);
                    }
                }
            }
            notifyListener(msg);
        }
    }

    public void getBroadcastStatusFinished(CODE errorCode, BroadcastClient.BROADCAST_STATUS broadcastStatus) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode + " broadcastStatus: " + broadcastStatus);
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    YTLiveStream sLiveStream;
                    switch (broadcastStatus) {
                        // An existing broadcast in CREATED or READY is reused. The live stream is
                        // then created or checked, the same as in createBroadcastFinished().
                        case CREATED:
                        case READY:
                            sLiveStream = YTLiveStream.load();
                            if (sLiveStream.getId() == null) {
                                msg.getData().putString(REQ_DEBUG, "PREPARE - Create LiveStream: "+
                                sLiveStream.getFormatName());
                                LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                                mLiveStreamClient.create(sLiveStream.getFormatName(), this);
                            } else {
                                msg.getData().putString(REQ_DEBUG, "PREPARE - "
                                        + "Check LiveStream: "+sLiveStream.getFormatName());
                                LiveStreamClient mLiveStreamClient = new LiveStreamClient();
                                mLiveStreamClient.getStatus(sLiveStream.getId(), this);
                            }
                            break;
                        // The stored id is unknown to the server, so a new broadcast is created.
                        case NOT_FOUND:
                            msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                            BroadcastClient mBroadcastClient = new BroadcastClient();
                            mBroadcastClient.create(this);
                            break;
                        // Any other state is replaced: the old broadcast is deleted and a new one
                        // created. Only create() takes this controller as callback, so the flow
                        // continues in createBroadcastFinished().
                        default:
                            msg.getData().putString(REQ_DEBUG, "PREPARE - Create broadcast");
                            mBroadcastClient = new BroadcastClient();
                            mBroadcastClient.delete();
                            mBroadcastClient = new BroadcastClient();
                            mBroadcastClient.create(this);
                            break;
                    }
                }
            } else if (mCurrentRequest == SRV_REQ_ID_LIVE) {
                if (mStatus == STATUS.NONE) {
                    return;
                }
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_LIVE);
                if (checkResult(errorCode, "LIVE", msg, STATUS.PREPARED)) {
                    if (broadcastStatus == BROADCAST_STATUS.READY) {
                        // that's good, update to live event
                        mNumberOfCheck = 0;
                        BroadcastClient mBroadcastClient = new BroadcastClient();
                        mBroadcastClient.changeStatus(BROADCAST_STATUS.LIVE, this);
                        msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                        msg.getData().putString(REQ_DEBUG, "LIVE - Change broadcast status");
                    } else {
                        // Same pattern for the broadcast: up to 10 delayed retries while waiting
                        // for READY. mNumberOfCheck was reset when the stream turned ACTIVE, so
                        // the two polls have separate budgets.
                        mNumberOfCheck++;
                        if (mNumberOfCheck <= MAX_TRY_CHECK_BROADCAST_STATUS) {
                            BroadcastClient mBroadcastClient = new BroadcastClient();
                            mBroadcastClient.getStatusDelayed(this);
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
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_STOP) {
                // Local state is cleared whatever errorCode says: the status becomes NONE, the
                // history row is marked finished and the stored broadcast is deleted, so a later
                // prepare() creates a new broadcast. checkResult() gets null, so the NONE set here
                // stays.
                setStatus(STATUS.NONE);
                YTBroadcast sBroadcast = YTBroadcast.load();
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
                if (errorCode == CODE.NONE) {
                    mNumberOfCheck = 0;
                    setStatus(STATUS.LIVE);
                    resetQualityCheck();
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    msg.getData().putString(REQ_DEBUG, "LIVE - Finished");
                    BroadcastClient mBroadcastClient = new BroadcastClient();
                    mBroadcastClient.updatePromotionText();
                } else if (errorCode == CODE.STREAM_INACTIVE) {
                    mNumberOfCheck++;
                    BroadcastClient mBroadcastClient = new BroadcastClient();
                    mBroadcastClient.changeStatus(BROADCAST_STATUS.LIVE, this);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    msg.getData().putString(REQ_DEBUG, "LIVE - Broadcast status error: "
                            + errorCode+". #"+mNumberOfCheck);
                } else {
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_ERROR);
                    msg.getData().putString(REQ_DEBUG, "LIVE - Error: " + errorCode);
                    setStatus(STATUS.NONE);
                }
            }
            notifyListener(msg);
        }
    }

    public void bindBroadcastStatusFinished(CODE errorCode) {
        Log.get().method();
        Log.get().d("Status: " + mStatus + " errorCode: " + errorCode);
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            if (mCurrentRequest == SRV_REQ_ID_PREPARE) {
                msg.getData().putInt(REQ_ID, SRV_REQ_ID_PREPARE);
                if (checkResult(errorCode, "PREPARE", msg, STATUS.NONE)) {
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
        if (mMsgListener.get() != null) {
            Message msg = Message.obtain();
            msg.getData().putInt(REQ_ID, SRV_REQ_ID_BROADCAST_DATA);
            if (errorCode == CODE.NONE) {
                msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                msg.getData().putString(STATS_LIKE_TAG, likeCount);
                msg.getData().putString(STATS_DISLIKE_TAG, dislikeCount);
                msg.getData().putString(STATS_VIEWER_TAG, viewCount);
            } else {
                // The same token refresh as in checkResult(), but a statistics error never changes
                // the status.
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
        }
    }

    public void onEvent(Publisher.ResultPublisher event) {
        Log.get().d("YouTubeController.onEvent(ResultPublisher)");
        Log.get().d("Status: " + mStatus + " code: " + event.mCode + " counter: <" + event.mCounter + ">");
        // With no listener left, the stream is torn down rather than reported.
        if (mMsgListener.get() == null) {
            disconnect();
        } else {
            Message msg = Message.obtain();
            switch (event.mCode) {
                case CONNECTION_OK:
                    // Send message
                    resetQualityCheck();
                    // Quality sampling starts only once the RTMP connection is up. The counters
                    // are reset first so the first interval does not use a byte count from an
                    // earlier connection.
                    mHandler.postDelayed(mMeasureQuality, (Long)1000l);
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_CONNECT_RTMP);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    if (mStatus == STATUS.LIVE) {
                        msg.getData().putString(REQ_DEBUG, "CONNECT - Finished");
                    } else {
                        msg.getData().putString(REQ_DEBUG, "Checking stream live status");
                    }
                    notifyListener(msg);
                    break;
                case CONNECTION_STOPPED:
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_CONNECT_RTMP);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_ERROR);
                    msg.getData().putString(REQ_DEBUG, "CONNECT - Error: " + CODE.OTHER);
                    notifyListener(msg);
                    break;
                case FILE_SAVED:
                    // Report to client
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_MP4_FILE);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_SUCCESS);
                    notifyListener(msg);
                    break;
                case FILE_STOP:
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_MP4_FILE);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    notifyListener(msg);
                    break;
                case RETRY_CONNECTION:
                    msg.getData().putInt(REQ_ID, SRV_REQ_ID_CONNECT_RTMP);
                    msg.getData().putInt(REQ_RESULT, SRV_RESULT_UPDATE);
                    msg.getData().putString(REQ_DEBUG, "CONNECT - Retry #: "+event.mCounter);
                    notifyListener(msg);
                    break;
                default:
                    Log.get().e("Unknown command code: " + event.mCode);
            }
        }
    }

}
