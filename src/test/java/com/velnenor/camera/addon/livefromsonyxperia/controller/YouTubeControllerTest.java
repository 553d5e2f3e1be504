/*
 * Tests YouTubeController's prepare and go-live flows by calling its *Finished callbacks directly,
 * in the order its requests would be answered. A Recorder registered on the default EventBus keeps
 * every posted event. debugLines() extracts the FragmentHome debug messages, which trace each step
 * of a flow. start() saves a broadcast status, a broadcast id and a stream id, then builds and
 * resumes a controller. tearDown unregisters the recorder and pauses any controller a test
 * started.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient.BROADCAST_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.LiveStreamClient.STREAM_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError.CODE;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.Publisher;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import de.greenrobot.event.EventBus;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controller's flows, answered through its own *Finished callbacks with the results as the
 * clients parse them. The main looper is never run, so the clients' own requests (sent nowhere
 * but this machine) never answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class YouTubeControllerTest {

    /** Everything posted on the bus during a test. */
    public static class Recorder {
        /**
         * Holds every event in posting order. of() filters with isInstance, so subclasses of the
         * requested type are included.
         */
        final List<Object> mEvents = new ArrayList<Object>();

        /**
         * Every event is an Object, so with EventBus's type matching this single onEvent receives
         * all posts.
         */
        public void onEvent(Object event) {
            mEvents.add(event);
        }

        <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<T>();
            for (Object event : mEvents) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }

        /**
         * Only the message texts are kept, in posting order, so the tests can compare the whole
         * step sequence to a list.
         */
        List<String> debugLines() {
            List<String> lines = new ArrayList<String>();
            for (FragmentHome.ShowDebugMessageEvent event : of(FragmentHome.ShowDebugMessageEvent.class)) {
                lines.add(event.mMsg);
            }
            return lines;
        }
    }

    private final Recorder mBus = new Recorder();
    /**
     * Stays null until start() runs; tearDown checks for that.
     */
    private YouTubeController mController;

    @Before
    public void setUp() {
        com.velnenor.camera.addon.livefromsonyxperia.Start.newBus();
        // The property is set only when not already given from outside. Port 9 on the loopback
        // address is where the clients' requests go when no server is named.
        if (System.getProperty("live.api.server") == null) {
            System.setProperty("live.api.server", "http://127.0.0.1:9");
        }
        if (Security.getProvider("BC") == null) {
            // Inserting at length + 1 places BouncyCastle last, so any providers already installed
            // keep their precedence.
            Security.insertProviderAt(new BouncyCastleProvider(), Security.getProviders().length + 1);
        }
        // The models cache statically across tests; read this test's fresh store.
        YTBroadcast.updateCache();
        YTLiveStream.updateCache();
        YTCamera.updateCache();
        YTUser.updateCache();
        // Registering the same subscriber twice makes EventBus throw, so this must stay paired
        // with the unregister in tearDown.
        EventBus.getDefault().register(mBus);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mBus);
        if (mController != null) {
            // onPause undoes the onResume that start() made.
            mController.onPause();
        }
    }

    /** A stored broadcast (and stream for the current format), then the home screen's controller. */
    private void start(YTBroadcast.STATUS status, String broadcastId, String streamId) {
        // The status is saved first. storeBroadcast then loads that saved broadcast and keeps its
        // status while it sets the id and title.
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mStatus = status;
        broadcast.save();
        storeBroadcast(broadcastId);
        storeStream(streamId);
        // The controller is built only once the store holds both ids, and onResume runs before any
        // test call.
        mController = new YouTubeController();
        mController.onResume();
    }

    /** As BroadcastClient's create callback stores a broadcast. */
    private static void storeBroadcast(String id) {
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mId = id;
        broadcast.mTitle = "Title";
        broadcast.save();
    }

    /** As LiveStreamClient's callbacks store a stream. */
    private static void storeStream(String id) {
        YTLiveStream stream = YTLiveStream.load();
        // The id is set for the stream's current format, which the prepare tests see logged as
        // 720p.
        stream.setId(id, stream.getFormatId());
        stream.save();
    }

    @Test
    public void prepareReusesAReadyBroadcastAndItsStream() {
        start(YTBroadcast.STATUS.NONE, "b1", "s1");
        // prepare() starts the checks. Each callback below answers one request in turn: the
        // broadcast is READY, the stream is READY, and the bind is done, which gives four debug
        // lines.
        mController.prepare();
        mController.getBroadcastStatusFinished(CODE.NONE, BROADCAST_STATUS.READY);
        mController.getLiveStreamStatusFinished(CODE.NONE, STREAM_STATUS.READY);
        mController.bindBroadcastStatusFinished(CODE.NONE);

        assertEquals(Arrays.asList("PREPARE - Check broadcast", "PREPARE - Check LiveStream: 720p",
                "PREPARE - Binding LiveStream to Broadcast", "PREPARE - Finished"), mBus.debugLines());
        // A READY broadcast is reused, so the stored id stays b1.
        assertEquals("b1", YTBroadcast.load().mId);
        assertTrue(mBus.of(YouTubeController.YTPrepareEvent.class).get(0).mSuccess);
        assertTrue(mController.isPrepared());
    }

    @Test
    public void prepareReplacesACompletedBroadcastAndAStreamThatIsGone() {
        start(YTBroadcast.STATUS.NONE, "old", "gone");
        mController.prepare();
        mController.getBroadcastStatusFinished(CODE.NONE, BROADCAST_STATUS.COMPLETE);
        // COMPLETE clears the stored broadcast id, and the controller goes on to create a new
        // broadcast.
        assertNull(YTBroadcast.load().mId);

        // The test stores what BroadcastClient would save on creation, then reports that creation
        // succeeded.
        storeBroadcast("new");
        mController.createBroadcastFinished(CODE.NONE);
        // NOT_FOUND makes the controller create a stream. The test then stores s2, as
        // LiveStreamClient would save it.
        mController.getLiveStreamStatusFinished(CODE.NONE, STREAM_STATUS.NOT_FOUND);
        storeStream("s2");
        mController.createLiveStreamFinished(CODE.NONE);
        mController.bindBroadcastStatusFinished(CODE.NONE);

        assertEquals(Arrays.asList("PREPARE - Check broadcast", "PREPARE - Create broadcast",
                "PREPARE - Check LiveStream: 720p",
                "PREPARE - Creating LiveStream: 720p", "PREPARE - Binding LiveStream to Broadcast",
                "PREPARE - Finished"), mBus.debugLines());
        assertTrue(mBus.of(YouTubeController.YTPrepareEvent.class).get(0).mSuccess);
        // The current format remains the stored stream's format, the one logged as 720p.
        assertEquals(YTLiveStream.FORMAT_ID.F0720E1500, mController.getCurrentFormat());
    }

    @Test
    public void goingLiveRetriesTheTransitionWhileTheStreamIsInactive() {
        // A PREPARED broadcast plus the publisher's ConnectEvent starts going live. The checks run
        // in order: stream status, broadcast status, then the transition.
        start(YTBroadcast.STATUS.PREPARED, "b1", "s1");
        EventBus.getDefault().post(new Publisher.ConnectEvent());
        mController.getLiveStreamStatusFinished(CODE.NONE, STREAM_STATUS.ACTIVE);
        mController.getBroadcastStatusFinished(CODE.NONE, BROADCAST_STATUS.READY);
        // A single STREAM_INACTIVE posts no YTLiveEvent and does not mark the controller live.
        mController.changeBroadcastStatusFinished(CODE.STREAM_INACTIVE);
        assertTrue(mBus.of(YouTubeController.YTLiveEvent.class).isEmpty());
        assertFalse(mController.isLive());

        // The retried transition succeeds. The earlier refusal is logged with its count, #1 for
        // the first.
        mController.changeBroadcastStatusFinished(CODE.NONE);
        assertTrue(mBus.debugLines().contains("LIVE - Broadcast status error: STREAM_INACTIVE. #1"));
        assertTrue(mBus.of(YouTubeController.YTLiveEvent.class).get(0).mSuccess);
        assertTrue(mController.isLive());
    }

    @Test
    public void goingLiveFailsWhenTheStreamStaysInactive() {
        start(YTBroadcast.STATUS.PREPARED, "b1", "s1");
        EventBus.getDefault().post(new Publisher.ConnectEvent());
        mController.getLiveStreamStatusFinished(CODE.NONE, STREAM_STATUS.ACTIVE);
        mController.getBroadcastStatusFinished(CODE.NONE, BROADCAST_STATUS.READY);
        // i runs from 0 to 10, giving eleven refusals, which is more than the controller retries.
        for (int i = 0; i <= 10; i++) {
            mController.changeBroadcastStatusFinished(CODE.STREAM_INACTIVE);
        }
        assertTrue(mBus.debugLines().contains("LIVE - Error: STREAM_INACTIVE"));
        // Failure posts a YTLiveEvent with mSuccess false and leaves the controller prepared.
        assertFalse(mBus.of(YouTubeController.YTLiveEvent.class).get(0).mSuccess);
        assertTrue(mController.isPrepared());
    }
}
