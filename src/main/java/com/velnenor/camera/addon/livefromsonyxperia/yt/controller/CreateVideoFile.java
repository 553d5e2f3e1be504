/*
 * Records a live stream's received video and audio frames into an MP4 file under the external
 * storage directory, passing each frame to MP4Header so it can build the container header. A
 * caller takes a name from getNewFileName, builds the object, calls create or resume before any
 * write, and calls close at the end. Video payloads go straight to the file, while audio payloads
 * wait in a memory buffer. Each time the summed video time reaches 100000, the video block and
 * audio block are closed in the header and the buffered audio is appended after the video. Writing
 * stops for good once free space falls below 50 MB.
 */
package com.velnenor.camera.addon.livefromsonyxperia.yt.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class CreateVideoFile {
    /**
     * Threshold used by hasFreeSpace in create, resume and at every block boundary.
     */
    private static final long MIN_50MB = 50000000;
    public static final String VIDEO_PATH = "/DCIM/XPERIA/LIVE_ON_YOUTUBE/";
    /**
     * Time added per video frame, so a block holds one second of frames; at 25 fps it is 100000 /
     * 25 = 4000, and 25 frames reach 100000. An fps of 0 gives Infinity, which closes a block
     * after every frame.
     */
    private final float mVideoFramePeriod;
    private final String mPath;
    private final String mFileName;
    private RandomAccessFile mFOS;
    private MP4Header mHeader;
    private float mVideoTime = 0.0f;
    /**
     * Holds the current block's audio until it is written after that block's video; ByteBuffer.put
     * throws BufferOverflowException if one block's audio exceeds 50000 bytes.
     */
    private ByteBuffer mAudioBuffer = ByteBuffer.allocate(50000);
    private int mAudioBlockSize = 0;
    /**
     * Byte position where the next data will land in the file; the audio block offset is taken
     * from it.
     */
    private int mFileOffset = 0;
    /**
     * Start of the current video block, passed to closeVideoBlock when the block ends.
     */
    private int mVideoBlockOffset = 0;
    /**
     * Once false, writeVideo and writeAudio ignore every frame for the rest of the file.
     */
    private boolean mCanWrite = true;

    /**
     * Create a video file to store received video and audio data.
     */
    public CreateVideoFile(String videoName) {
        Log.get().method();
        mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + VIDEO_PATH;
        mFileName = videoName;
        mVideoFramePeriod = 100000f / YTLiveStream.load().getVideoFPS();
    }

    /**
     * Gets the next video file name.
     * @return Video file name.
     */
    public static String getNewFileName() {
        Log.get().method();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                VIDEO_PATH;
        File file = new File(path);
        int lastNumber = 0;
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File f: files) {
                String name = f.getName();
                int idPos = name.indexOf("MOV_");
                int extPos = name.indexOf(".mp4");

                // A name counts only when it contains both "MOV_" and ".mp4"; for MOV_0007.mp4 the
                // text between them is "0007", which parses to 7. Non-numeric text, or ".mp4"
                // before "MOV_", throws and is skipped.
                if ((idPos >= 0) && (extPos > 0)) {
                    idPos += 4;
                    try {
                        String skey = name.substring(idPos, extPos);
                        int nr = Integer.parseInt(skey);
                        if (nr > lastNumber) {
                            lastNumber = nr;
                        }
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            }
        }

        // With MOV_0007 as the highest number this gives MOV_0008, and with no folder or no match
        // MOV_0001. The name has no extension; create and resume append ".mp4".
        String name = String.format(Locale.US, "MOV_%04d", lastNumber + 1);
        return name;
    }

    /**
     * Create a video file.
     * No file with the name 'mFileName' should exist.
     * @thorws IOException if file could not be created.
     */
    public void create() throws IOException {
        Log.get().method();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("Could not create video file. Internal storage not mounted.");
        }

        File file1 = new File(mPath);
        if (!file1.exists()) {
            if (!file1.mkdirs()) {
                throw new IOException("Could not create video folder.");
            }
        }

        // An existing file with the same name is deleted rather than rejected.
        File file = new File(mPath + mFileName + ".mp4");
        if (file.exists()) {
            if (!file.delete()) {
                throw new IOException("Could not delete old file.");
            }
        }

        if (!hasFreeSpace()) {
            throw new IOException("Could not create video file. Not enought free space.");
        }

        mHeader = new MP4Header();
        try {
            mFOS = new RandomAccessFile(file, "rw");
            mHeader.create(mFOS);
            // The header is written first, so media data starts at the file's current length and
            // both offsets begin there.
            mFileOffset = (int) mFOS.length();
            mVideoBlockOffset = mFileOffset;
        } catch (FileNotFoundException e) {
            throw new IOException("Could not create file. Error: " + e.getMessage());
        } catch (IOException e) {
            // Closes the handle before rethrowing so the open file is not left behind.
            if (mFOS != null){
                try {
                    mFOS.close();
                } catch (IOException fieo) {
                    // Nothing to do.
                }
            }
            throw new IOException("Could not create file. Error: " + e.getMessage());
        }
    }

    /**
     * Resume video file.
     * If video file exist, try to resume that file, else create a new file.
     * If resumed file is not valid (Do not contains header), create a new file.
     * @thorws IOException if file could not be created/resumed.
     */
    public void resume() throws IOException {
        Log.get().method();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("Could not resume video file. Internal storage not mounted.");
        }

        File file = new File(mPath + mFileName + ".mp4");
        if (file.exists()) {
            if (!hasFreeSpace()) {
                throw new IOException("Could not resume video file. Not enought free space.");
            }

            mHeader = new MP4Header();
            try {
                mFOS = new RandomAccessFile(file, "rw");
                // If the header cannot be read, the file is closed, deleted and recreated empty
                // under the same name.
                if (mHeader.read(mFOS)) {
                    mFileOffset = (int) mFOS.length();
                    mVideoBlockOffset = mFileOffset;
                    // Moves to the end so new frames are appended after the resumed data.
                    mFOS.seek(mFileOffset);
                } else {
                    Log.get().e("Could not resume video file.");
                    mFOS.close();
                    if (!file.delete()) {
                        throw new IOException("Could not delete old file.");
                    }
                    create();
                }
            } catch (FileNotFoundException e) {
                throw new IOException("Could not resume video. Error: " + e.getMessage());
            } catch (IOException e) {
                if (mFOS != null){
                    try {
                        mFOS.close();
                    } catch (IOException fieo) {
                        // Nothing to do.
                    }
                }
                throw new IOException("Could not resume video. Error: " + e.getMessage());
            }
        } else {
            create();
        }
    }

    /**
     * Write a video frame.
     * @param frame video frame to be written on file. First 5 bytes should be the frame header.
     */
    public void writeVideo(byte[] frame) {
        if (mCanWrite) {
            try {
                // Skips the 5-byte frame header; only the payload goes to the file, and the offset
                // advances by that payload length.
                mFOS.write(frame, 5, frame.length - 5);
                mFileOffset += frame.length - 5;
                // MP4Header receives the whole frame, header bytes included.
                mHeader.addVideoFrame(frame, mFOS);
            } catch (IOException e) {
                Log.get().e("Could not write in file. Msg: " + e.getMessage());
            }

            mVideoTime += mVideoFramePeriod;
            if (mVideoTime >= 100000) {
                try {
                    // The audio block is registered at mFileOffset, the byte right after this
                    // block's video, and the buffered audio is then written exactly there, so the
                    // header's offsets match the file layout.
                    mHeader.closeVideoBlock(mVideoBlockOffset, mFOS);
                    mHeader.closeAudioBlock(mFileOffset, mFOS);
                    mFOS.write(mAudioBuffer.array(), 0, mAudioBlockSize);
                    mFileOffset += mAudioBlockSize;
                } catch (IOException e) {
                    // Errors are only logged; the block counters and reset below still run.
                    Log.get().e("Could not write in file. Msg: " + e.getMessage());
                }

                // Reset audio block
                mAudioBlockSize = 0;
                ((Buffer) mAudioBuffer).clear();

                mVideoTime = 0;
                // The next video block starts right after the audio just written.
                mVideoBlockOffset = mFileOffset;

                // Check if file can be updated ...
                mCanWrite = hasFreeSpace();
            }
        }
    }

    /**
     * Write a audio frame.
     * @param frame audio frame to be written on file. First 2 bytes should be size of audio frame.
     */
    public void writeAudio(byte[] frame) {
        if (mCanWrite) {
            // Drops the 2-byte size prefix and only buffers the payload; the file write happens
            // when the block closes.
            mAudioBuffer.put(frame, 2, frame.length - 2);
            mAudioBlockSize += frame.length - 2;

            try {
                // MP4Header receives the full frame, size prefix included.
                mHeader.addAudioFrame(frame, mFOS);
            } catch (IOException e) {
                Log.get().e("Could not write in file. Msg: " + e.getMessage());
            }
        }
    }

    /**
     * Close video file.
     */
    public void close() {
        Log.get().method();

        try {
            if (mFOS != null) {
                // Finishes the unfinished block the same way as writeVideo: the remaining audio
                // goes after the last video, then the header is written.
                mHeader.closeLastVideoBlock(mVideoBlockOffset);
                mHeader.closeLastAudioBlock(mFileOffset);

                mFOS.write(mAudioBuffer.array(), 0, mAudioBlockSize);
                mHeader.write(mFOS);

                File file = new File(mPath + mFileName + ".mp4");
                Context context = ApplicationLive.getContext();
                // Asks the media scanner to index the finished file so it appears in media apps.
                context.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        } catch (IOException e) {
            Log.get().e("Could not close file. Msg: " + e.getMessage());
        } finally {
            // Runs even when header writing fails, so the handle is always closed once it exists.
            try {
                if (mFOS != null) {
                    mFOS.close();
                }
            } catch (IOException e) {
                // Nothing to do.
            }
        }
    }

    /**
     * @return true if there is 50Mb free space on internal storage.
     */
    private boolean hasFreeSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stats = new StatFs(path.getPath());

        // Compares bytes available to the app against 50000000 decimal bytes.
        if (stats.getAvailableBytes() < MIN_50MB) {
            Log.get().e("Less than 50MB of free space.");
            return false;
        }

        return true;
    }
}
