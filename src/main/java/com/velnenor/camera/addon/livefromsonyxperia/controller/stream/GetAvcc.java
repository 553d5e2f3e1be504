/*
 * Records a short audio and video sample with the two encoders and muxes it into an MP4 file in
 * the app's files directory. It then scans that file for the avcC box and stores the box payload
 * in the saved YTCamera under the current live stream's format id. The encoders start in the
 * constructor; execute() waits, muxes, tears everything down and extracts, and onPostExecute
 * reports the outcome on the default EventBus as a GetAVCCSampleEvent. The file path is fixed, so
 * each run writes to the same file.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import android.media.MediaMuxer;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GetAvcc extends AsyncCommand {
    
    /**
     * Posted once per run with the value returned by execute(), which is true only when avcC data
     * was found and saved.
     */
    public static final class GetAVCCSampleEvent {
        public final boolean mSuccess;
        public GetAVCCSampleEvent(boolean success) {
            mSuccess = success;
        }
    }
    
    private static final String VIDEO_PATH = ApplicationLive.getContext().getFilesDir().getAbsolutePath() + "/avcc.mp4";

    private EventBus mEventBus = EventBus.getDefault();

    private AudioEncoder mAudioEncoder = null;
    private long mAudioTimestamp = 0;
    private VideoEncoder mVideoEncoder = null;
    private long mVideoTimestamp = 0;

    /**
     * The encoders are created and started here so they are already capturing when execute() runs;
     * a failing prepare or start is only logged, and execute() still proceeds.
     */
    public GetAvcc() {
        Log.get().method();
        // Prepare encoders
        mAudioEncoder = new AudioEncoder();
        try {
            mAudioEncoder.prepare();
            mAudioEncoder.startRecording();
        } catch (IOException e1) {
            Log.get().e(e1);
        }
        
        mVideoEncoder = new VideoEncoder();
        try {
            mVideoEncoder.prepare();
            mVideoEncoder.startRecording();
        } catch (IOException e) {
            Log.get().e(e);
        }
    }


    @Override
    protected boolean execute() {
        Log.get().method();
        mEventBus.post(new FragmentHome.ShowDebugMessageEvent("AVCC - Recording sample"));
        
        // Let the encoders record for a moment first
        try {
            // Gives the encoders a second of capture before their formats are added to the muxer.
            Thread.sleep(1000);
        } catch (InterruptedException e2) {
            Log.get().e(e2);
        }

        MediaMuxer mediaMuxer = null;
        int audioTrack = 0;
        int videoTrack = 0;
        try {
            mediaMuxer = new MediaMuxer(VIDEO_PATH, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer requires every track to be added before start(); the returned indices are
            // passed to getFrameData so each encoder writes to its own track.
            videoTrack = mediaMuxer.addTrack(mVideoEncoder.getFormat());
            audioTrack = mediaMuxer.addTrack(mAudioEncoder.getFormat());
            mediaMuxer.start();
        } catch (IOException e) {
            Log.get().e(e);
        }

        long encodingTimestamp = 0;
        // Whichever stream has the lower last timestamp is fed next, so audio and video are
        // written in roughly interleaved order; both branches set encodingTimestamp from the audio
        // timestamp, so the loop ends once that reaches 500000 or on the first exception.
        while (encodingTimestamp < 500 * 1000) {
            try {
                if(mVideoTimestamp <= mAudioTimestamp) {
                    mVideoTimestamp = mVideoEncoder.getFrameData(null, videoTrack, mediaMuxer);
                    encodingTimestamp = mAudioTimestamp;
                }
                else {
                    mAudioTimestamp = mAudioEncoder.getFrameData(null, audioTrack, mediaMuxer, false);
                    encodingTimestamp = mAudioTimestamp;
                }
            } catch (Exception e) {
                Log.get().e(e);
                break;
            }
        }

        // The encoders are stopped and nulled before the muxer is stopped; MediaMuxer.stop()
        // finishes writing the MP4, so the file is complete before it is scanned.
        if(mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
            mAudioEncoder = null;
        }
        if(mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;
        }
        if(mediaMuxer != null) {
            mediaMuxer.stop();
            mediaMuxer.release();
        }
        
        try {
            Thread.sleep(500);
        } catch (InterruptedException e2) {
            Log.get().e(e2);
        }
        
        return extractAvccData();
    }
    
    /**
     * Returns false when the file is missing, no avcC box is found, the computed size is not
     * positive, or the payload read returns nothing or throws.
     */
    private boolean extractAvccData() {
        Log.get().method();
        mEventBus.post(new FragmentHome.ShowDebugMessageEvent("AVCC - Extract data"));
        boolean success = false;
        File file = new File(VIDEO_PATH);
        if(file.exists()) {
            int avcCSize = 0;
            byte [] nextByte = new byte [1];
            byte [] window = new byte [8];
            FileInputStream in = null;
            try {
                in = new FileInputStream (file);
                // Slide an 8 byte window over the file until the "avcC" box type is found;
                // the four bytes before it hold the box size
                while(in.read(nextByte) != -1) {
                    window[0] = window[1];
                    window[1] = window[2];
                    window[2] = window[3];
                    window[3] = window[4];
                    window[4] = window[5];
                    window[5] = window[6];
                    window[6] = window[7];
                    window[7] = nextByte[0];
                    if(window[4] == 0x61
                            && window[5] == 0x76
                            && window[6] == 0x63
                            && window[7] == 0x43)
                    {
                        // The box size is the four big-endian bytes before the type and includes
                        // the 8 header bytes, so subtracting 8 gives the payload length; for
                        // example 00 00 00 2A gives 42 - 8 = 34.
                        avcCSize = (window[0] & 0xff) * 0x1000000 + (window[1] & 0xff) * 0x10000 + (window[2] & 0xff) * 0x100 + (window[3] & 0xff) - 8;
                        break;
                    }
                }
                
                Log.get().d("avcC frame size: " + avcCSize);
                if (avcCSize > 0) {
                    // The stream is positioned just after the box type, so this read starts at the
                    // avcC payload.
                    byte [] data = new byte [avcCSize];
                    if (in.read(data) > 0) {
                        YTCamera camera = YTCamera.load();
                        // The data is stored under the format id of the currently saved live
                        // stream, and the camera is then persisted.
                        camera.setAvccData(data, YTLiveStream.load().getFormatId());
                        camera.save();
                        success = true;
                    }
                }
            } catch (IOException e) {
                Log.get().e(e);
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.get().e(e);
                    }
                }
            }
        }
        return success;
    }
    
    @Override
    protected void onPostExecute(boolean success) {
        Log.get().method();
        mEventBus.post(new GetAVCCSampleEvent(success));
    }

}
