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
 * The account, reminder and history models as the program uses them, through ApplicationLive.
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
    public void remindersAreInsertedUpdatedListedAndDeleted() {
        BroadcastReminderModel reminders = ApplicationLive.getNotificationModel();
        assertTrue(reminders.insertNotification(reminder("EMAIL", "a@example.com,", "Watch")));
        assertTrue(reminders.insertNotification(reminder("SMS", "555,", "Live now")));

        assertEquals(2, reminders.queryAllNotifications().size());
        assertTrue(reminders.hasSMSNotifications());
        BroadcastReminder email = reminders.queryEmailNotifications().get(0);
        assertEquals(Arrays.asList("a@example.com"), email.getNames());

        email.setMessage("Watch me");
        assertTrue(reminders.updateReminder(email));
        BroadcastReminder edited = reminders.selectById((int) email.getId());
        assertEquals("Watch me", edited.getMessage());
        assertEquals("EMAIL", edited.getType());

        BroadcastReminder sms = reminders.querySMSNotifications().get(0);
        assertTrue(reminders.deleteReminder(sms.getId()));
        assertFalse(reminders.hasSMSNotifications());
        assertEquals(1, reminders.queryAllNotifications().size());
    }

    @Test
    public void historyIsInsertedUpdatedListedAndDeleted() {
        BroadcastHistoryModel history = ApplicationLive.getBroadcastHistoryModel();
        assertTrue(history.insert(historyItem("old", 1000L)));
        assertTrue(history.insert(historyItem("new", 2000L)));

        YTBroadcastHistory item = history.selectById("old");
        assertFalse(item.isFinished());
        item.setFinished(true);
        assertTrue(history.update(item));
        assertTrue(history.selectById("old").isFinished());

        List<YTBroadcastHistory> all = history.queryAll();
        assertEquals("new", all.get(0).getId());
        assertEquals("old", all.get(1).getId());
        assertEquals("title old", all.get(1).getTitle());

        assertTrue(history.delete("new"));
        assertNull(history.selectById("new"));
        assertEquals(1, history.queryAll().size());
    }

    private static BroadcastReminder reminder(String type, String contacts, String message) {
        BroadcastReminder reminder = new BroadcastReminder();
        reminder.setType(type);
        reminder.setNames(Arrays.asList(contacts));
        reminder.setMessage(message);
        return reminder;
    }

    private static YTBroadcastHistory historyItem(String videoId, long endDate) {
        YTBroadcastHistory item = new YTBroadcastHistory();
        item.setId(videoId);
        item.setTitle("title " + videoId);
        item.setEndDate(endDate);
        item.setFinished(false);
        return item;
    }
}
