/*
 * Runs camera recording for a bound Android client on one background thread: each public *Async
 * method posts a message code to ServiceHandler, whose looper runs on mHandlerThread and
 * dispatches to a private synchronized worker. Workers record a short MP4 probe to pull out the
 * H.264 avcC block, run live capture through separate video and audio stream recorders exposed as
 * StreamProviders, and swap or reconfigure the camera. Outcomes go back to one weakly held client
 * Messenger as a Bundle carrying REQ_ID and REQ_RESULT. The ring stream volume is muted or raised
 * around recorder changes and then restored to values captured by storeSoundVolumeLevel. Binding
 * creates the thread and camera wrapper, and unbinding queues a stop followed by shutdown.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.TextureView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.stream.AudioRecorderStream;
import com.velnenor.camera.addon.livefromsonyxperia.stream.VideoRecorderStream;
import com.velnenor.camera.addon.livefromsonyxperia.yt.stream.StreamProvider;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class StreamControllerService extends Service {

    /**
     * Internal message codes handled by ServiceHandler; they are a separate numbering from the
     * SRV_REQ_ID values reported to the listener.
     */
    private static final int START_RECORD = 1;
    private static final int STOP_RECORD = 2;
    private static final int CHANGE_CAMERA = 3;
    private static final int GET_AVCC_DATA = 4;
    private static final int FORCE_STOP = 5;
    private static final int SWITCH_CAMERA = 6;
    private static final int TOOGLE_LIGHT = 7;
    private static final int SHUTDOWN = 0;
    /**
     * Shortest recording length in milliseconds: stop paths wait out the remainder, and the avcC
     * probe is stopped this long after it starts.
     */
    private static long MIN_RECORD_TIME = 1000;

    /**
     * Bundle keys under which notifyListener stores the request id and the result code.
     */
    public static final String REQ_ID = "StreamControllerService.REQ_ID";
    public static final String REQ_RESULT = "StreamControllerService.REQ_RESULT";
    /**
     * Computed when the class loads, so the application context must already be available;
     * getAvccInfo writes the probe here and GetAvccData reads it back.
     */
    public static final String VIDEO_PATH = ApplicationLive.getContext().getFilesDir().getAbsolutePath() + "/avcc.mp4";

    private ServiceHandler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Held weakly so the service does not keep the client's Messenger alive; once it is cleared,
     * notifyListener drops results without error.
     */
    private WeakReference<Messenger> mListener = null;
    private CameraWrapper mCameraWrapper = null;

    private MediaRecorder mAvccRecorder = null;
    /**
     * The posted stop runnable is kept so stopRecording can remove it from the handler before it
     * fires.
     */
    private StopAVCCRecord mAvccRequestHandler = null;
    private AudioRecorderStream mAudioRecorder = null;
    private VideoRecorderStream mVideoRecorder = null;

    /**
     * Ring volume and ringer mode saved by storeSoundVolumeLevel and written back after every
     * recorder change; if nothing was stored, the default 0 is what gets restored.
     */
    private int mUserSoundVolume = 0;
    private int mUserRingMode = 0;
    /**
     * Arguments handed from changeCameraAsync or switchCameraAsync to the handler thread; they are
     * read only when the message is handled, so a second call before that overwrites the first.
     */
    private WeakReference<TextureView> mTextureView = null;
    private int mDisplayRotation = 0;
    private int mBitrate = 0;
    private boolean mToogleCamera = false;

    /**
     * Set whenever a recorder starts; the stop paths compare against it to enforce
     * MIN_RECORD_TIME, and the probe and live recorders share it.
     */
    private long mStartRecordTime = 0;
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Set by unbindSurfaceFromCamera while a recorder is active, so stopRecording releases the
     * camera once recording has ended.
     */
    private boolean mNeedToReleaseCamera = false;

    /**
     * Values placed under REQ_RESULT.
     */
    public static final int SRV_RESULT_SUCCESS = 1;
    public static final int SRV_RESULT_UPDATE = 2;
    public static final int SRV_RESULT_ERROR = 3;

    /**
     * Values placed under REQ_ID; the live stop reports 1003, and the probe reports 1001 for both
     * success and error.
     */
    public static final int SRV_REQ_ID_RECORD_AVCC = 1001;
    public static final int SRV_REQ_ID_START_RECORD = 1002;
    public static final int SRV_REQ_ID_STOP_RECORD = 1003;
    public static final int SRV_REQ_ID_CHANGE_CAMERA = 1004;
    public static final int SRV_REQ_ID_TOOGLE_LIGHT = 1005;

    /**
     * Returns the service instance itself, so a client in the same process calls the public
     * methods directly on its own thread.
     */
    class StreamControllerBinder extends Binder {
        public StreamControllerService getService() {
            return StreamControllerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.get().method();
        init();
        return new StreamControllerBinder();
    }

    /**
     * All message-driven camera and recorder work runs on this thread's looper rather than on the
     * main thread.
     */
    private void init() {
        Log.get().method();
        mHandlerThread = new HandlerThread("youtubeLive_service_thread");
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper());
        mCameraWrapper = new CameraWrapper();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.get().method();
        stopRecordingAsync();
        shutdownAsync();
        return false;
    }

    @Override
    public void onDestroy() {
        Log.get().method();
        shutdownAsync();
        super.onDestroy();
    }

    /**
     * Registering with EventBus lets onEventMainThread receive ResultGetAvccData; a previous
     * listener reference is cleared and replaced.
     */
    public synchronized void setListener(Messenger listener) {
        Log.get().method();

        mEventBus.register(this);

        if (mListener != null) {
            mListener.clear();
        }

        mListener = new WeakReference<Messenger>(listener);
    }

    /**
     * Only clears the referent: mListener stays non-null, so notifyListener still runs but finds
     * no Messenger.
     */
    public synchronized void clearListener() {
        Log.get().method();

        mEventBus.unregister(this);

        if (mListener != null) {
            mListener.clear();
        }
    }

    /**
     * After shutdown, mHandler is null and the message is dropped, which turns every *Async method
     * into a no-op.
     */
    private synchronized void sendMessage(int code) {
        Log.get().method();
        Log.get().d("Code: " + code);

        if (mHandler != null) {
            mHandler.sendEmptyMessage(code);
        }
    }

    private synchronized void sendMessageDelayed(int code, int delay) {
        Log.get().method();
        Log.get().d("Code: " + code);

        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(code, delay);
        }
    }

    private synchronized void shutdownAsync() {
        Log.get().method();

        sendMessage(SHUTDOWN);
    }

    /**
     * Runs on the handler thread. Pending messages are removed first, so quitSafely leaves nothing
     * queued. The camera is then released and the service asks to stop itself.
     */
    private synchronized void shutdown() {
        Log.get().method();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }

        clearListener();

        if (mCameraWrapper != null) {
            mCameraWrapper.release();
            mCameraWrapper = null;
        }

        stopSelf();
    }

    public synchronized void getAvccInfoAsync() {
        Log.get().method();

        sendMessage(GET_AVCC_DATA);
    }

    /**
     * Starts the probe recording only when none is running and a listener is set. The camera must
     * be unlocked before MediaRecorder can use it, and a failed unlock reports an error before any
     * volume change.
     */
    private synchronized void getAvccInfo() {
        Log.get().method();
        //check if no recording is started
        if (mAvccRecorder == null && mListener != null && mListener.get() != null) {

            Camera cam = mCameraWrapper.getCamera();

            try {
                cam.unlock();
            }
            catch (Exception e) {
                Log.get().e(e);
                notifyListener(SRV_REQ_ID_RECORD_AVCC, SRV_RESULT_ERROR);
                return;
            }

            AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);

            // The ring stream is muted while the recorder starts and restored at the end of the
            // method on both the success and the failure path.
            mgr.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

            try {
                YTCamera cameraModel = YTCamera.load();
                YTLiveStream stream = YTLiveStream.load();

                mAvccRecorder = new MediaRecorder();

                mAvccRecorder.setCamera(cam);
                mAvccRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mAvccRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mAvccRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mAvccRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mAvccRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mAvccRecorder.setAudioChannels(stream.getAudioChannels());
                mAvccRecorder.setAudioSamplingRate(stream.getAudioSampleRate());
                mAvccRecorder.setAudioEncodingBitRate(stream.getAudioBitrate());
                mAvccRecorder.setOutputFile(VIDEO_PATH);
                mAvccRecorder.setVideoSize(cameraModel.getCameraWidth(), cameraModel.getHeight());
                mAvccRecorder.setVideoFrameRate(stream.getVideoFPS());
                // The probe uses the stream's minimum video bitrate and the same audio settings as
                // the live stream, so the extracted avcC matches the encoder setup.
                mAvccRecorder.setVideoEncodingBitRate(stream.getMinVideoBitrate());

                mAvccRecorder.prepare();
                mAvccRecorder.start();

                mStartRecordTime = Calendar.getInstance().getTimeInMillis();

                mAvccRequestHandler = new StopAVCCRecord();
                // The stop is posted on the same handler, so it runs on the service thread after
                // MIN_RECORD_TIME; the field lets stopRecording cancel it.
                mHandler.postDelayed(mAvccRequestHandler, MIN_RECORD_TIME);
            }
            catch (Exception e) {
                Log.get().e(e);
                // stopRecording tears down the partly built recorder and relocks the camera
                // without a stop notification; the error is then reported under the probe's
                // request id.
                stopRecording(false, true);
                notifyListener(SRV_REQ_ID_RECORD_AVCC, SRV_RESULT_ERROR);
            }

            mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
            mgr.setRingerMode(mUserRingMode);
        }
    }

    private class StopAVCCRecord implements Runnable {
        @Override
        public void run() {
            stopAvccRecord();
        }
    }

    /**
     * Runs from the posted runnable on the handler thread and does nothing if stopRecording
     * already cleared the probe. The recorder is released and the camera relocked before
     * GetAvccData parses the finished file on its own command thread.
     */
    private synchronized void stopAvccRecord() {
        AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        try {
            if (mAvccRecorder != null) {
                mAvccRecorder.stop();
                mAvccRecorder.reset();
                mAvccRecorder.release();
                mAvccRecorder = null;
                mCameraWrapper.getCamera().lock();
                new GetAvccData().start();
            }
        }
        catch (Exception e) {
            Log.get().e(e);
            stopRecording(false, true);
            notifyListener(SRV_REQ_ID_RECORD_AVCC, SRV_RESULT_ERROR);
        }
        mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
        mgr.setRingerMode(mUserRingMode);
    }

    /**
     * execute reads the file one byte at a time, holding the last eight bytes in a window. When
     * the newest four spell the avcC tag, the oldest four are the big-endian box size, and the
     * payload that follows is stored in the camera model. execute returns true in every case, and
     * onPostExecute posts the result event.
     */
    private static class GetAvccData extends AsyncCommand {
        @Override
        protected boolean execute() {
            Log.get().method();

            File file = new File(VIDEO_PATH);

            if (file.exists()) {
                byte[] one = new byte[1];
                byte[] eightBytes = new byte[8];

                int avccSize = 0;

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    byte[] avccFrame;

                    // Each loop shifts the window left by one and appends the new byte at index 7,
                    // so indices 0 to 3 always hold the four bytes just before the tag candidate.
                    while (fis.read(one) != -1) {

                        eightBytes[0] = eightBytes[1];
                        eightBytes[1] = eightBytes[2];
                        eightBytes[2] = eightBytes[3];
                        eightBytes[3] = eightBytes[4];
                        eightBytes[4] = eightBytes[5];
                        eightBytes[5] = eightBytes[6];
                        eightBytes[6] = eightBytes[7];
                        eightBytes[7] = one[0];

                        // On a match, the size is rebuilt from bytes 0 to 3 using 16777216 =
                        // 256^3. The 8 header bytes (size plus type) are subtracted so the count
                        // is payload only; for example, bytes 00 00 00 2F give 47 - 8 = 39.
                        if (eightBytes[4] == 'a' && eightBytes[5] == 'v' && eightBytes[6] == 'c' && eightBytes[7] == 'C') {
                            // frame atom header length = 4 bytes
                            // avcC atom kind = 4 bytes
                            //
                            // the sizes of avcC atoms are stored in 4 byte big endian format before the atom kind specifier
                            avccSize = (eightBytes[0] & 0xFF) * 16777216 + (eightBytes[1] & 0xFF) * 256 * 256 + (eightBytes[2] & 0xFF) * 256 + (eightBytes[3] & 0xFF) - 8;

                            break;
                        }
                    }

                    Log.get().d("avcC frame size: " + avccSize);

                    // The stream now sits right after the tag, so the next read fills the payload
                    // buffer; if the tag was never found, avccSize stays 0 and nothing is saved.
                    if (avccSize > 0) {
                        avccFrame = new byte[avccSize];
                        if (fis.read(avccFrame) > 0) {
                            YTCamera cameraModel = YTCamera.load();
                            YTLiveStream stream = YTLiveStream.load();

                            // The bytes are stored against the current stream format id and
                            // persisted with save.
                            cameraModel.setAvccData(avccFrame, stream.getFormatId());
                            cameraModel.save();
                        }
                    }
                }
                catch (IOException e) {
                    Log.get().e(e);
                }
                finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    catch (IOException outerE) {
                        Log.get().e(outerE);
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(boolean resultSuccess) {
            Log.get().method();

            EventBus.getDefault().post(new ResultGetAvccData());
        }
    }

    /**
     * Bound to the HandlerThread looper, so each case runs serially off the main thread; unknown
     * codes fall through the switch and are ignored.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.get().method();
            Log.get().d("Msg: " + msg.what);

            switch (msg.what) {
                case GET_AVCC_DATA:
                    getAvccInfo();
                    break;
                case CHANGE_CAMERA:
                    changeVideoRecorder();
                    break;
                case START_RECORD:
                    startRecording();
                    break;
                case STOP_RECORD:
                    stopRecording(true, true);
                    break;
                case FORCE_STOP:
                    forceStop();
                    break;
                case SWITCH_CAMERA:
                    switchCamera();
                    break;
                case TOOGLE_LIGHT:
                    toggleLightMode();
                    break;
                case SHUTDOWN:
                    shutdown();
                    break;
            }
        }
    }

    /**
     * START_RECORD is handled 1000 ms after this call, not at once.
     */
    public synchronized void startRecordingAsync() {
        Log.get().method();

        sendMessageDelayed(START_RECORD, 1000);
    }

    /**
     * Skips silently, with no notification, unless a listener exists and neither the probe nor a
     * live video recorder is active. Video is prepared and started before audio, and the start
     * time is recorded only after both succeed.
     */
    private synchronized void startRecording() {
        Log.get().method();

        if (mListener != null && mListener.get() != null && mAvccRecorder == null && mVideoRecorder == null) {

            Camera cam = mCameraWrapper.getCamera();

            try {
                cam.unlock();
            }
            catch (Exception e) {
                Log.get().e(e);
                notifyListener(SRV_REQ_ID_START_RECORD, SRV_RESULT_ERROR);
                return;
            }

            AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);
            // The ring stream is raised to its maximum while the recorders start, then restored to
            // the stored user level after the try block.
            mgr.setStreamVolume(AudioManager.STREAM_RING, mgr.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

            try {
                YTCamera cameraModel = YTCamera.load();
                YTLiveStream stream = YTLiveStream.load();

                // Resets mBitrate to the stream minimum, replacing any value set by an earlier
                // changeCameraAsync; getCurrentBitrate reports this value.
                mBitrate = stream.getMinVideoBitrate();
                mVideoRecorder = new VideoRecorderStream();
                mVideoRecorder.setCamera(cam);
                mVideoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mVideoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mVideoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mVideoRecorder.setVideoSize(cameraModel.getCameraWidth(), cameraModel.getHeight());
                mVideoRecorder.setVideoFrameRate(stream.getVideoFPS());
                mVideoRecorder.setVideoEncodingBitRate(mBitrate);

                mAudioRecorder = new AudioRecorderStream();
                mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mAudioRecorder.setAudioChannels(stream.getAudioChannels());
                mAudioRecorder.setAudioSamplingRate(stream.getAudioSampleRate());
                mAudioRecorder.setAudioEncodingBitRate(stream.getAudioBitrate());

                mVideoRecorder.prepare();
                mVideoRecorder.start();

                mAudioRecorder.prepare();
                mAudioRecorder.start();

                mStartRecordTime = Calendar.getInstance().getTimeInMillis();

                notifyListener(SRV_REQ_ID_START_RECORD, SRV_RESULT_SUCCESS);
            }
            catch (Exception e) {
                Log.get().e(e);

                // The camera is relocked here because the unlock above succeeded; stopRecording
                // then stops whichever recorders were already created.
                cam.lock();
                stopRecording(false, true);
                notifyListener(SRV_REQ_ID_START_RECORD, SRV_RESULT_ERROR);
            }

            mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
            mgr.setRingerMode(mUserRingMode);
        }
    }

    public synchronized void stopRecordingAsync() {
        Log.get().method();

        sendMessage(STOP_RECORD);
    }

    /**
     * Public and also reached from the handler and the error paths. It stops audio, then the
     * probe, then video, catching each failure so later steps still run. With playBeep, the ring
     * volume is at maximum during teardown; with notify, a stop success is reported at the end.
     */
    public synchronized void stopRecording(boolean notify, boolean playBeep) {
        Log.get().method();

        AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);

        if (playBeep) {
            mgr.setStreamVolume(AudioManager.STREAM_RING, mgr.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }

        if (mAudioRecorder != null) {
            try {
                mAudioRecorder.stop();
            }
            catch (Exception e) {
                Log.get().e(e);
            }

            mAudioRecorder = null;
        }

        if (mAvccRecorder != null) {
            if (mAvccRequestHandler != null) {
                // Cancels a pending StopAVCCRecord so it cannot run against a recorder released
                // here.
                mHandler.removeCallbacks(mAvccRequestHandler);
            }

            long recordMillis = Calendar.getInstance().getTimeInMillis() - mStartRecordTime;

            // Enforces the minimum length: a recorder started 300 ms ago makes this wait 1000 -
            // 300 = 700 ms. wait releases the monitor, so other synchronized calls can run
            // meanwhile.
            if (recordMillis < MIN_RECORD_TIME) {
                try {
                    synchronized (this) {
                        wait(MIN_RECORD_TIME - recordMillis);
                    }
                }
                catch (InterruptedException e) {
                    Log.get().e(e);
                }
            }

            try {
                mAvccRecorder.stop();
            }
            catch (Exception e) {
                Log.get().e(e);
            }
            try {
                mAvccRecorder.reset();
            }
            catch (Exception e) {
                Log.get().e(e);
            }
            try {
                mAvccRecorder.release();
            }
            catch (Exception e) {
                Log.get().e(e);
            }

            mAvccRecorder = null;

            try {
                // Each recorder's release is followed by a camera lock so the camera is returned
                // to the camera client.
                mCameraWrapper.getCamera().lock();
            }
            catch (Exception e) {
                Log.get().e(e);
            }
        }

        if (mVideoRecorder != null) {
            long recordMillis = Calendar.getInstance().getTimeInMillis() - mStartRecordTime;

            if (recordMillis < MIN_RECORD_TIME) {
                try {
                    synchronized (this) {
                        wait(MIN_RECORD_TIME - recordMillis);
                    }
                }
                catch (InterruptedException e) {
                    Log.get().e(e);
                }
            }

            try {
                mVideoRecorder.stop();
            }
            catch (Exception e) {
                Log.get().e(e);
            }

            mVideoRecorder = null;

            try {
                mCameraWrapper.getCamera().lock();
            }
            catch (Exception e) {
                Log.get().e(e);
            }
        }

        mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
        mgr.setRingerMode(mUserRingMode);

        // Completes a release that unbindSurfaceFromCamera deferred because a recorder was active
        // when it was called.
        if (mNeedToReleaseCamera) {
            try {
                mCameraWrapper.release();
            }
            catch (Exception e) {
                Log.get().e(e);
            }

            mNeedToReleaseCamera = false;
        }

        if (notify) {
            notifyListener(SRV_REQ_ID_STOP_RECORD, SRV_RESULT_SUCCESS);
        }
    }

    public synchronized void forceStopAsync() {
        Log.get().method();

        sendMessage(FORCE_STOP);
    }

    /**
     * Stops without a notification or beep. Since both recorders are then null,
     * unbindSurfaceFromCamera releases the camera immediately instead of deferring.
     */
    private void forceStop() {
        Log.get().method();

        stopRecording(false, false);

        unbindSurfaceFromCamera();
    }

    /**
     * Only stores the arguments and queues CHANGE_CAMERA; the previous view reference is cleared
     * first.
     */
    public synchronized void changeCameraAsync(int displayRotation, TextureView textureView, int bitrate, boolean toogle) {
        Log.get().method();

        if (mTextureView != null) {
            mTextureView.clear();
        }

        mTextureView = new WeakReference<TextureView>(textureView);

        mDisplayRotation = displayRotation;
        mBitrate = bitrate;
        mToogleCamera = toogle;

        sendMessage(CHANGE_CAMERA);
    }

    /**
     * Restarts only the video recorder, leaving mAudioRecorder running. It requires the stored
     * view even when toogle is false, stops the old recorder after MIN_RECORD_TIME, and starts a
     * new one at mBitrate. The ring is muted throughout and restored on every path.
     */
    private synchronized void changeVideoRecorder() {
        Log.get().method();

        if (mTextureView == null || mTextureView.get() == null) {
            notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_ERROR);
            return;
        }

        AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);

        mgr.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

        if (mVideoRecorder != null) {
            long recordMillis = Calendar.getInstance().getTimeInMillis() - mStartRecordTime;

            if (recordMillis < MIN_RECORD_TIME) {
                try {
                    synchronized (this) {
                        wait(MIN_RECORD_TIME - recordMillis);
                    }
                }
                catch (InterruptedException e) {
                    Log.get().e(e);
                }
            }

            try {
                mVideoRecorder.stop();
            }
            catch (Exception e) {
                Log.get().e(e);
                // When the old recorder fails to stop, settings are restored and the method
                // returns with that recorder still in mVideoRecorder and the camera still
                // unlocked.
                mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
                mgr.setRingerMode(mUserRingMode);
                notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_ERROR);

                return;
            }

            if (mCameraWrapper != null) {
                mCameraWrapper.getCamera().lock();
            }
        }

        if (mCameraWrapper == null) {
            notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_ERROR);
        }
        else {
            // When toggling, the camera wrapper is set up again on the view's surface; the view
            // reference is then consumed so it is not reused.
            if (mToogleCamera) {
                if (mTextureView != null) {
                    TextureView textureView = mTextureView.get();

                    if (textureView != null) {
                        mCameraWrapper.setup(mDisplayRotation, textureView.getSurfaceTexture(), true);
                    }

                    mTextureView.clear();
                    mTextureView = null;
                }
            }

            Camera cam = mCameraWrapper.getCamera();
            YTLiveStream stream = YTLiveStream.load();
            YTCamera cameraModel = YTCamera.load();

            try {
                mgr.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

                // The camera was locked after the old recorder stopped, so it must be unlocked
                // again for the new recorder.
                cam.unlock();

                mVideoRecorder = new VideoRecorderStream();
                mVideoRecorder.setCamera(cam);
                mVideoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mVideoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mVideoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mVideoRecorder.setVideoSize(cameraModel.getCameraWidth(), cameraModel.getHeight());
                mVideoRecorder.setVideoFrameRate(stream.getVideoFPS());
                mVideoRecorder.setVideoEncodingBitRate(mBitrate);

                mVideoRecorder.prepare();
                mVideoRecorder.start();

                mStartRecordTime = Calendar.getInstance().getTimeInMillis();

                notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_SUCCESS);
            }
            catch (Exception e) {
                Log.get().e(e);

                notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_ERROR);
            }
        }

        mgr.setStreamVolume(AudioManager.STREAM_RING, mUserSoundVolume, 0);
        mgr.setRingerMode(mUserRingMode);
    }

    /**
     * Builds a fresh Message whose Bundle holds the request id and result; a RemoteException from
     * a dead client is only logged.
     */
    private synchronized void notifyListener(int requestId, int requestResult) {
        Log.get().method();

        if (mListener != null) {
            Message answer = Message.obtain();

            answer.getData().putInt(REQ_ID, requestId);
            answer.getData().putInt(REQ_RESULT, requestResult);

            Messenger messenger = mListener.get();

            if (messenger != null) {
                try {
                    messenger.send(answer);
                }
                catch (RemoteException e) {
                    Log.get().e(e);
                }
            }
        }
    }

    /**
     * Runs directly on the caller's thread, not through the handler. The wrapper becomes the
     * view's SurfaceTextureListener, so it receives that surface's lifecycle callbacks;
     * textureView must not be null.
     */
    public synchronized void bindSurfaceToCamera(int displayRotation, TextureView textureView, boolean toogle) {
        Log.get().method();

        if (mCameraWrapper != null) {
            mCameraWrapper.setup(displayRotation, textureView.getSurfaceTexture(), toogle);
            textureView.setSurfaceTextureListener(mCameraWrapper);
        }
    }

    /**
     * While either recorder is active, only a flag is set and stopRecording performs the release
     * later.
     */
    public synchronized void unbindSurfaceFromCamera() {
        Log.get().method();

        if (mVideoRecorder != null || mAvccRecorder != null) {
            mNeedToReleaseCamera = true;
        }
        else {
            if (mCameraWrapper != null) {
                mCameraWrapper.release();
            }
        }
    }

    /**
     * Stores the view and rotation for switchCamera; unlike changeCameraAsync, it keeps the
     * current bitrate and toggle flag.
     */
    public synchronized void switchCameraAsync(int displayRotation, TextureView textureView) {
        Log.get().method();

        if (mTextureView != null) {
            mTextureView.clear();
        }

        mTextureView = new WeakReference<TextureView>(textureView);

        mDisplayRotation = displayRotation;

        sendMessage(SWITCH_CAMERA);
    }

    /**
     * Reconfigures the camera on the view's surface and reapplies resolution without touching any
     * recorder. The view reference is consumed, and success is reported under the change-camera id
     * even when no setup ran.
     */
    private synchronized void switchCamera() {
        Log.get().method();

        if (mTextureView != null) {
            TextureView textureView = mTextureView.get();

            if (mCameraWrapper != null && textureView != null) {
                mCameraWrapper.setup(mDisplayRotation, textureView.getSurfaceTexture(), true);
                mCameraWrapper.changeCameraResolution();
            }

            mTextureView.clear();
            mTextureView = null;
        }

        notifyListener(SRV_REQ_ID_CHANGE_CAMERA, SRV_RESULT_SUCCESS);
    }

    public synchronized void toggleLightModeAsync() {
        Log.get().method();

        sendMessage(TOOGLE_LIGHT);
    }

    /**
     * Success is reported even when the wrapper is already gone.
     */
    private synchronized void toggleLightMode() {
        Log.get().method();

        if (mCameraWrapper != null) {
            mCameraWrapper.toggleLightMode();
        }

        notifyListener(SRV_REQ_ID_TOOGLE_LIGHT, SRV_RESULT_SUCCESS);
    }

    /**
     * Runs synchronously on the caller's thread and returns null after shutdown.
     */
    public synchronized YTLiveStream.StreamSize changeCameraResolution() {
        Log.get().method();

        return mCameraWrapper != null ? mCameraWrapper.changeCameraResolution() : null;
    }

    /**
     * Zoom errors are logged and otherwise ignored.
     */
    public synchronized void startSmoothZoom(int value) {
        Log.get().method();

        try {
            if (mCameraWrapper != null) {
                mCameraWrapper.getCamera().startSmoothZoom(value);
            }
        }
        catch (Exception e) {
            Log.get().e(e);
        }
    }

    /**
     * Not synchronized; returns whatever recorder is current, which is null when idle.
     */
    public StreamProvider getVideoProvider() {
        return mVideoRecorder;
    }

    public StreamProvider getAudioProvider() {
        return mAudioRecorder;
    }

    /**
     * Captures the values that every stop and restart path writes back, so it should run before
     * recording changes the ring stream.
     */
    public synchronized void storeSoundVolumeLevel() {
        AudioManager mgr = (AudioManager) ApplicationLive.getContext().getSystemService(Context.AUDIO_SERVICE);
        mUserSoundVolume = mgr.getStreamVolume(AudioManager.STREAM_RING);
        mUserRingMode = mgr.getRingerMode();
    }

    public synchronized int getCurrentBitrate() {
        return mBitrate;
    }

    /**
     * Returns true at once when the wrapper already holds an open camera; otherwise the outcome
     * depends on whether a new instance can be opened.
     */
    public synchronized boolean isCameraAvailable() {
        if (mCameraWrapper == null) {
            return false;
        }

        if (mCameraWrapper.getCamera() != null) {
            return true;
        }

        // probe by opening a camera instance and releasing it right away
        Camera cam = mCameraWrapper.getCameraInstance();

        if (cam != null) {
            cam.release();
            return true;
        }

        return false;
    }

    /**
     * Marker event posted by GetAvccData once parsing ends.
     */
    public static class ResultGetAvccData {
    }

    /**
     * Called by EventBus on the main thread once setListener has registered the service; it
     * reports probe completion to the listener.
     */
    public void onEventMainThread(ResultGetAvccData event) {
        notifyListener(SRV_REQ_ID_RECORD_AVCC, SRV_RESULT_SUCCESS);
    }
}
