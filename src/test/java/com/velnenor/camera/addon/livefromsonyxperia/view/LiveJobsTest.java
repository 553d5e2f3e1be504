/*
 * Drives the app's live-broadcast jobs end to end under Robolectric: going live, live statistics,
 * pause and resume, stopping, saving the stream on the device and sending reminders by mail and
 * text. Each test starts ActivityMain from the main intent, taps home-screen buttons or sends the
 * camera key, then polls with Start.waitFor until the app's views, its stored models and the state
 * kept by StandIns's API, RTMP ingest and mail servers agree. Shadows nested here replace the
 * H.264 encoder, the MP4 muxer, the traffic counter and the SMS subscription. Static switches such
 * as sStalled and sSps are shared with those shadows and are reset in setUp before every test.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.AudioEncoder;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.PublishClient;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.Publisher;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.VideoEncoder;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.SettingsMenu;


import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.RtmpIngest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs going live, live statistics, pause and resume, stop, save locally and send
 * reminders, taken from the program's start as Start does it, behind the
 * closing-down dialog 205 (never its OK), publishing to the RTMP ingest stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land",
        shadows = {LiveJobsTest.ShadowCameraEncoder.class, LiveJobsTest.ShadowSentBytes.class,
                LiveJobsTest.ShadowMp4Muxer.class, LiveJobsTest.ShadowSimSms.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveJobsTest {

    /**
     * The device's encoders. The H.264 one is fed by the camera preview, which GL draws into its
     * input surface 30 times a second; each drawn frame comes out as an IDR NAL unit.
     */
    @Implements(MediaCodec.class)
    public static class ShadowCameraEncoder extends ShadowMediaCodec {
        /** Set, the camera delivers no frames. */
        static volatile boolean sStalled;
        /**
         * The codec this shadow belongs to, injected by Robolectric so frames can be queued back
         * into it.
         */
        @RealObject
        private MediaCodec mCodec;
        /**
         * Becomes true once createInputSurface is called, which marks this codec as the video
         * encoder; audio codecs never set it and so never get frames.
         */
        private boolean mSurfaceInput;
        /**
         * Timestamp in microseconds before which no new frame is produced; starts at zero, so the
         * first dequeue on a surface codec always produces a frame.
         */
        private long mNextFrameUs;

        /**
         * Only records that surface input was asked for; callers get a null Surface, and frames
         * arrive through native_dequeueOutputBuffer instead.
         */
        @Implementation
        protected Surface createInputSurface() {
            mSurfaceInput = true;
            return null;
        }

        /**
         * Each output poll first queues a frame when one is due, so frames appear at the rate the
         * app polls, never faster than one per 33333 microseconds (about 30 per second).
         */
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // System.nanoTime divided by 1000 gives microseconds, the unit used both for
            // mNextFrameUs and for the presentation time passed to queueInputBuffer.
            long now = System.nanoTime() / 1000;
            if (mSurfaceInput && !sStalled && now >= mNextFrameUs) {
                // The next slot is booked before an input buffer is known to be free, so a frame
                // skipped for lack of a buffer is not retried until the following slot.
                mNextFrameUs = now + 33333;
                // A zero timeout makes this a non-blocking poll that returns a negative index when
                // every input buffer is in use.
                int index = mCodec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer frame = mCodec.getInputBuffer(index);
                    // Each frame is 1000 bytes: the five-byte start-code header followed by 995
                    // zero bytes, well within the 4096-byte buffers set up in setUp.
                    frame.put(new byte[] {0, 0, 0, 1, 0x65}).put(new byte[995]);
                    // The length comes from the buffer's position after the two puts, i.e. 1000,
                    // and the frame is stamped with the current microsecond time.
                    mCodec.queueInputBuffer(index, 0, frame.position(), now, 0);
                }
            }
            // The parent then runs the codec's pass-through copy and hands back whatever output is
            // ready, including the frame just queued.
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        /** Its output format carries the stream's SPS and PPS, as the device's encoder reports them. */
        @Implementation
        protected MediaFormat getOutputFormat() {
            // The SPS is read from sSps on every call, so a test that replaces it before starting
            // sees the new bytes in the format.
            MediaFormat format = super.getOutputFormat();
            if (mSurfaceInput) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sSps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
            return format;
        }
    }

    // SPS and PPS are written with a four-byte start code; the muxer shadow strips those four
    // bytes when it builds the avcC box.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9, 0x40, 0x28, 0x02, (byte) 0xdd};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};
    /** The SPS the encoder reports. */
    static volatile byte[] sSps = SPS;

    /**
     * The device's MP4 muxer: an H.264 track's sample description holds an avcC box made from
     * the format's SPS and PPS (here written as the track is added; samples follow as written).
     */
    @Implements(MediaMuxer.class)
    public static class ShadowMp4Muxer extends ShadowMediaMuxer {
        /**
         * Adds the track as the parent does, then for an H.264 track that carries csd-1 writes the
         * avcC box as the track's first sample.
         */
        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
            // keys and values are parallel arrays from the MediaFormat, so checking membership in
            // each is enough to find an AVC track with its PPS.
            if (Arrays.asList(keys).contains("csd-1") && Arrays.asList(values).contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                byte[] sps = sSps;
                // The box size is the 8-byte header, 6 fixed bytes, a 2-byte SPS length, the SPS
                // minus its start code, a 1-byte PPS count, a 2-byte PPS length and the PPS minus
                // its start code; with the 13-byte SPS that is 8+6+2+9+1+2+4 = 32 bytes.
                ByteBuffer box = ByteBuffer.allocate(8 + 6 + 2 + (sps.length - 4) + 1 + 2 + (PPS.length - 4));
                // The first int is the whole box length including itself, followed by the ASCII
                // type, so a byte search for avcC in the saved file can find the box.
                box.putInt(box.capacity()).put("avcC".getBytes(StandardCharsets.US_ASCII))
                        .put(new byte[] {1, sps[5], sps[6], sps[7], (byte) 0xff, (byte) 0xe1})
                        .putShort((short) (sps.length - 4)).put(sps, 4, sps.length - 4)
                        .put((byte) 1).putShort((short) (PPS.length - 4)).put(PPS, 4, PPS.length - 4);
                // Written as sample data at time 0 with no flags, before any real sample, so it
                // lands in the file ahead of the encoded frames.
                nativeWriteSampleData(muxer, track, box, 0, box.capacity(), 0, 0);
            }
            return track;
        }
    }

    /** The bytes the app has sent, as the device counts them: what this process wrote. */
    @Implements(TrafficStats.class)
    public static class ShadowSentBytes extends ShadowTrafficStats {
        /**
         * Linux exposes a per-process wchar counter in /proc/self/io; its value after the prefix
         * is returned as the transmitted byte count for any uid.
         */
        @Implementation
        protected static long getUidTxBytes(int uid) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/self/io"), StandardCharsets.US_ASCII)) {
                    if (line.startsWith("wchar:")) {
                        // substring(6) drops the six characters of the wchar: prefix, and trim
                        // removes the spacing before the number.
                        return Long.parseLong(line.substring(6).trim());
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable /proc file fails the call rather than reporting zero
                // bytes sent.
                throw new IllegalStateException(e);
            }
            // Reached only when the file has no wchar line.
            return TrafficStats.UNSUPPORTED;
        }
    }

    /** The device's SMS service, sending through its SIM's subscription. */
    @Implements(SmsManager.class)
    public static class ShadowSimSms extends ShadowSmsManager {
        /**
         * A fixed subscription id of 1 makes the app's SMS path see an active SIM subscription
         * rather than the default placeholder id.
         */
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    /** The device's MediaStore: rows as the app inserts them, dated as the media scanner does. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * In-memory database created in onCreate; it holds one table for images and one for video.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // Passing null to create gives a database with no file, so rows last only as long as
            // the provider instance.
            mDb = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                mDb.execSQL("CREATE TABLE " + table
                        + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, datetaken INTEGER)");
            }
            return true;
        }

        /**
         * Fills in DATE_TAKEN with the insert time when the app leaves it out, then appends the
         * new row id to the caller's URI.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (!values.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) {
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            }
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the same second-segment rule as insert, so gallery queries read back exactly
            // the rows the app inserted.
            return mDb.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // The account Start stores as the signed-in user; sendReminders uses it as the mail login.
    private static final String ACCOUNT = Start.ACCOUNT;
    // Set by start and released in tearDown; tests that never call start leave it null.
    private ActivityController<ActivityMain> mController;
    // Found by tag after start, so it is only valid once start has run.
    private FragmentHome mHome;
    // The active network captured in setUp, kept so network(true) can put back the same
    // NetworkInfo after network(false) cleared it.
    private NetworkInfo mNetwork;

    // StandIns are started once for the whole class and shared by all tests, so state on the
    // servers carries over from one test to the next.
    @BeforeClass
    public static void startStandIns() throws IOException {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    // Resets the shared static switches first, since a test that stalls the camera or replaces the
    // SPS would otherwise affect the next one.
    @Before
    public void setUp() {
        ShadowCameraEncoder.sStalled = false;
        sSps = SPS;
        // SmsManager keeps the default instance made first in this JVM, perhaps with another shadow.
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                ClassParameter.from(Context.class, null), ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)));
        // Start prepares the device and stores the user before the encoders and the provider are
        // set up.
        Start.device();
        Start.storeUser();
        // The encoders, the microphone and the gallery of the device.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Both encoders use 4096-byte buffers and a codec function that copies input straight to
        // output, so encoded data equals the queued frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The microphone always fills the whole request with 0x11 and reports it all as read, so
        // audio reads never come up short.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
        // Registered under the MediaStore authority so the app's gallery inserts and queries reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Read after the provider is set up and before any test turns the network off, so the
        // saved value is the device's connected network.
        mNetwork = connectivity().getActiveNetworkInfo();
    }

    // The STARTTLS refusal is turned off before anything else, so a failed sendReminders cannot
    // leave it on for later tests.
    @After
    public void tearDown() {
        StandIns.refuseStartTls(false);
        if (mController != null) {
            // Walks the activity through pause, stop and destroy so the app can stop any live
            // session before the next test.
            mController.pause().stop().destroy();
        }
        // Removes the codecs and audio source registered in setUp, so the next setUp registers
        // them again from scratch.
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(boolean on) {
        // Setting a null active network makes the app see the device as offline; true restores the
        // NetworkInfo saved in setUp.
        shadowOf(connectivity()).setActiveNetworkInfo(on ? mNetwork : null);
    }


    /** Creates ActivityMain as the camera app does (home screen, the user stored). */
    private void start() throws InterruptedException {
        // An explicit ACTION_MAIN intent for ActivityMain, as a launcher sends it.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        // setup runs the whole create, start, resume and visible sequence before Start.settle
        // waits for the app to settle.
        mController = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        Start.settle();
        mHome = (FragmentHome) mController.get().getFragmentManager()
                .findFragmentByTag(ActivityMain.FRAGMENT_HOME_TAG);
    }

    /** A tap, past the half second the home screen lets pass between two. */
    private static void click(View view) throws InterruptedException {
        // Without the 600 ms pause, a tap coming within half a second of the previous one would be
        // ignored by the home screen.
        Thread.sleep(600);
        view.performClick();
        // Runs everything the click posted to the main looper, so the assertions that follow see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Uses the same 600 ms spacing as click, then sends the camera key down event directly to the
    // activity.
    private void cameraKey() throws InterruptedException {
        Thread.sleep(600);
        mController.get().onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // True only when an AlertDialogFragment carrying this dialog id is attached and its dialog is
    // currently showing; a dismissed dialog of that id does not count.
    private boolean shows(int dialogId) {
        for (Fragment f : mController.get().getFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && f.getArguments().getInt(AlertDialogFragment.ID_TAG) == dialogId
                    && ((AlertDialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    // All four must hold: the stored broadcast is LIVE, the stop-live button is visible, the pause
    // message is hidden and the offline panel is hidden.
    private boolean isLive() {
        return YTBroadcast.load().mStatus == YTBroadcast.STATUS.LIVE && mHome.mStopLiveButton.isShown()
                && !mHome.mPauseMessage.isShown() && !mController.get().findViewById(R.id.offline_container).isShown();
    }

    // Reads the countdown text; goLiveBroadcasts waits for it to start with 59:5, the first ten
    // seconds after 60:00.
    private String timer() {
        return ((TextView) mHome.getView().findViewById(R.id.text_timer)).getText().toString();
    }

    // Lists the files the RTMP ingest wrote for one stream name, in publish order, so index 0 is
    // the first publish and index 1 a resumed one.
    private static List<Path> recordings(String streamName) {
        try {
            return StandIns.rtmp().recordings(streamName);
        } catch (IOException e) {
            // Turned into an unchecked exception so this can be called from the lambdas passed to
            // Start.waitFor.
            throw new UncheckedIOException(e);
        }
    }

    // Looks up a resource on the API server by kind and id and returns one field of its status
    // object as a string.
    private static String status(String kind, String id, String field) {
        return StandIns.api().get(kind, id).getAsJsonObject("status").get(field).getAsString();
    }

    @Test
    public void goLiveBroadcasts() throws Exception {
        // Offline first: the record tap must show dialog 104 and store no broadcast id, which
        // proves nothing was created on the server.
        start();
        network(false);
        click(mHome.mRecordButton);
        assertTrue(shows(104));
        assertNull(YTBroadcast.load().mId);

        network(true);
        click(mHome.mRecordButton);
        // With the network back, the same tap goes live; the checks below then compare the app's
        // stored stream with what the server bound to the broadcast.
        Start.waitFor(this::isLive);
        // The avcC the probe found, the broadcast live on the server, the ingest receiving.
        assertTrue(YTCamera.load().getAvccData().length > 0);
        String id = YTBroadcast.load().mId;
        YTLiveStream stream = YTLiveStream.load();
        assertEquals("live", status("liveBroadcasts", id, "lifeCycleStatus"));
        assertEquals(stream.getId(), StandIns.api().get("liveBroadcasts", id)
                .getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
        // Over 10000 bytes at the ingest means more than ten 1000-byte frames' worth of data has
        // arrived.
        Start.waitFor(() -> recordings(stream.getName()).get(0).toFile().length() > 10000);
        assertTrue(mController.get().findViewById(R.id.online_container).isShown());
        // The hour counts down, a second a quality sample.
        Start.waitFor(() -> timer().startsWith("59:5"));
        // The broadcast description on the server is also polled, since the app changes it after
        // going live.
        Start.waitFor(() -> "from Live on YouTube - by Xperia".equals(StandIns.api().get("liveBroadcasts", id)
                .getAsJsonObject("snippet").get("description").getAsString()));
    }

    // An SPS padded with zeros from 13 to 130 bytes leaves 126 bytes after the start code, so the
    // avcC payload without its 8-byte header is 6+2+126+1+2+4 = 141 bytes.
    @Test
    public void goLiveWithAnAvccBoxOf128BytesOrMore() throws Exception {
        // An SPS of 126 bytes, as with VUI and HRD parameters: a 149-byte avcC box.
        sSps = Arrays.copyOf(SPS, 130);
        // sSps is already replaced when start runs, so both the encoder's output format and the
        // muxer shadow use the long SPS.
        start();
        goLive();
        assertEquals(6 + 2 + 126 + 1 + 2 + 4, YTCamera.load().getAvccData().length);
    }

    /** A frame whose write fails (the muxer not started): stopping still releases each encoder. */
    @Test
    public void encodersReleaseOnStopAfterAFailedFrame() throws Exception {
        // The muxer is constructed but never started, so the frame writes below fail.
        MediaMuxer muxer = new MediaMuxer(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "failed.mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Both encoders are prepared and started directly, without the activity.
        VideoEncoder video = new VideoEncoder();
        video.prepare();
        video.startRecording();
        AudioEncoder audio = new AudioEncoder();
        audio.prepare();
        audio.startRecording();
        // Fresh RTMP events at time 0; the audio call's last argument is false.
        video.getFrameData(new VideoData(), 0, muxer);
        audio.getFrameData(new AudioData(), 0, muxer, false);
        video.stopRecording();
        audio.stopRecording();
        // A null format after stopRecording shows that each encoder was released despite the
        // failed writes.
        assertNull(video.getFormat());
        assertNull(audio.getFormat());
    }

    /** An ingest that has taken the connection but not answered yet: a stop closes it. */
    @Test
    public void publishStoppedWhileConnectingClosesItsConnection() throws Exception {
        // A plain server socket, with a backlog of one, bound to the ingest port on a second
        // loopback address, so it accepts the connection but never answers it.
        try (ServerSocket ingest = new ServerSocket(RtmpIngest.PORT, 1, InetAddress.getByName("127.0.16.2"))) {
            YTLiveStream stream = YTLiveStream.load();
            // The stored stream is pointed at that address and app name before the client reads it
            // in connect.
            stream.setURL("127.0.16.2", stream.getFormatId());
            stream.setAppName("live2", stream.getFormatId());
            stream.save();
            PublishClient client = new PublishClient();
            client.connect();
            try (Socket socket = ingest.accept()) {
                // The ten-second timeout makes the read below throw rather than block forever if
                // the connection is never closed.
                socket.setSoTimeout(10000);
                client.disconnect();
                // The client's handshake, then the end of the stream.
                while (socket.getInputStream().read() != -1) {
                    continue;
                }
            }
        }
    }

    /** Goes live from the home screen with the record button. */
    private void goLive() throws InterruptedException {
        // Assumes start has run and the network is up; waits until isLive holds.
        click(mHome.mRecordButton);
        Start.waitFor(this::isLive);
    }

    @Test
    public void liveStatistics() throws Exception {
        start();
        goLive();
        String id = YTBroadcast.load().mId;
        // The statistics panel stays hidden until the server reports numbers.
        assertFalse(mController.get().findViewById(R.id.statistics).isShown());
        // The three values are viewers, likes and dislikes, in the order the assertions below read
        // them back.
        StandIns.api().setStatistics(id, "12", "3", "1");
        Start.waitFor(() -> "12".equals(mHome.mViewer.getText().toString()));
        assertEquals("3", mHome.mLikes.getText().toString());
        assertEquals("1", mHome.mDislikes.getText().toString());
        assertTrue(mController.get().findViewById(R.id.statistics).isShown());
        // A second set proves the counts keep being polled after they first appear.
        StandIns.api().setStatistics(id, "40", "9", "2");
        Start.waitFor(() -> "40".equals(mHome.mViewer.getText().toString()) && "9".equals(mHome.mLikes.getText().toString()));
    }

    @Test
    public void pauseAndResume() throws Exception {
        start();
        goLive();
        String id = YTBroadcast.load().mId;
        YTLiveStream stream = YTLiveStream.load();
        // A pause stops publishing but keeps the broadcast: the server's stream turns inactive
        // while the broadcast lifecycle stays live.
        click(mHome.mPauseButton);
        Start.waitFor(() -> mHome.mPauseMessage.isShown() && mHome.mStopButton.isShown() && mHome.mRecordButton.isEnabled()
                && "inactive".equals(status("liveStreams", stream.getId(), "streamStatus")));
        assertFalse(mHome.mStopLiveButton.isShown());
        assertEquals("live", status("liveBroadcasts", id, "lifeCycleStatus"));

        // Resuming offline shows dialog 104 just as going live does.
        network(false);
        click(mHome.mRecordButton);
        assertTrue(shows(104));
        network(true);
        click(mHome.mRecordButton);
        Start.waitFor(() -> isLive() && "active".equals(status("liveStreams", stream.getId(), "streamStatus")));
        // The same broadcast id after resuming shows no new broadcast was created.
        assertEquals(id, YTBroadcast.load().mId);
        // The ingest records the resumed publish after the first.
        Start.waitFor(() -> recordings(stream.getName()).size() == 2
                && recordings(stream.getName()).get(1).toFile().length() > 10000);
    }

    @Test
    public void stop() throws Exception {
        start();
        goLive();
        String first = YTBroadcast.load().mId;
        // A stop tap while offline shows dialog 104 and leaves the broadcast live.
        network(false);
        click(mHome.mStopLiveButton);
        assertTrue(shows(104));
        assertTrue(isLive());

        network(true);
        click(mHome.mStopLiveButton);
        // The ready toast marks the end of the stop sequence, after which the server, the history
        // model and the panels are checked.
        Start.waitFor(() -> ShadowToast.showedToast(text(R.string.READY_TO_BROADCAST_LIVE_TXT)));
        assertEquals("complete", status("liveBroadcasts", first, "lifeCycleStatus"));
        assertTrue(ApplicationLive.getBroadcastHistoryModel().selectById(first).isFinished());
        assertTrue(mController.get().findViewById(R.id.offline_container).isShown());
        assertFalse(mController.get().findViewById(R.id.online_container).isShown());
        // Stopping prepares a new broadcast at once, in ready state, with a different id.
        String next = YTBroadcast.load().mId;
        assertNotEquals(first, next);
        assertEquals("ready", status("liveBroadcasts", next, "lifeCycleStatus"));

        // The next broadcast goes live at once and completes when its hour has run out.
        goLive();
        // Advances the main looper's clock by the full hour, so the countdown runs out without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        Start.waitFor(() -> mController.get().findViewById(R.id.offline_container).isShown()
                && "complete".equals(status("liveBroadcasts", next, "lifeCycleStatus")));
    }

    /** Settings, Config tab: toggles saving on the device. */
    private void toggleSaving() throws InterruptedException {
        // Opens the settings popup from the profile button and switches to its second tab.
        click(mHome.mProfileButton);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView().findViewById(R.id.settings_tab2));
        ListView list = (ListView) popup.getContentView().findViewById(R.id.settings_list);
        int row = 0;
        // Scans the adapter until the internal-save item is found; the row index found is the one
        // clicked.
        while (list.getAdapter().getItem(row) != SettingsMenu.SETTINGS_MENU_ITEM.INTERNAL_SAVE) {
            row++;
        }
        // performItemClick needs a row view, so one is built from the adapter for that row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        popup.dismiss();
    }

    @Test
    public void saveLocally() throws Exception {
        // Reports storage with 100000 blocks, 50000 of them free and available, so saving to the
        // device is not refused for lack of room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        start();
        toggleSaving();
        // The first toggle turns saving off, so the first live session must leave the video folder
        // missing or empty.
        assertFalse(YTAppData.load().mEnabledInternalStorage);
        goLive();
        click(mHome.mStopLiveButton);
        Start.waitFor(() -> ShadowToast.showedToast(text(R.string.READY_TO_BROADCAST_LIVE_TXT)));
        File dir = new File(Publisher.VIDEO_PATH);
        assertFalse(dir.exists() && dir.list().length > 0);

        toggleSaving();
        assertTrue(YTAppData.load().mEnabledInternalStorage);
        goLive();
        // The first saved recording is expected under the name MOV_0001.mp4 in
        // Publisher.VIDEO_PATH.
        File movie = new File(dir, "MOV_0001.mp4");
        Start.waitFor(() -> movie.length() > 10000);
        click(mHome.mStopLiveButton);
        Start.waitFor(() -> ShadowToast.showedToast(text(R.string.TOAST_VIDEO_SAVED_TXT)) && mHome.mImageGalleryVideo.isShown());
        // ISO-8859-1 maps every byte to one character, so the text search finds the avcC box the
        // muxer shadow wrote into the file.
        assertTrue(new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1).contains("avcC"));
        assertTrue(mHome.mImageGalleryPhoto.isShown());
    }

    @Test
    public void sendReminders() throws Exception {
        // Registers the stored account with the mail server, so the app's email login succeeds.
        StandIns.acceptMail(ACCOUNT, "gms-" + ACCOUNT);
        reminder("EMAIL", "friend@example.org", "I am live now");
        reminder("SMS", "+15550100", "Watch me");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the email goes out but the text message must be refused with the SIM-absent
        // toast.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The counts taken before start let the assertions below tell this test's mail and SMTP
        // sessions apart from earlier ones.
        int mails = StandIns.mail().getReceivedMessages().length;
        int sessions = StandIns.smtpSessionsEnded();
        start();
        // Both reminders inserted above are counted on the home screen before anything is sent.
        assertTrue(mHome.mReminderText.getText().toString().startsWith("2 "));

        // Camera key: live, the email sent, no SIM for the text message.
        cameraKey();
        Start.waitFor(this::isLive);
        String id = YTBroadcast.load().mId;
        // Waits up to 20 seconds for one more message than before the test.
        assertTrue(StandIns.mail().waitForIncomingEmail(20000, mails + 1));
        MimeMessage mail = StandIns.mail().getReceivedMessages()[mails];
        assertEquals(YTBroadcast.load().mTitle, mail.getSubject());
        assertEquals("friend@example.org", mail.getAllRecipients()[0].toString());
        String body = mail.getContent().toString();
        assertTrue(body, body.contains("I am live now") && body.contains("http://youtu.be/" + id));
        Start.waitFor(() -> ShadowToast.showedToast(text(R.string.SIM_CARD_ABSENT_MESSAGE)));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // With a SIM: the camera key stops, then starts the next broadcast, whose text goes out;
        // a server refusing STARTTLS is sent no mail.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // The first SMTP session must have ended before STARTTLS is refused, so the refusal only
        // affects the second broadcast's mail.
        Start.waitFor(() -> StandIns.smtpSessionsEnded() == sessions + 1);
        StandIns.refuseStartTls(true);
        // The first camera key stops the current broadcast and the second takes the next one live.
        cameraKey();
        Start.waitFor(() -> ShadowToast.showedToast(text(R.string.READY_TO_BROADCAST_LIVE_TXT)));
        cameraKey();
        Start.waitFor(this::isLive);
        Start.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.contains("Watch me") && text.contains("http://youtu.be/" + YTBroadcast.load().mId));
        Start.waitFor(() -> StandIns.smtpSessionsEnded() == sessions + 2);
        // The mail count is unchanged after the second session ended, so the server refusing
        // STARTTLS received no second message.
        assertEquals(mails + 1, StandIns.mail().getReceivedMessages().length);
    }

    @Test
    public void aStreamFallenBehindPausesTheBroadcastAndRecordResumesIt() throws Exception {
        start();
        goLive();
        // With no frames coming from the camera, the app must show dialog 108 and the paused state
        // while the broadcast stays live on the server.
        ShadowCameraEncoder.sStalled = true;
        Start.waitFor(() -> shows(108) && mHome.mPauseMessage.isShown() && mHome.mStopButton.isShown());
        assertEquals("live", status("liveBroadcasts", YTBroadcast.load().mId, "lifeCycleStatus"));
        ShadowCameraEncoder.sStalled = false;
        // Frames flow again, and a record tap must take the same session back to live.
        goLive();
    }

    // Stores one reminder of the given type with a single recipient and message in the app's
    // notification model, before the activity is started.
    private static void reminder(String type, String name, String message) {
        BroadcastReminder reminder = new BroadcastReminder();
        reminder.setType(type);
        reminder.setNames(Arrays.asList(name));
        reminder.setMessage(message);
        ApplicationLive.getNotificationModel().insertNotification(reminder);
    }

    // Resolves a string resource, so toasts are compared with the text the app actually shows.
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
