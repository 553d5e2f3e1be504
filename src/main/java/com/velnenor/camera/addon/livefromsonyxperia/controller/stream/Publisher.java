/*
 * Streams camera video and microphone audio to an RTMP server and can also record the same frames
 * to a numbered MP4 file on external storage. prepare() builds the two encoders and the client,
 * and startStream() launches PublisherThread, which connects, sends metadata and first frames,
 * starts the encoders and then pushes frames in timestamp order until stopped or disconnected. The
 * event bus delivers the client's ready and force-stop events, and setMute() can change mute while
 * the thread runs; these writes go through volatile flags guarded by mSync. checkQuality(), called
 * from outside, compares bytes produced by the loop with bytes the app actually transmitted and
 * posts a QualityEvent.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import android.media.MediaMuxer;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.StatFs;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.object.Serializer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.message.RTMPMessage;

public class Publisher {

    /**
     * Folder for recorded MP4 files; getNewFileName() creates it when absent.
     */
    public static final String VIDEO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/XPERIA/LIVE_ON_YOUTUBE/";

    /**
     * The loop disconnects once the video timestamp exceeds this value.
     */
    private static final int MAX_TIME = 2140000000;
    /**
     * Minimum free external-storage bytes, 50,000,000, for recording to stay on.
     */
    private static final long MIN_50MB = 50000000;

    /**
     * Frames speed quality check
     */
    private static final int TOTAL_SAMPLES = 15;
    /**
     * Failed samples needed within one window of more than TOTAL_SAMPLES checks to report bad
     * quality.
     */
    private static final int THRESHOLD_FAIL_QUALITY = 7;
    /**
     * Percentage of produced bytes not yet transmitted above which one sample counts as failed.
     */
    private static final int THRESHOLD_RATE_QUALITY = 30;

    /**
     * Lock for flag updates; each update calls notifyAll so any waiter on it wakes.
     */
    private final Object mSync = new Object();
    private EventBus mEventBus = EventBus.getDefault();
    private PublisherThread mPublisherThread = null;
    private PublishClient mRtmpClient = null;

    /**
     * Volatile so PublisherThread sees changes made from the main thread and event handlers
     * without locking.
     */
    private volatile boolean mIsConnected;
    private volatile boolean mIsRunning = true;
    private volatile boolean mIsMute;
    /**
     * Loaded once in prepare(); a muxer is only created when this is true.
     */
    private volatile boolean mCanCreateFile;

    /**
     * Encoders
     */
    private AudioEncoder mAudioEncoder = null;
    /**
     * Last frame timestamps; the loop always sends whichever stream is behind.
     */
    private long mAudioTimestamp = 0;
    private VideoEncoder mVideoEncoder = null;
    private long mVideoTimestamp = 0;

    /**
     * Quality check
     */
    private long mCreatedBytes = 0;
    /**
     * Running total of frame payload bytes pushed by the loop, and its value at the previous
     * quality check.
     */
    private long mCreatedOffset = 0;
    private long mSentBytes = 0;
    private long mSentOffset = 0;
    private int mQualitySamples = 0;
    private int mQualityFail = 0;

    /**
     * Must run before startStream(), since the thread uses the encoders and the client built here.
     */
    public void prepare() {
        Log.get().method();

        //Init video encoder
        try {
            // An encoder that fails to prepare is left null, so the thread's first-frame step
            // throws and the connection fails.
            mVideoEncoder = new VideoEncoder();
            mVideoEncoder.prepare();
        } catch (IOException e) {
            Log.get().e(e);
            mVideoEncoder = null;
        }

        //Init audio encoder
        try {
            mAudioEncoder = new AudioEncoder();
            mAudioEncoder.prepare();
        } catch (IOException e) {
            Log.get().e(e);
            mAudioEncoder.stopRecording();
            mAudioEncoder = null;
        }

        // Mute and file-saving preferences are read once per prepare().
        mIsMute = YTAppData.load().mIsMute;
        mCanCreateFile = YTAppData.load().mEnabledInternalStorage;
        mIsConnected = false;
        mRtmpClient = new PublishClient();
    }

    /**
     * Registers for the client's events first, so a ready event cannot arrive before this object
     * is subscribed.
     */
    public void startStream() {
        Log.get().method();
        EventBus.getDefault().register(this);
        if(mPublisherThread == null) {
            mPublisherThread = new PublisherThread();
            mPublisherThread.start();
        }
    }

    /**
     * Clearing mIsRunning ends the thread loop on its next pass; release() then reports success.
     */
    public void stopStream() {
        Log.get().method();
        EventBus.getDefault().unregister(this);
        mEventBus.post(new FragmentHome.ShowDebugMessageEvent("RTMP - Stop connection"));
        synchronized (mSync) {
            mIsRunning = false;
            mSync.notifyAll();
        }
    }

    /**
     * The thread passes !mIsRunning, so isSuccess is true only when stopStream() ended the loop,
     * and false after a timeout, a forced stop or an error.
     */
    private void release(boolean isSuccess) {
        Log.get().method();

        // Clearing the thread reference lets a later startStream() create a new thread.
        mPublisherThread = null;

        if(mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;
        }
        if(mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
            mAudioEncoder = null;
        }
        if(mRtmpClient != null) {
            try {
                mRtmpClient.disconnect();
            } catch (Exception e) {
                Log.get().e(e);
            }
            mRtmpClient = null;
        }
        // The error message is posted only on failure, while ConnectFinishedEvent is always posted
        // with the result.
        if(!isSuccess) {
            mEventBus.post(new FragmentHome.ShowDebugMessageEvent("RTMP - Error: Connection closed"));
        }
        mEventBus.post(new ConnectFinishedEvent(isSuccess));
    }

    /**
     * Event notification.
     */
    public void onEventMainThread(PublishClient.RTMPReadyEvent event) {
        Log.get().d("Publisher:onEventMainThread(RTMPReadyEvent)");
        // Sets the flag that the thread polls during its 10 second connection wait and in its main
        // loop.
        synchronized (mSync) {
            mIsConnected = true;
            mSync.notifyAll();
        }
    }
    /**
     * Clearing mIsConnected makes the thread leave its loop and release with a failure result.
     */
    public void onEventMainThread(PublishClient.RTMPForceStopEvent event) {
        Log.get().d("Publisher:onEventMainThread(RTMPForceStopEvent)");
        synchronized (mSync) {
            mIsConnected = false;
            mSync.notifyAll();
        }
        Log.get().e("Force close from RTMP connection");
    }

    /**
     * Takes effect on the next audio frame, because the loop passes mIsMute to every audio read.
     */
    public void setMute(boolean isMute) {
        Log.get().method();
        synchronized (mSync) {
            mIsMute = isMute;
            mSync.notifyAll();
        }
    }

    /**
     * Build video meta data message
     */
    private RTMPMessage getFileMeta() {
        // Starts at 50 bytes and auto-expands, because the AMF map's size depends on the settings.
        IoBuffer buf = IoBuffer.allocate(50);
        buf.setAutoExpand(true);
        Output out = new Output(buf);
        out.writeString("onMetaData");
        Map<Object, Object> props = new HashMap<Object, Object>();

        //Load camera and stream settings
        YTCamera ytCamera = YTCamera.load();
        YTLiveStream ytLiveStream = YTLiveStream.load();
        byte[] sps = ytCamera.getAvccData();

        //Fill meta information
        props.put("width", ytCamera.getCameraWidth());
        props.put("height", ytCamera.getHeight());
        props.put("videocodecid", "avc1");
        // Profile and level are taken from bytes 1 and 3 of the camera's AVC configuration data,
        // so that array must hold at least four bytes.
        props.put("avcprofile", sps[1]);
        props.put("avclevel", sps[3]);
        props.put("videoframerate", ytLiveStream.getVideoFPS());
        props.put("audiocodecid", "mp4a");
        props.put("audiosamplerate", ytLiveStream.getAudioSampleRate());
        props.put("audiochannels", ytLiveStream.getAudioChannels());
        props.put("aacaot", 1);

        out.writeMap(props);
        // Flip sets the limit to the bytes written, so Notify reads only the encoded string and
        // map.
        buf.flip();
        IRTMPEvent onMetaData = new Notify(buf);
        // Timestamp 0 places the metadata ahead of every frame.
        onMetaData.setTimestamp(0);
        return RTMPMessage.build(onMetaData);
    }

    /**
     * Reset frame rate quality check
     */
    private void resetQualityCheck(){
        // Called once on connect so the first quality window starts clean.
        mQualitySamples = 0;
        mQualityFail = 0;
        mCreatedBytes = 0;
        mCreatedOffset = 0;
        mSentBytes = 0;
        // Takes the app's current transmit counter as the baseline, so the first check measures
        // traffic since connect rather than everything sent earlier.
        if (TrafficStats.getUidTxBytes(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED) {
            mSentOffset = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        }
    }

    /**
     * Check frame rate quality and post the result on the event bus
     */
    public void checkQuality() {
        Log.get().method();
        // When per-UID traffic stats are unsupported, no QualityEvent is ever posted.
        if (TrafficStats.getUidTxBytes(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED) {
            mEventBus.post(new QualityEvent(isQualityOK()));
        }
    }

    /**
     * Returns false only on the check that closes a window, when at least 7 of its samples failed;
     * every other call returns true.
     */
    private boolean isQualityOK() {
        boolean isOk = true;
        mSentBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());

        //Calculate bytes since last check
        long sentBytes = mSentBytes - mSentOffset;
        // Offsets advance on every call, so each sample covers only the interval since the
        // previous check.
        mSentOffset = mSentBytes;
        long createdBytes = mCreatedBytes - mCreatedOffset;
        // Example: 0 bytes produced with 500 sent gives 1 byte, a quality of -49,900 and no
        // failure.
        if(createdBytes == 0) createdBytes = 1; //Avoid division with zero!
        mCreatedOffset = mCreatedBytes;

        //Check if there is a problem with the upload
        int quality = (int)((createdBytes - sentBytes) * 100 / createdBytes);
        // Example: 1000 bytes produced and 600 sent gives (400*100)/1000 = 40, which exceeds 30
        // and counts as a failure; sending more than was produced gives a negative value.
        if(quality > THRESHOLD_RATE_QUALITY) mQualityFail++;

        //Detect problem
        mQualitySamples++;
        // A window closes on the 16th sample, because the test is greater than 15.
        if(mQualitySamples > TOTAL_SAMPLES) {
            if(mQualityFail >= THRESHOLD_FAIL_QUALITY) {
                isOk = false;
            }
            mQualitySamples = 0;
            mQualityFail = 0;
        }

        //Debug block
        if(mCreatedBytes > 0) {
            // Shown only after some frame data has been produced; byte counts are divided by 1024.
            mEventBus.post(new FragmentHome.ShowDebugMessageEvent("Created: "+(createdBytes/1024L)+"k/s Send: "+(sentBytes/1024L)+"k/s Delta:"+quality+"% "));
        }

        return isOk;
    }

    /**
     * Picks one more than the highest number found among names containing MOV_ and .mp4, for
     * example MOV_0007.mp4 and MOV_0012.mp4 give MOV_0013.mp4.
     */
    private String getNewFileName() {
        Log.get().method();
        int movieCount = 0;
        File dir = new File(VIDEO_PATH);
        if(dir.exists()) {
            for(File file: dir.listFiles()) {
                String name = file.getName();
                int start = name.indexOf("MOV_");
                int end = name.indexOf(".mp4");
                if(start >= 0 && end > 0) {
                    try {
                        // Names whose text between the markers is not an integer, or whose .mp4
                        // comes before MOV_, throw here and are logged and skipped.
                        int num = Integer.parseInt(name.substring(start + 4, end));
                        if(num > movieCount) movieCount = num;
                    }catch (Exception e) {
                        Log.get().e(e);
                    }
                }
            }
        } else {
            // A new folder yields MOV_0001.mp4.
            dir.mkdirs();
        }
        // %04d pads to four digits; counts above 9999 simply print wider.
        return VIDEO_PATH + String.format(Locale.US, "MOV_%04d.mp4", (movieCount+1));
    }

    private boolean hasFreeSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long bytesAvailable = stat.getAvailableBytes();
        // Checked again every recording interval, so saving can switch off mid-stream.
        if(bytesAvailable < MIN_50MB) {
            Log.get().e("Less than 50MB of free space.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the whole session on its own thread: connect, handshake, start encoders, frame loop,
     * release, then finish the MP4 file.
     */
    private class PublisherThread extends Thread {

        @Override
        public void run() {
            Log.get().d("Starting connection with YouTube");
            MediaMuxer mediaMuxer = null;
            int videoTrack = 0;
            int audioTrack = 0;
            long timestamp = 0L;
            // Frame timestamps are divided by 1000 to compare with milliseconds below, so they are
            // microseconds: the first storage check comes once video passes 30,000, then every
            // 2,000,000 (2 s).
            long checkTimestamp = 30*1000L;
            boolean isSaveEnabled = false;
            String videoPath = null;

            // Connect with YouTube
            mRtmpClient.connect();

            // Create timeout
            long connectionTimeout = System.currentTimeMillis() + 10*1000;
            while (!mIsConnected && System.currentTimeMillis() < connectionTimeout) continue;

            // Order matters: metadata first, then the first video frame, then the first audio
            // frame, all before the encoders start recording. An exception here (also an encoder
            // that failed to prepare) leaves the loop unentered and ends as a failure.
            if(mIsRunning && mIsConnected) {
                // Encoders are not recording yet, so the first frames come from what prepare() set
                // up.
                try {
                    //Send video meta data to YouTube
                    mRtmpClient.pushMessage(getFileMeta());

                    // Video first data
                    IRTMPEvent firstFrame = mVideoEncoder.getFirstFrame();
                    RTMPMessage frameMessage = RTMPMessage.build(firstFrame);
                    mRtmpClient.pushMessage(frameMessage);

                    // Audio first data
                    firstFrame = mAudioEncoder.getFirstFrame();
                    frameMessage = RTMPMessage.build(firstFrame);
                    mRtmpClient.pushMessage(frameMessage);
                } catch (Exception e) {
                    Log.get().e(e);
                    mIsConnected = false;
                }
            }

            // Start encoders
            if(mIsRunning && mIsConnected) {
                // Recording starts only after the first frames were pushed.
                if(mAudioEncoder != null) mAudioEncoder.startRecording();
                if(mVideoEncoder != null) mVideoEncoder.startRecording();
            }

            // Notify connection result
            if(mIsRunning && mIsConnected) {
                // The quality baseline is taken only on success, just before ConnectEvent is
                // posted.
                resetQualityCheck();
                mEventBus.post(new ConnectEvent());
                mEventBus.post(new FragmentHome.ShowDebugMessageEvent("RTMP - Connected"));
            } else {
                // Any failure path logs the timeout message, including a stop or a handshake
                // error, and the loop below is then skipped.
                Log.get().e("Could not connect with RTMP server - TIMEOUT");
            }

            // Wall-clock time of the first video read, used to measure drift against media time.
            long timestampInit = 0;

            Log.get().d("========================== PublisherThread:started ==========================");
            // Each pass sends one frame, video when its timestamp is not ahead of audio's (ties
            // and the first pass go to video), which keeps the outgoing stream ordered by
            // timestamp.
            while (mIsRunning && mIsConnected) {
                try {

                    //Check which type to use next
                    if(mVideoTimestamp <= mAudioTimestamp) {

                        //Get first timestamp to check how long is actually running
                        if(timestampInit == 0) timestampInit = Calendar.getInstance().getTimeInMillis();
                        // Uses the previous frame's timestamp; example: 10,000 ms since start with
                        // a media time of 7,500,000 gives 10,000 - 7,500 = 2,500, above the 2,000
                        // limit.
                        long stretch = Calendar.getInstance().getTimeInMillis() - timestampInit - (timestamp/1000L);

                        //Init video object
                        VideoData mediaData = new VideoData();

                        //Read current frame data from buffer
                        if(isSaveEnabled) {
                            // While saving, the same frame is also written to the muxer on its
                            // video track.
                            mVideoTimestamp = mVideoEncoder.getFrameData(mediaData, videoTrack, mediaMuxer);
                        } else {
                            // Without saving, a track of 0 and a null muxer are passed, and the
                            // encoder only fills the RTMP packet.
                            mVideoTimestamp = mVideoEncoder.getFrameData(mediaData, 0, null);
                        }
                        timestamp = mVideoTimestamp;
                        // Media running more than 2 s behind the wall clock ends the stream, and
                        // this frame is not pushed.
                        if(stretch > 2000L) {
                            mIsConnected = false;
                        } else {
                            //Push data to YouTube
                            mRtmpClient.pushMessage(RTMPMessage.build(mediaData));
                            // Buffer capacity is what the quality check counts as produced bytes.
                            mCreatedBytes += mediaData.getData().capacity();
                        }
                    }
                    else {
                        //Init audio object
                        AudioData mediaData = new AudioData();

                        //Read current frame data from buffer
                        if(isSaveEnabled) {
                            // Mute is passed per frame, so setMute() takes effect without
                            // restarting the encoder.
                            mAudioTimestamp = mAudioEncoder.getFrameData(mediaData, audioTrack, mediaMuxer, mIsMute);
                        } else {
                            mAudioTimestamp = mAudioEncoder.getFrameData(mediaData, 0, null, mIsMute);
                        }
                        timestamp = mAudioTimestamp;

                        //Push data to YouTube
                        mRtmpClient.pushMessage(RTMPMessage.build(mediaData));
                        // Audio frames have no drift check; only video frames test the stretch.
                        mCreatedBytes += mediaData.getData().capacity();
                    }

                    // Storage and recording are checked only when video time passes
                    // checkTimestamp, not on every frame.
                    if(mVideoTimestamp > checkTimestamp) {
                        // When free space drops under 50 MB, frames stop going to an open muxer,
                        // which stays open until the end.
                        isSaveEnabled = hasFreeSpace();
                        // A muxer is created at most once per session.
                        if(isSaveEnabled && mediaMuxer == null && mCanCreateFile) {
                            try {
                                videoPath = getNewFileName();
                                mediaMuxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                                // Both tracks must be added before start(), video first then
                                // audio, with indexes kept for the frame reads.
                                videoTrack = mediaMuxer.addTrack(mVideoEncoder.getFormat());
                                audioTrack = mediaMuxer.addTrack(mAudioEncoder.getFormat());
                                // Frames reach the muxer only after start(); isSaveEnabled is set
                                // only once setup succeeds.
                                mediaMuxer.start();
                                isSaveEnabled = true;
                                Log.get().d("========================== MediaMuxer:started ==========================");
                            } catch (IOException e) {
                                Log.get().e(e);
                                // After a failed setup the muxer is discarded and saving stays off
                                // for this pass; a later check may try again.
                                if(mediaMuxer != null) {
                                    try {
                                        mediaMuxer.stop();
                                        mediaMuxer.release();
                                    } catch (Exception e1) {
                                        Log.get().e(e1);
                                    }
                                    mediaMuxer = null;
                                }
                                isSaveEnabled = false;
                            }
                        }
                        // The next check comes 2,000,000 after the current video timestamp.
                        checkTimestamp = mVideoTimestamp + 2000000L;
                    }

                    //Disconnect if there is timestamp problem
                    if(mVideoTimestamp > MAX_TIME) {
                        // The loop ends and release() reports failure unless a stop was already
                        // requested.
                        mIsConnected = false;
                    }
                } catch (Exception e) {
                    // Any exception while reading or pushing a frame ends the session instead of
                    // skipping the frame.
                    Log.get().e(e);
                    mIsConnected = false;
                }
            }

            //Disconnect from YouTube
            release(!mIsRunning);

            // The file is finished only after the stream is released and the encoders are stopped,
            // so no further frames arrive.
            if(mediaMuxer != null) {
                try {
                    // Posted before stop(), which writes the file's index and can take time.
                    mEventBus.post(new SaveVideoEvent());
                    mediaMuxer.stop();
                    mediaMuxer.release();
                    Log.get().d("========================== MediaMuxer:finished ==========================");
                    // Posted only when stop() succeeded; on failure the muxer is released and no
                    // path is reported.
                    mEventBus.post(new SaveVideoFinishedEvent(videoPath));
                } catch (Exception e) {
                    Log.get().e(e);
                    mediaMuxer.release();
                }
            }

            Log.get().d("========================== PublisherThread:finished ==========================");
        }
    }

    /**
     * Events
     */
    public static class SaveVideoEvent {
        /**
         * Posted just before the MP4 file is finalized.
         */
        public SaveVideoEvent() {
            super();
        }
    }
    /**
     * Carries the path of the finished MP4 file.
     */
    public static class SaveVideoFinishedEvent {
        public final String mVideoPath;
        public SaveVideoFinishedEvent(String videoPath) {
            super();
            mVideoPath = videoPath;
        }
    }
    /**
     * Posted once the handshake succeeded and the encoders are recording.
     */
    public static class ConnectEvent {
        public ConnectEvent() {
            super();
        }
    }
    /**
     * Posted by release() at the end of every session; mSuccess is true when the stream was
     * stopped on request.
     */
    public static class ConnectFinishedEvent {
        public final boolean mSuccess;
        public ConnectFinishedEvent(boolean success) {
            super();
            mSuccess = success;
        }
    }
    /**
     * Result of checkQuality(); mSuccess is false when too many recent samples showed the upload
     * falling behind.
     */
    public static class QualityEvent {
        public final boolean mSuccess;
        public QualityEvent(boolean success) {
            super();
            mSuccess = success;
        }
    }
}
