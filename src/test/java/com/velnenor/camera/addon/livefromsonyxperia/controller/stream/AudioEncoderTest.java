/*
 * Checks AudioEncoder's output both as RTMP audio messages and as samples written to an MP4 muxer.
 * setUp registers an AAC encoder and an audio source that fills every read with 0x11, and tearDown
 * removes both. The test runs the encoder through prepare, the sequence header from getFirstFrame,
 * startRecording, two frames, stopRecording, and what it yields once stopped.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.red5.server.net.rtmp.event.AudioData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The device's AAC encoder is Robolectric's pass-through codec (output = the PCM fed in), its
 * microphone a source of constant non-zero samples; 44.1 kHz stereo as YTLiveStream gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class AudioEncoderTest {
    /**
     * One AAC frame is 1024 samples × 2 channels × 2 bytes each, which is 4096 bytes.
     */
    private static final int FRAME_BYTES = 1024 * 2 * 2;
    /**
     * Integer division gives 1024 × 1000000 / 44100 = 23219 µs; the fraction is dropped.
     */
    private static final long FRAME_US = 1024 * 1000000L / 44100;

    @Before
    public void setUp() {
        // Both codec buffers hold one frame, so each encoded frame is exactly FRAME_BYTES long.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every requested byte is set to 0x11 and the full size is reported as read, so
                // frames are never short and never silent.
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    private static byte[] bytes(AudioData msg) {
        ByteBuffer buffer = msg.getData().buf();
        // Copies the bytes from the buffer's position to its limit.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    @Test
    public void sequenceHeaderThenRawFramesWithTimestampsAndMuxedSamples() throws IOException {
        AudioEncoder encoder = new AudioEncoder();
        encoder.prepare();

        // Sequence header: AAC tag byte, packet type 0, AudioSpecificConfig LC / 44.1 kHz / 2 ch.
        AudioData first = encoder.getFirstFrame();
        // Timestamp 0 puts the header ahead of every raw frame.
        assertEquals(0, first.getTimestamp());
        assertArrayEquals(new byte[] {(byte) 0xAF, 0x00, 0x12, 0x10}, bytes(first));

        encoder.startRecording();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio.mp4");
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The muxer needs a track and a call to start() before the second frame writes a sample to
        // it.
        int track = muxer.addTrack(encoder.getFormat());
        muxer.start();

        // Raw frames: packet type 1, the encoder's frame, times in microseconds from one frame
        // before the first, the message's in milliseconds.
        AudioData frame1 = new AudioData();
        // With index 0 and a null muxer this frame is only returned, not muxed, which is why the
        // file holds a single frame.
        long time1 = encoder.getFrameData(frame1, 0, null, false);
        AudioData frame2 = new AudioData();
        long time2 = encoder.getFrameData(frame2, track, muxer, false);
        muxer.stop();
        // Worked numbers: the first frame is at 23219 µs and the second at 46438 µs; the messages'
        // timestamps are 23 ms and 46 ms by integer division.
        assertEquals(FRAME_US, time1);
        assertEquals(2 * FRAME_US, time2);
        assertEquals(FRAME_US / 1000, frame1.getTimestamp());
        assertEquals(2 * FRAME_US / 1000, frame2.getTimestamp());
        byte[] data = bytes(frame2);
        // The two header bytes plus one 4096-byte frame give 4098 bytes.
        assertEquals(2 + FRAME_BYTES, data.length);
        assertArrayEquals(new byte[] {(byte) 0xAF, 0x01, 0x11, 0x11}, Arrays.copyOf(data, 4));
        // Robolectric's muxer writes the samples' bytes as they come: one frame went in.
        byte[] muxed = Files.readAllBytes(file.toPath());
        // The muxed file equals the message without its two header bytes, that is, the frame
        // alone.
        assertArrayEquals(Arrays.copyOfRange(data, 2, data.length), muxed);

        encoder.stopRecording();
        AudioData afterStop = new AudioData();
        // Once stopped, getFrameData returns time 0 and leaves the message empty, and getFormat
        // returns null.
        assertEquals(0, encoder.getFrameData(afterStop, 0, null, false));
        assertEquals(0, bytes(afterStop).length);
        assertNull(encoder.getFormat());
    }
}
