/*
 * Records audio with MediaRecorder into one end of an in-process pipe and reads the other end back
 * as ADTS AAC frames for a StreamProvider consumer. The constructor creates the pipe and the frame
 * period, prepare points the recorder at the write end, start begins recording and opens the read
 * end, and stop tears everything down. getFrame parses one frame at a time and wraps its payload
 * behind a fixed prefix. mRunning is volatile, so a stop from another thread ends the polling in
 * readData.
 */
package com.velnenor.camera.addon.livefromsonyxperia.stream;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.yt.stream.StreamProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AudioRecorderStream extends MediaRecorder implements StreamProvider {

    private static final byte[] FIRST_FRAME = new byte[] {
            (byte)0xAF, (byte)0x00, (byte)0x12, (byte)0x08, (byte)0x06
    };

    private static final byte[] PREFIX_AUDIO_FRAME = new byte[] {
            (byte)0xAF, (byte)0x01
    };

    private static final int BUFFER_SIZE = 100000;

    private static final int HEADER_SIZE = 7;

    private static final int CRC_SIZE = 2;

    private static final String SOCKET_NAME =
            "com.velnenor.camera.addon.livefromsonyxperia.localsocket";
    private final float mFramePeriod;
    private ParcelFileDescriptor mParcelRead;
    private ParcelFileDescriptor mParcelWrite;
    private final String mFileName;
    private InputStream mInputStream = null;

    private volatile boolean mRunning = false;

    public AudioRecorderStream() {
        Log.get().method();

        try {
            ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createPipe();
            mParcelRead = new ParcelFileDescriptor(parcelFileDescriptors[0]);
            mParcelWrite = new ParcelFileDescriptor(parcelFileDescriptors[1]);
        } catch (IOException e) {
            // The failure is only logged, and both descriptor fields then stay null.
            Log.get().e(e);
        }

        // With a 44100 Hz sample rate the frame period below comes to about 23.2 ms.
        mFileName = SOCKET_NAME + Calendar.getInstance().getTimeInMillis();

        // 1024 samples per frame: frame period [ms] = 1024 * 1000 / sample rate
        mFramePeriod = (float) 1024000 / YTLiveStream.load().getAudioSampleRate();
    }

    @Override
    public void prepare() throws java.lang.IllegalStateException, IOException {
        Log.get().method();

        // Must come before super.prepare, because MediaRecorder needs an output before it can
        // prepare; the recorder then writes into the pipe instead of a file.
        setOutputFile(mParcelWrite.getFileDescriptor());
        super.prepare();


    }

    @Override
    public void start() {
        Log.get().method();

        super.start();
        // mRunning turns true only after the recorder has started, so getFrame returns null until
        // then.
        mRunning = true;
        mInputStream = new FileInputStream(mParcelRead.getFileDescriptor());
    }

    public void stop() {
        Log.get().method();

        // Cleared first so that any readData loop stops polling. Each later step has its own try,
        // so one failure doesn't skip the rest; after release the object can't be reused.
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

    public float getFramePeriod() {
        return mFramePeriod;
    }

    /**
     * Reads one ADTS frame, drops its header and CRC and returns the payload
     * behind the audio frame prefix.
     */
    @Override
    public byte[] getFrame() throws IOException {
        byte[] data = null;
        if (mRunning) {
            byte[] head = new byte[HEADER_SIZE];
            readData(head, 0, HEADER_SIZE);

            // 13-bit ADTS frame length, which includes the 7-byte header: head[3]&3 = 0, head[4] =
            // 0x2E and top bits of head[5] = 6 give 46*8+6 = 374, minus 7 leaves 367.
            int size = ((head[3] & 0x03) * 2048) + ((head[4] & 0xFF) * 8) + ((head[5] & 0xE0) / 32) - HEADER_SIZE;

            if ((size <= 0) || (size > 1048576)) {
                throw new IOException("Invalid frame size. Size: 0x" + Integer.toHexString(size));
            }

            // Check CRC protection (protection_absent bit cleared)
            boolean crcProtected = ((head[1] & 0x01) == 0);
            if (crcProtected) {
                // If the two CRC bytes can't be skipped, the method returns null with the header
                // already consumed; otherwise the 367 of the example drops to 365.
                long skipped = mInputStream.skip(CRC_SIZE);
                if (skipped != CRC_SIZE) {
                    return data;
                }
                size -= CRC_SIZE;
            }

            // The 2-byte prefix comes first, so 365 payload bytes give a 367-byte array.
            data = new byte[size + PREFIX_AUDIO_FRAME.length];
            int idx = 0;
            for (byte b : PREFIX_AUDIO_FRAME) {
                data[idx++] = b;
            }
            readData(data, idx, size);
        }
        return data;
    }

    private void readData(byte[] data, int offset, int size) {
        // Waits until the whole request is readable, polling once a second, then reads it in one
        // call. If mRunning turns false first, it returns and leaves the buffer unfilled; I/O
        // errors are logged and the loop tries again.
        while (mRunning) {
            try {
                if (mInputStream.available() >= size) {
                    mInputStream.read(data, offset, size);
                    break;
                } else {
                    Log.get().e("Waiting for more data. Needed: " + size + "bytes " + "available: " + mInputStream.available() + "bytes");
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                Log.get().e(e);
            } catch (InterruptedException e) {
                Log.get().e(e);
            }
        }
    }

    @Override
    public void skipHeader() {
    }

    public synchronized byte[] getFirstFrame() throws IOException {
        Log.get().method();

        // Returns a copy, so callers can't alter the shared constant.
        return FIRST_FRAME.clone();
    }

}
