/*
 * Records AVC video with MediaRecorder into an in-process pipe and reads back length-prefixed NAL
 * units, wrapping each in a tag for a StreamProvider consumer. Its lifecycle matches the audio
 * stream: the constructor makes the pipe and the frame period, prepare targets the write end,
 * start opens the read end, and stop tears everything down. Before frames are read, skipHeader
 * scans the MP4 output up to the first mdat box and drops the first unit there. getFirstFrame
 * builds the opening packet from YTCamera's avcC data.
 */
package com.velnenor.camera.addon.livefromsonyxperia.stream;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.yt.stream.StreamProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoRecorderStream extends MediaRecorder implements StreamProvider {

    private static final byte[] PREFIX_VIDEO_KEYFRAME = new byte[] {
            (byte)0x17, (byte)0x01
    };

    private static final byte[] PREFIX_VIDEO_FRAME = new byte[] {
            (byte)0x27, (byte)0x01
    };

    private static final int BUFFER_SIZE = 250000;
    private static final String SOCKET_NAME =
            "com.velnenor.camera.addon.livefromsonyxperia.localsocket";
    private static int MDAT_HEADER_SIZE = 12;
    private static int MDAT_DATA_SIZE = 8;
    private static int FRAME_HEADER_SIZE = 4;
    private final float mFramePeriod;
    private ParcelFileDescriptor mParcelRead;
    private ParcelFileDescriptor mParcelWrite;
    private final byte[] FRAME_PERIOD = new byte[3];
    private InputStream mInputStream = null;

    private volatile boolean mRunning = false;

    public VideoRecorderStream() {
        Log.get().method();

        try {
            ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createPipe();
            mParcelRead = new ParcelFileDescriptor(parcelFileDescriptors[0]);
            mParcelWrite = new ParcelFileDescriptor(parcelFileDescriptors[1]);
        } catch (IOException e) {
            // Only logged; both descriptors then stay null.
            Log.get().e(e);
        }

        // At 30 fps this gives 33.33 ms; the truncated 33 is stored big-endian in three bytes as
        // 0x00 0x00 0x21, and every frame carries these bytes.
        mFramePeriod = 1000f / YTLiveStream.load().getVideoFPS();
        long duration = (long) mFramePeriod;
        FRAME_PERIOD[0] = (byte) ((duration >>> 16) & 0x00FF);
        FRAME_PERIOD[1] = (byte) ((duration >>> 8) & 0x00FF);
        FRAME_PERIOD[2] = (byte) (duration & 0x00FF);


    }

    @Override
    public void prepare() throws java.lang.IllegalStateException, IOException {
        Log.get().method();

        setOutputFile(mParcelWrite.getFileDescriptor());
        super.prepare();
    }

    @Override
    public void start() {
        Log.get().method();

        super.start();
        mRunning = true;
        mInputStream = new FileInputStream(mParcelRead.getFileDescriptor());
    }

    public void stop() {
        Log.get().method();

        // Same teardown order as the audio stream: stop polling, close the pipe, then stop, reset
        // and release the recorder, each step in its own try.
        mRunning = false;
        try {
            mInputStream.close();
        } catch (Exception e) {
            Log.get().e(e);
        }
        try {
            mParcelRead.close();
        } catch (Exception e) {
            Log.get().e(e);
        }
        try {
            mParcelWrite.close();
        } catch (Exception e) {
            Log.get().e(e);
        }
        try {
            super.stop();
        } catch (Exception e) {
            Log.get().e(e);
        }
        try {
            super.reset();
        } catch (Exception e) {
            Log.get().e(e);
        }
        try {
            super.release();
        } catch (Exception e) {
            Log.get().e(e);
        }

    }

    public void skipHeader() throws IOException, InterruptedException {
        Log.get().method();

        byte[] data = new byte[1];

        while (mRunning) {
            // Sleeps once for 500 ms when fewer than 12 bytes are buffered and then reads anyway;
            // each one-byte read blocks until data arrives.
            if (mInputStream.available() < (MDAT_HEADER_SIZE)) {
                Thread.sleep(500);
            }
            mInputStream.read(data);

            // Matches "mdat" one byte at a time; any mismatch moves the scan on to the next byte.
            if (data[0] != 'm') {
                continue;
            }
            mInputStream.read(data);

            if (data[0] != 'd') {
                continue;
            }
            mInputStream.read(data);

            if (data[0] != 'a') {
                continue;
            }
            mInputStream.read(data);

            if (data[0] != 't') {
                continue;
            }
            byte[] mdat_size = new byte[MDAT_DATA_SIZE];
            // These are the 8 bytes after "mdat": a 4-byte big-endian length, then the first 4
            // bytes of that unit, so index 4 is its first NAL byte.
            mInputStream.read(mdat_size);
            // 'A' or 'e' for AVC frame
            if ((mdat_size[4] == 'e') || (mdat_size[4] == 'A')) {
                int size = ((mdat_size[0] & 0x000000FF) << 24) |
                        ((mdat_size[1] & 0x000000FF) << 16) |
                        ((mdat_size[2] & 0x000000FF) << 8) |
                        (mdat_size[3] & 0x000000FF);
                Log.get().e("Skip first frame. Frame size: " + size);
                // Discards the rest of that unit: 4 of its bytes are already read, so a length of
                // 1200 leaves 1196. Either way the scan stops after the first mdat.
                if (size > 0) {
                    byte[] badframe = new byte[size];
                    readData(badframe, 0, (size - 4));
                }
            }
            break;

        }
    }


    public float getFramePeriod() {
        return mFramePeriod;
    }

    public byte[] getFrame () throws IOException {

        byte[] data = null;
        // Returns null without waiting when fewer than 4 bytes are buffered, so callers have to
        // poll.
        if (mRunning && (mInputStream.available() >= FRAME_HEADER_SIZE)) {
            byte[] head = new byte[FRAME_HEADER_SIZE];
            readData(head, 0, FRAME_HEADER_SIZE);

            // Big-endian NAL length; 00 00 13 88 gives 5000.
            int size = ((head[0] & 0x000000FF) << 24) |
                    ((head[1] & 0x000000FF) << 16) |
                    ((head[2] & 0x000000FF) << 8) |
                    (head[3] & 0x000000FF);

            if ((size <= 0) || (size > 1048576)) {
                throw new IOException("Invalid frame size. Size: 0x" + Integer.toHexString(size));
            }
            // Layout is 2 prefix bytes, 3 frame-period bytes, then the 4-byte length copied back,
            // so the payload keeps its length prefix; 5000 payload bytes give a 5009-byte array
            // with the NAL at index 9.
            int prefix_size = PREFIX_VIDEO_FRAME.length + FRAME_PERIOD.length + FRAME_HEADER_SIZE;
            data = new byte[size + prefix_size];
            // The payload is read first, at its final offset, because the keyframe test needs its
            // first byte; the prefix is filled in front of it afterwards.
            readData(data, prefix_size, size);
            int idx = 0;
            // First NAL byte: 'A' marks a non-keyframe
            boolean isKeyFrame = (data[prefix_size] != 'A');
            if (isKeyFrame) {
                // Keyframe
                for (byte b : PREFIX_VIDEO_KEYFRAME) {
                    data[idx++] = b;
                }
            } else {
                // Non-keyframe
                for (byte b : PREFIX_VIDEO_FRAME) {
                    data[idx++] = b;
                }
            }
            // Add frame period
            for (byte b : FRAME_PERIOD) {
                data[idx++] = b;
            }
            for (byte b : head) {
                data[idx++] = b;
            }
        }
        return data;
    }

    /**
     * Same polling as the audio reader, but every 500 ms, taking what the pipe holds each time, as a
     * NAL unit can be larger than the pipe. It returns with the buffer unfilled once mRunning turns
     * false.
     */
    private void readData(byte[] data, int offset, int size) {

        // The loop ends once size reaches 0; I/O errors and interrupts are logged and the loop
        // tries again.
        while (mRunning && size > 0) {
            try {
                if (mInputStream.available() > 0) {
                    int read = mInputStream.read(data, offset, Math.min(size, mInputStream.available()));
                    offset += read;
                    size -= read;
                } else {
                    Log.get().e("Waiting for more data. Needed: " + size + "bytes "
                            + "available: " + mInputStream.available() + "bytes");
                    Thread.sleep(500);
                }
            } catch (IOException e) {
                Log.get().e(e);
            } catch (InterruptedException e) {
                Log.get().e(e);
            }
        }
    }

    /**
     * Builds a new array on each call: 1 isKeyFrame byte, 4 IsDecoderCfg zero bytes, then the avcC
     * bytes, so 40 bytes of avcC give 45. YTCamera is reloaded every time.
     */
    public synchronized byte[] getFirstFrame() throws IOException {
        Log.get().method();

        byte[] avcc = YTCamera.load().getAvccData();
        byte[] header = new byte[avcc.length + 5];

        byte[] isKeyFrame = {(byte)0x17};
        byte[] IsDecoderCfg = {0x00, 0x00, 0x00, 0x00};
        int idx = 0;
        for (byte b : isKeyFrame) {
            header[idx++] = b;
        }
        for (byte b : IsDecoderCfg) {
            header[idx++] = b;
        }
        for (byte b : avcc) {
            header[idx++] = b;
        }
        return header;

    }
}
