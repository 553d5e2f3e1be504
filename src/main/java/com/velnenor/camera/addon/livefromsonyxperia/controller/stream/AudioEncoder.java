package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.red5.server.net.rtmp.event.AudioData;

/**
 * Records the microphone with AudioRecord, encodes it to AAC-LC and repackages each output frame
 * as an RTMP audio payload (AAC tag byte, packet type, raw frame), for the stream and optionally a
 * muxer. The caller pulls: each getFrameData feeds the encoder with microphone samples and returns
 * at most one frame.
 */
public class AudioEncoder {
    private static final int TIMEOUT_USEC = 10000;  // 10[msec]
    /**
     * AAC frames hold 1024 samples per channel; the encoder is fed a frame's worth at a time.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Sampling frequency indexes of the AudioSpecificConfig (ISO 14496-3).
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * FLV audio tag byte: AAC, 44 kHz, 16 bit, stereo (always so for AAC), then the packet type.
     */
    private static final byte PREFIX_AUDIO_CONFIG[] = {(byte) 0xAF, (byte) 0x00};
    private static final byte PREFIX_AUDIO_FRAME[] = {(byte) 0xAF, (byte) 0x01};

    protected final Object mSync = new Object();
    private MediaCodec mMediaCodec;
    private AudioRecord mAudioRecord;
    private final int mSampleRate;
    private final int mChannels;
    private byte[] mPcm;

    private volatile boolean mIsCapturing;
    private volatile boolean mRequestStop;
    private volatile boolean mIsGettingFrame;
    /**
     * Input timestamps run on the count of samples fed since the first one, so they have no gaps.
     */
    private long mInputStartTime = 0;
    private long mInputSamples = 0;
    private long mStartTime = 0;
    private MediaCodec.BufferInfo mBufferInfo;

    public AudioEncoder() {
        Log.get().method();

        mSampleRate = YTLiveStream.load().getAudioSampleRate();
        mChannels = YTLiveStream.load().getAudioChannels();
        synchronized (mSync) {
            mBufferInfo = new MediaCodec.BufferInfo();
        }
    }

