package com.velnenor.camera.addon.livefromsonyxperia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient.BROADCAST_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.LiveStreamClient.STREAM_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError.CODE;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.Publisher;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import de.greenrobot.event.EventBus;

import jakarta.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import stub.server.RtmpIngest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's clients against the server stand-ins (StandIns): prepare and bind, publish, go live
 * and complete, statistics, web login with an expired token refreshed, an email reminder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class ServerClientsTest {

    /** The clients' listener, recording what each callback reports. */
    static class Results extends YouTubeController {
        final List<Object> mCalls = new ArrayList<>();

        @Override
        public void createBroadcastFinished(CODE code) {
            mCalls.add("create " + code);
        }

        @Override
        public void createLiveStreamFinished(CODE code) {
            mCalls.add("stream " + code);
        }

        @Override
        public void bindBroadcastStatusFinished(CODE code) {
            mCalls.add("bind " + code);
        }

        @Override
        public void getBroadcastStatusFinished(CODE code, BROADCAST_STATUS status) {
            mCalls.add("status " + code + " " + status);
        }

        @Override
        public void getLiveStreamStatusFinished(CODE code, STREAM_STATUS status) {
            mCalls.add("stream status " + code + " " + status);
        }

        @Override
        public void changeBroadcastStatusFinished(CODE code) {
            mCalls.add("change " + code);
        }

        @Override
        public void getBroadcastListFinished(CODE code) {
            mCalls.add("list " + code);
        }

        @Override
        public void getBroadcastStatisticsFinished(CODE code, String views, String likes, String dislikes) {
            mCalls.add("statistics " + code + " " + views + " " + likes + " " + dislikes);
        }

        /** Runs the main looper until the next callback arrives and returns what it reported. */
        Object next() {
            int count = mCalls.size();
            com.velnenor.camera.addon.livefromsonyxperia.Start.waitFor(() -> mCalls.size() > count);
            return mCalls.get(count);
        }
    }

    private final Results mResults = new Results();
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIns() throws IOException {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() {
        com.velnenor.camera.addon.livefromsonyxperia.Start.newBus();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        YTBroadcast.updateCache();
        YTLiveStream.updateCache();
        YTCamera.updateCache();
        YTUser.updateCache();
    }

    @After
    public void tearDown() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }


    public void onEvent(Object event) {
        mEvents.add(event);
    }

    /** Runs the main looper until an event of this type was posted. */
    private <T> T event(Class<T> type) {
        com.velnenor.camera.addon.livefromsonyxperia.Start.waitFor(() -> mEvents.stream().anyMatch(type::isInstance));
        return type.cast(mEvents.stream().filter(type::isInstance).findFirst().get());
    }

    private static void signIn(String token) {
        YTUser user = YTUser.load();
        user.mAccountName = "live.user@example.com";
        user.mToken = token;
        user.save();
    }

    /** A broadcast created and bound to a new stream, as the controller prepares one. */
    private void prepare() {
        signIn("gms-prepare");
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mTitle = "Morning run";
        broadcast.save();
        new BroadcastClient().create(mResults);
        assertEquals("create NONE", mResults.next());
        new LiveStreamClient().create(YTLiveStream.load().getFormatName(), mResults);
        assertEquals("stream NONE", mResults.next());
        new BroadcastClient().bind(mResults);
        assertEquals("bind NONE", mResults.next());
    }

    @Test
    public void broadcastIsPreparedAndBoundToAStreamOnThisMachine() {
        prepare();
        new BroadcastClient().getStatus(mResults);
        assertEquals("status NONE READY", mResults.next());
        YTLiveStream stream = YTLiveStream.load();
        assertEquals(RtmpIngest.host(), stream.getURL());
        assertEquals("live", stream.getAppName());
        assertEquals(stream.getId(), StandIns.api().get("liveBroadcasts", YTBroadcast.load().mId)
                .getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
    }

    @Test
    public void publisherPublishesThenTheBroadcastGoesLiveShowsStatisticsAndCompletes() throws IOException {
        prepare();
        String broadcastId = YTBroadcast.load().mId;
        new BroadcastClient().changeStatus(BROADCAST_STATUS.LIVE, mResults);
        assertEquals("change STREAM_INACTIVE", mResults.next());

        // The device: H.264 and AAC encoders, a microphone, the avcC the probe found.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
        YTCamera camera = YTCamera.load();
        camera.setAvccData(new byte[] {1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 0, 1, 0},
                YTLiveStream.load().getFormatId());
        camera.save();

        EventBus.getDefault().register(this);
        Publisher publisher = new Publisher();
        publisher.prepare();
        publisher.startStream();
        event(Publisher.ConnectEvent.class);
        new LiveStreamClient().getStatus(YTLiveStream.load().getId(), mResults);
        assertEquals("stream status NONE ACTIVE", mResults.next());

        new BroadcastClient().changeStatus(BROADCAST_STATUS.LIVE, mResults);
        assertEquals("change NONE", mResults.next());
        StandIns.api().setStatistics(broadcastId, "12", "3", "1");
        new BroadcastClient().getStatisticsDelayed(mResults);
        assertEquals("statistics NONE 12 3 1", mResults.next());

        publisher.stopStream();
        event(Publisher.ConnectFinishedEvent.class);
        new BroadcastClient().changeStatus(BROADCAST_STATUS.COMPLETE, mResults);
        assertEquals("change NONE", mResults.next());
        new BroadcastClient().getStatus(mResults);
        assertEquals("status NONE COMPLETE", mResults.next());
        // The ingest recorded what the publisher sent after the FLV file header (13 bytes).
        Path recording = StandIns.rtmp().recordings(YTLiveStream.load().getName()).get(0);
        com.velnenor.camera.addon.livefromsonyxperia.Start.waitFor(() -> recording.toFile().length() > 13);
    }

    @Test
    public void webLoginGivesATokenAndProfileAndAnExpiredTokenIsRefreshed() throws IOException {
        // What the consent page's "Allow" leads to: a page titled "... code=<code>".
        String consent = read(WebLoginClient.getLoginUrl().replace(" ", "%20"));
        Matcher allow = Pattern.compile("href=\"([^\"]*approve=1)\"").matcher(consent);
        assertTrue(allow.find());
        Matcher title = Pattern.compile("<title>.* code=(\\S+)</title>")
                .matcher(read(System.getProperty("live.accounts.server") + "/o/oauth2/" + allow.group(1)));
        assertTrue(title.find());

        EventBus.getDefault().register(this);
        new WebLoginClient().getTokenFromAuth(title.group(1));
        assertTrue(event(WebLoginClient.GetTokenFromAuthEvent.class).mSuccess);
        UserClient.getInstance().getProfile();
        event(UserClient.ResultGetProfile.class);
        YTUser user = YTUser.load();
        assertEquals("live.user@example.com", user.mAccountName);
        assertTrue(user.mUserPhoto.startsWith(System.getProperty("live.api.server") + "/photo/"));

        String expired = user.mToken;
        StandIns.api().expire(expired);
        new BroadcastClient().getList(mResults);
        assertEquals("list INVALID_CREDENTIALS", mResults.next());
        new LoginClient().refreshToken();
        com.velnenor.camera.addon.livefromsonyxperia.Start.waitFor(() -> {
            YTUser.updateCache();
            return !expired.equals(YTUser.load().mToken);
        });
        new BroadcastClient().getList(mResults);
        assertEquals("list NONE", mResults.next());
    }

    @Test
    public void emailReminderArrivesByXoauth2WithTheUsersToken() throws Exception {
        signIn("gms-mail");
        StandIns.acceptMail("live.user@example.com", "gms-mail");
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mId = "abc123";
        broadcast.mTitle = "Morning run";
        broadcast.save();
        BroadcastReminder reminder = new BroadcastReminder();
        reminder.setType("EMAIL");
        reminder.setNames(Arrays.asList("friend@example.org"));
        reminder.setMessage("I am live now");
        ApplicationLive.getNotificationModel().insertNotification(reminder);

        new ReminderClient().sendReminders();
        assertTrue(StandIns.mail().waitForIncomingEmail(20000, 1));
        MimeMessage mail = StandIns.mail().getReceivedMessages()[0];
        assertEquals("Morning run", mail.getSubject());
        assertEquals("friend@example.org", mail.getAllRecipients()[0].toString());
        String body = mail.getContent().toString();
        assertTrue(body, body.contains("I am live now") && body.contains("http://youtu.be/abc123"));
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
