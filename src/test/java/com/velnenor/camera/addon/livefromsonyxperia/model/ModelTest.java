package com.velnenor.camera.addon.livefromsonyxperia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

/**
 * The account model as the program uses it, through ApplicationLive: the stored user is encrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class ModelTest {

    @Before
    public void registerBouncyCastle() {
        // Android has a "BC" provider; on the host a served BouncyCastle is registered as the
        // device would (Robolectric 4.18 may already have done so).
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), Security.getProviders().length + 1);
        }
    }

    @Test
    public void userIsStoredEncryptedAndLoadedAgain() {
        AccountModel account = ApplicationLive.getAccountModel();
        YTUser user = new YTUser();
        user.mAccountName = "someone@example.com";
        user.mToken = "token-123";
        user.mIsDemoMode = true;
        account.setUser(user);

        String stored = account.getPreferences().getString(account.getKey("user"), null);
        assertNotNull(stored);
        assertFalse(stored.contains("token-123"));

        YTUser loaded = ApplicationLive.getAccountModel().getUser();
        assertEquals("someone@example.com", loaded.mAccountName);
        assertEquals("token-123", loaded.mToken);
        assertTrue(loaded.mIsDemoMode);

        account.deleteUser();
        assertNull(account.getUser().mToken);
    }

    @Test
    public void remindersCameraAndCategoriesKeepWhatIsStored() {
        // A reminder with two contacts reads back with two.
        BroadcastReminder reminder = new BroadcastReminder();
        reminder.setType("EMAIL");
        reminder.setMessage("Live now");
        reminder.setNames(Arrays.asList("a@example.org", "b@example.org"));
        ApplicationLive.getNotificationModel().insertNotification(reminder);
        assertEquals(reminder.getNames(),
                ApplicationLive.getNotificationModel().queryEmailNotifications().get(0).getNames());

        // Deleting the camera forgets its settings and keeps the stream.
        YTCamera camera = YTCamera.load();
        camera.mCurrentCamera = YTCamera.CAMERA_FRONT;
        camera.save();
        YTLiveStream stream = YTLiveStream.load();
        stream.setId("stream-1", stream.getFormatId());
        stream.save();
        YTCamera.delete();
        assertEquals(YTCamera.CAMERA_BACK, YTCamera.load().mCurrentCamera);
        assertEquals("stream-1", ApplicationLive.getAccountModel().getStream().getId());

        // A category list edited in place and set back keeps its entries.
        YTCategoryList categories = YTCategoryList.load();
        List<YTCategoryList.YTCategory> list = categories.getCategoryList();
        list.add(new YTCategoryList.YTCategory());
        list.get(0).mId = "10";
        categories.setCategoryList(list);
        categories.save();
        assertEquals(1, YTCategoryList.load().getCategoryList().size());
    }
}