    /**
     * Creates and starts the AAC encoder and the microphone recorder at the live stream's rates.
     */
    public void prepare() throws IOException {
        Log.get().method();

        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mSampleRate, mChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, YTLiveStream.load().getAudioBitrate());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * 2 * mChannels);
        Log.get().d("format: " + format);
        mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        final int channelConfig = mChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        mPcm = new byte[SAMPLES_PER_FRAME * 2 * mChannels];
        final int minSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // Whole frames, at least four and more than the minimum.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(4, minSize / mPcm.length + 1) * mPcm.length);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IOException("AudioRecord could not be initialized");
        }
        Log.get().d("prepare finishing");
    }

    public void startRecording() {
        Log.get().method();
        mRequestStop = false;
        mIsGettingFrame = false;
        if (mAudioRecord != null) {
            mAudioRecord.startRecording();
        }
        mIsCapturing = true;
    }

    /**
     * Returns at most one frame per call, written into audioMsg. While mute is set the encoder is
     * fed silence in place of the microphone. The result is microseconds since mStartTime, or 0
     * once release has cleared mBufferInfo.
     */
    public long getFrameData(final AudioData audioMsg, final int trackIndex,
            final MediaMuxer muxer, final boolean mute) {
        if (mIsCapturing && (mMediaCodec != null)) {
            try {
                mIsGettingFrame = true;

                ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
                // Counts consecutive empty polls, as VideoEncoder does.
                int counter = 0;
                while (mIsCapturing) {
                    feedInput(mute);
                    int encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (++counter > 5) {
                            break;
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.get().d("INFO_OUTPUT_BUFFERS_CHANGED");
                        encoderOutputBuffers = mMediaCodec.getOutputBuffers();
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.get().d("INFO_OUTPUT_FORMAT_CHANGED");
                    } else if (encoderStatus < 0) {
                        Log.get().d("AudioEncoder:getFrameData: unexpected result from encoder#dequeueOutputBuffer: " + encoderStatus);
                    } else {
                        byte[] output = null;
                        final ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                        if (encoderOutputBuffer == null) {
                            throw new RuntimeException(
                                    "encoderOutputBuffer " + encoderStatus + " was null");
                        }

                        // The AudioSpecificConfig goes out once, from getFirstFrame.
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.get().d("AudioEncoder:getFrameData: BUFFER_FLAG_CODEC_CONFIG");
                            mBufferInfo.size = 0;
                        }

                        if (mBufferInfo.size != 0) {
                            if (mStartTime == 0) {
                                // Shift the start back by one frame, as VideoEncoder does.
                                mStartTime = mBufferInfo.presentationTimeUs - getFramePeriodUs();
                            }

                            if (muxer != null) {
                                muxer.writeSampleData(trackIndex, encoderOutputBuffer, mBufferInfo);
                            }
                            counter = 0;

                            output = new byte[PREFIX_AUDIO_FRAME.length + mBufferInfo.size];
                            System.arraycopy(PREFIX_AUDIO_FRAME, 0, output, 0, PREFIX_AUDIO_FRAME.length);
                            encoderOutputBuffer.position(mBufferInfo.offset);
                            encoderOutputBuffer.get(output, PREFIX_AUDIO_FRAME.length, mBufferInfo.size);

                            if (audioMsg != null) {
                                // Milliseconds since mStartTime, truncated to int.
                                audioMsg.setTimestamp((int) ((mBufferInfo.presentationTimeUs - mStartTime) / 1000));
                                audioMsg.setData(output);
                            }
                        }
                        mMediaCodec.releaseOutputBuffer(encoderStatus, false);

                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mIsCapturing = false;
                            break;
                        }
                        if (output != null) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.get().e(e);
            } finally {
                mIsGettingFrame = false;
                if (mRequestStop) {
                    release();
                }
            }
        }
        return mBufferInfo != null ? (mBufferInfo.presentationTimeUs - mStartTime) : 0;
    }

    /**
     * Reads one frame's worth of samples from the microphone (zeroed while muted) into a free input
     * buffer of the encoder, if it has one.
     */
    private void feedInput(final boolean mute) {
        final int index = mMediaCodec.dequeueInputBuffer(0);
        if (index < 0) {
            return;
        }
        int read = mAudioRecord != null ? mAudioRecord.read(mPcm, 0, mPcm.length) : 0;
        if (read < 0) {
            Log.get().d("AudioEncoder:feedInput: AudioRecord#read failed: " + read);
            read = 0;
        }
        if (mute) {
            Arrays.fill(mPcm, 0, read, (byte) 0);
        }
        if (mInputStartTime == 0) {
            mInputStartTime = System.nanoTime() / 1000;
        }
        final long presentationTimeUs = mInputStartTime + mInputSamples * 1000000L / mSampleRate;
        mInputSamples += read / (2 * mChannels);

        final ByteBuffer inputBuffer = mMediaCodec.getInputBuffers()[index];
        inputBuffer.clear();
        inputBuffer.put(mPcm, 0, read);
        mMediaCodec.queueInputBuffer(index, 0, read, presentationTimeUs, 0);
    }

    private long getFramePeriodUs() {
        return SAMPLES_PER_FRAME * 1000000L / mSampleRate;
    }

    public void stopRecording() {
        Log.get().method();

        synchronized (mSync) {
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

    /**
     * Releases the recorder, then the codec. After this, getFrameData does nothing and returns 0.
     */
    private void release() {
        Log.get().method();

        mIsCapturing = false;
        if (mAudioRecord != null) {
            try {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mAudioRecord.release();
            } catch (Exception e) {
                Log.get().e(e);
            }
            mAudioRecord = null;
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                Log.get().e(e);
            }
            mMediaCodec = null;
        }

        mBufferInfo = null;
    }

    /**
     * AAC sequence header with timestamp 0: the tag byte, packet type 0 and the 2-byte
     * AudioSpecificConfig of the encoder's settings. Example: 44.1 kHz stereo gives AF 00 12 10.
     */
    public AudioData getFirstFrame() {
        Log.get().method();
        int frequencyIndex = 0;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == mSampleRate) {
                frequencyIndex = i;
            }
        }
        // 5 bits object type (2 = AAC LC), 4 bits frequency index, 4 bits channel configuration.
        final int config = (MediaCodecInfo.CodecProfileLevel.AACObjectLC << 11) | (frequencyIndex << 7) | (mChannels << 3);
        final byte[] data = {PREFIX_AUDIO_CONFIG[0], PREFIX_AUDIO_CONFIG[1],
                (byte) ((config >> 8) & 0xFF), (byte) (config & 0xFF)};

        final AudioData audioMsg = new AudioData();
        audioMsg.setTimestamp(0);
        audioMsg.setData(data);
        return audioMsg;
    }

    public MediaFormat getFormat() {
        Log.get().method();
        // Null before prepare and after release.
        return mMediaCodec != null ? mMediaCodec.getOutputFormat() : null;
    }
}
