/*
 * Drives an Android H.264 MediaCodec encoder that takes frames from an input Surface and
 * repackages each encoded frame as an RTMP VideoData payload: a two-byte header, a three-byte
 * millisecond gap and a four-byte length. Calls go: constructor, then prepare to configure and
 * start the codec and create the surface, then setEglContext to hand that surface to the render
 * handler, then startRecording. After that, frameAvailableSoon runs per drawn frame while
 * getFrameData is called repeatedly, pulling one packet each time. getFirstFrame builds the
 * configuration packet from stored avcC bytes. mRequestStop and mIsGettingFrame let stopRecording
 * hand release over to getFrameData when a drain is under way.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.view.Surface;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.component.glutils.RenderHandler;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.red5.server.net.rtmp.event.VideoData;

public class VideoEncoder {
    private static final int TIMEOUT_USEC = 10000;  // 10[msec]
    /**
     * Width of the big-endian length field written in front of the payload; the same four bytes
     * are subtracted from the encoder's buffer size.
     */
    private static final int PREFIX_VIDEO_FRAME_SIZE = 4;        //Bytes
    /**
     * Width of the big-endian gap to the previous frame in milliseconds, so it can hold gaps up to
     * 16,777,215 ms.
     */
    private static final int PREFIX_VIDEO_FRAME_PERIOD_SIZE = 3; //Bytes
    /**
     * Monitor used by the constructor, frameAvailableSoon and stopRecording; notifyAll on it wakes
     * any thread waiting on this object.
     */
    protected final Object mSync = new Object();
    private final EventBus mEventBus;
    private MediaCodec mMediaCodec;
    private RenderHandler mRenderHandler;
    private Surface mSurface;

    private boolean mIsEOS;
    private volatile boolean mIsCapturing;
    private volatile boolean mRequestStop;
    /**
     * True only while getFrameData is draining; stopRecording checks it to choose between
     * releasing at once and leaving release to getFrameData's finally block.
     */
    private volatile boolean mIsGettingFrame;
    /**
     * Microsecond base for outgoing timestamps; zero means no non-empty frame has been seen yet,
     * and it is set once per instance.
     */
    private long mStartTime = 0;
    private long mPrevFrameTime = 0;
    /**
     * Reused for every dequeue; release sets it to null, which the return of getFrameData checks.
     */
    private MediaCodec.BufferInfo mBufferInfo;

    private static final byte PREFIX_VIDEO_FRAME[] = {(byte) 0x27, (byte) 0x01};
    private static final byte PREFIX_VIDEO_KEYFRAME[] = {(byte) 0x17, (byte) 0x01};

    public VideoEncoder() {
        Log.get().method();

        mEventBus = EventBus.getDefault();

        mRenderHandler = RenderHandler.createHandler("MediaVideoEncoder");
        synchronized (mSync) {
            // create BufferInfo here for effectiveness(to reduce GC)
            mBufferInfo = new MediaCodec.BufferInfo();
        }
    }

    public void prepare() throws IOException {
        Log.get().method();

        mIsEOS = false;
        // Width comes from getCameraWidth and height from getHeight of the loaded camera settings.
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, YTCamera.load().getCameraWidth(),
                YTCamera.load().getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bitrate is the stream's minimum video bitrate.
        format.setInteger(MediaFormat.KEY_BIT_RATE, YTLiveStream.load().getMinVideoBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, YTLiveStream.load().getVideoFPS());
        // Asks the encoder for a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        Log.get().d("format: " + format);
        mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // get Surface for encoder input
        // this method only can call between #configure and #start
        mSurface = mMediaCodec.createInputSurface();    // API >= 18
        mMediaCodec.start();
        Log.get().d("prepare finishing");
    }

    public void startRecording() {
        Log.get().method();
        // Clears the stop flags so that a later stopRecording is accepted, then announces this
        // encoder on the default EventBus.
        mIsCapturing = true;
        mRequestStop = false;
        mIsGettingFrame = false;
        mEventBus.post(new VideoEncoderUpdateEvent(this));
    }

    /**
     * Fills videoMsg with at most one encoded frame and returns the last dequeued presentation
     * time minus mStartTime in microseconds, or 0 once release has cleared mBufferInfo.
     */
    public long getFrameData(final VideoData videoMsg, final int trackIndex,
            final MediaMuxer muxer) {
        // Does nothing unless startRecording ran and the codec exists; the return still reads
        // mBufferInfo.
        if (mIsCapturing && (mMediaCodec != null)) {
            try {
                mIsGettingFrame = true;

                ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
                int counter = 0;
                while (mIsCapturing) {
                    int encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo,
                            TIMEOUT_USEC);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // give up after several empty polls unless end of stream is expected
                        if (!mIsEOS && ++counter > 5) {
                            // With 10 ms timeouts, six empty polls in a row (about 60 ms) end the
                            // call with no data; counter resets only after a non-empty frame.
                            break;
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.get().d("INFO_OUTPUT_BUFFERS_CHANGED");
                        // The array is refreshed because the indexes from dequeueOutputBuffer
                        // refer to the current buffer array.
                        encoderOutputBuffers = mMediaCodec.getOutputBuffers();
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.get().d("INFO_OUTPUT_FORMAT_CHANGED");
                    } else if (encoderStatus < 0) {
                        Log.get().d("VideoEncoder:getFrameData: unexpected result from encoder#dequeueOutputBuffer: " + encoderStatus);
                    } else {
                        byte[] output = null;
                        final ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                        if (encoderOutputBuffer == null) {
                            throw new RuntimeException(
                                    "encoderOutputBuffer " + encoderStatus + " was null");
                        }

                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.get().d("VideoEncoder:getFrameData: BUFFER_FLAG_CODEC_CONFIG");
                            // Codec-config buffers get size 0 so they skip packet building and are
                            // only released, and the loop keeps polling.
                            mBufferInfo.size = 0;
                        }

                        if (mBufferInfo.size != 0) {
                            // Example: a first pts of 1,000,000 µs gives mStartTime 967,000, so
                            // this frame gets timestamp 33 ms and a gap of 33.
                            if (mStartTime == 0) {
                                // Shift the start back by one frame (33 ms)
                                mStartTime = mBufferInfo.presentationTimeUs - 33000;
                                mPrevFrameTime = mStartTime;
                            }

                            if (muxer != null) {
                                // write encoded data to muxer
                                muxer.writeSampleData(trackIndex, encoderOutputBuffer, mBufferInfo);
                            }
                            counter = 0;
                            // Example: size 1000 gives bufferSize 996 and a 1005-byte output:
                            // prefix at 0-1, gap at 2-4, length at 5-8, and the 1000 copied bytes
                            // at 5-1004, whose first four the length then overwrites.
                            final int bufferSize = mBufferInfo.size - PREFIX_VIDEO_FRAME_SIZE;
                            int currentIndex = 0;

                            output = new byte[PREFIX_VIDEO_FRAME_PERIOD_SIZE + PREFIX_VIDEO_FRAME.length + PREFIX_VIDEO_FRAME_SIZE + bufferSize];

                            encoderOutputBuffer.position(mBufferInfo.offset);
                            // Copies the whole encoded buffer starting at index 5, just after the
                            // prefix and gap slots.
                            encoderOutputBuffer.get(output, PREFIX_VIDEO_FRAME.length + PREFIX_VIDEO_FRAME_PERIOD_SIZE, mBufferInfo.size);
                            byte[] prefix = PREFIX_VIDEO_FRAME;
                            // Index 9 is the first payload byte after the four that the length
                            // field replaces.
                            if (output[PREFIX_VIDEO_FRAME.length + PREFIX_VIDEO_FRAME_PERIOD_SIZE + PREFIX_VIDEO_FRAME_SIZE] == (byte) 0x65) {
                                //The nalu type should be 65 in case of IDR sample, we need to put a keyframe indication
                                prefix = PREFIX_VIDEO_KEYFRAME;
                            }
                            for (int i = 0; i < prefix.length; i++) {
                                output[currentIndex++] = prefix[i];
                            }

                            //Put the period between this frame and previous frame
                            final long diffTime = mBufferInfo.presentationTimeUs - mPrevFrameTime;
                            // The gap is turned from µs to ms by integer division and stored
                            // big-endian in three bytes; for example 33,366 µs becomes 33.
                            output[currentIndex++] = (byte) ((diffTime / 1000 >>> 16) & 0xFF);
                            output[currentIndex++] = (byte) ((diffTime / 1000 >>> 8) & 0xFF);
                            output[currentIndex++] = (byte) ((diffTime / 1000) & 0xFF);
                            mPrevFrameTime = mBufferInfo.presentationTimeUs;

                            //This is actually nalu size
                            output[currentIndex++] = (byte) ((bufferSize >>> 24) & 0xFF);
                            output[currentIndex++] = (byte) ((bufferSize >>> 16) & 0xFF);
                            output[currentIndex++] = (byte) ((bufferSize >>> 8) & 0xFF);
                            output[currentIndex++] = (byte) ((bufferSize) & 0xFF);

                            if (videoMsg != null) {
                                // Milliseconds since mStartTime, truncated to int.
                                videoMsg.setTimestamp((int) ((mBufferInfo.presentationTimeUs - mStartTime) / 1000));
                                videoMsg.setData(output);
                            }
                        }
                        // Released even when no packet was built, so the codec can reuse the
                        // buffer.
                        mMediaCodec.releaseOutputBuffer(encoderStatus, false);

                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mIsCapturing = false;
                            break;      // out of while
                        }

                        // Stops after one packet; the caller must call again for the next one.
                        if (output != null) {
                            break;      // out of while
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including the null-buffer check above, is logged and not rethrown.
                Log.get().e(e);
            } finally {
                mIsGettingFrame = false;
                // A stopRecording that came in during the drain skipped release, so release runs
                // here.
                if (mRequestStop) {
                    release();
                }
            }
        }
        // release() clears mBufferInfo
        return mBufferInfo != null ? (mBufferInfo.presentationTimeUs - mStartTime) : 0;
    }

    /**
     * Return true, if a new frame image is available
     *
     * @return boolean
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            // Refuses frames once capture has ended or a stop was requested.
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mSync.notifyAll();
        }
        return true;
    }

    public boolean frameAvailableSoon(final float[] tex_matrix, final float[] mvp_matrix) {
        final boolean result = frameAvailableSoon();
        if (result) {
            // Draws only when the encoder still accepts frames.
            mRenderHandler.draw(tex_matrix, mvp_matrix);
        }
        return result;
    }

    public void stopRecording() {
        Log.get().method();

        synchronized (mSync) {
            // Repeated calls return here, so this method triggers release at most once.
            if (mRequestStop) {
                return;
            }
            mRequestStop = true;
            if (!mIsGettingFrame) {
                release();
            }
            mSync.notifyAll();
        }
    }

    private void release() {
        Log.get().method();

        // Frees the surface and render handler first, then stops and releases the codec; codec
        // errors are logged so the events below are still posted.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mRenderHandler != null) {
            mRenderHandler.release();
            mRenderHandler = null;
        }

        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            } catch (Exception e) {
                Log.get().e(e);
            }
        }

        mBufferInfo = null;

        // Listeners get a null encoder first, then the finished event.
        mEventBus.post(new VideoEncoderUpdateEvent(null));
        mEventBus.post(new VideoEncoderFinishedEvent());
    }

    public void setEglContext(final EGLContext shared_context, final int tex_id) {
        if (mRenderHandler != null) {
            // mSurface is assigned only in prepare, so before prepare the surface passed is null.
            mRenderHandler.setEglContext(shared_context, tex_id, mSurface, true);
        }
    }

    public VideoData getFirstFrame() throws IOException {
        Log.get().method();
        final byte[] avccData = YTCamera.load().getAvccData();
        // One header byte plus four zero bytes come before the avcC bytes; 40 bytes of avcC data
        // give a 45-byte packet.
        byte[] data = new byte[1 + 4 + avccData.length];
        int currentIndex = 0;
        data[currentIndex++] = (byte) 0x17; //Keyframe
        data[currentIndex++] = 0x00;
        data[currentIndex++] = 0x00;
        data[currentIndex++] = 0x00;
        data[currentIndex++] = 0x00;
        for (final byte b : avccData) {
            data[currentIndex++] = b;
        }
        // Hex dump of the packet, logged at error level.
        StringBuilder result = new StringBuilder();
        for (final byte b : data) {
            result.append(String.format("0x%02X ", b));
        }
        Log.get().e(result.toString());

        final VideoData videoMsg = new VideoData();
        videoMsg.setTimestamp(0);
        videoMsg.setData(data);
        return videoMsg;
    }

    public MediaFormat getFormat() {
        Log.get().method();
        // Null before prepare and after release.
        return mMediaCodec != null ? mMediaCodec.getOutputFormat() : null;
    }

    /**
     * Carries the active encoder, or null once released.
     */
    public static final class VideoEncoderUpdateEvent {
        public final VideoEncoder mEncoder;

        public VideoEncoderUpdateEvent(final VideoEncoder encoder) {
            mEncoder = encoder;
        }
    }

    /**
     * Posted right after the null update event when release finishes.
     */
    public static final class VideoEncoderFinishedEvent {
    }
}
