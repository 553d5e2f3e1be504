/*
 * Runs BroadcastClient and LiveStreamClient against the servers StandIns starts once for the whole
 * class. Each client callback goes to a YouTubeController subclass whose overrides append a "verb
 * CODE" string to a list. Before each test, setUp makes a fresh event bus, registers BouncyCastle
 * if it is absent and reloads the statically cached broadcast, stream and user models. Requests
 * follow the controller's order: create the broadcast, create the stream, bind them, then change
 * the status, with each one waiting on next() before the next is sent.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import static org.junit.Assert.assertEquals;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient.BROADCAST_STATUS;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError.CODE;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCategoryList;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * Client paths no job takes, against the API stand-in (StandIns): the server refuses to take a
 * broadcast live while its stream receives nothing, and the client reports STREAM_INACTIVE, on
 * which the controller retries the transition; a stored category the new list lacks is replaced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class ServerClientsTest {

    /** The clients' listener, recording what each callback reports. */
    static class Results extends YouTubeController {
        /**
         * Holds the callbacks in arrival order. next() reads them by index and nothing removes
         * them, so an entry's index is fixed once it is added.
         */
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
        public void changeBroadcastStatusFinished(CODE code) {
            mCalls.add("change " + code);
        }

        /** Runs the main looper until the next callback arrives and returns what it reported. */
        Object next() {
            // The size taken before waiting is the index of the callback still to come. For
            // example, with two entries recorded, next() waits for a third and returns entry 2.
            int count = mCalls.size();
            Start.waitFor(() -> mCalls.size() > count);
            return mCalls.get(count);
        }
    }

    private final Results mResults = new Results();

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
        Start.newBus();
        // The provider is added only when missing, so running setUp repeatedly in one JVM never
        // adds BouncyCastle a second time.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Reloading the statically held models makes this test read its own run's store and not a
        // previous test's objects.
        YTBroadcast.updateCache();
        YTLiveStream.updateCache();
        YTUser.updateCache();
    }

    @Test
    public void goingLiveBeforeTheStreamIsActiveIsRefusedAsStreamInactive() {
        // Signed in; a broadcast created and bound to a new stream, as the controller prepares one.
        YTUser user = YTUser.load();
        // The user is saved before the first request so that the clients find the account and its
        // token in the store.
        user.mAccountName = Start.ACCOUNT;
        user.mToken = "gms-" + Start.ACCOUNT;
        user.save();
        new BroadcastClient().create(mResults);
        assertEquals("create NONE", mResults.next());
        // The stream is created in the format the stored stream names, and the bind below pairs it
        // with the broadcast just created.
        new LiveStreamClient().create(YTLiveStream.load().getFormatName(), mResults);
        assertEquals("stream NONE", mResults.next());
        new BroadcastClient().bind(mResults);
        assertEquals("bind NONE", mResults.next());

        // No publisher has connected yet. The three NONE results above show that the broadcast,
        // the stream and the binding all exist, so STREAM_INACTIVE is due to the stream alone.
        new BroadcastClient().changeStatus(BROADCAST_STATUS.LIVE, mResults);
        assertEquals("change STREAM_INACTIVE", mResults.next());
    }

    @Test
    public void aStoredCategoryMissingFromTheNewListIsReplacedAndSaved() {
        // The category list is reloaded too, so the emptiness check below sees only what this
        // fetch stores.
        YTCategoryList.updateCache();
        YTUser user = YTUser.load();
        user.mToken = "gms-" + Start.ACCOUNT;
        user.save();
        YTBroadcast broadcast = YTBroadcast.load();
        broadcast.mCategory = new YTCategoryList.YTCategory();
        // This id is stored on the broadcast before the fetch, and the fetched list is not
        // expected to contain it.
        broadcast.mCategory.mId = "gone";
        broadcast.save();

        new BroadcastClient().getCategoryList();
        // getCategoryList takes no listener, so the test waits until a non-empty list has been
        // stored.
        Start.waitFor(() -> !YTCategoryList.load().getCategoryList().isEmpty());
        // The replacement must be the first entry of the fetched list, saved on the broadcast.
        assertEquals(YTCategoryList.load().getCategoryList().get(0).mId, YTBroadcast.load().mCategory.mId);
    }
}
