/*
 * Robolectric tests that start ActivityMain with a device and user from Start, then act as a user
 * would: they click the home screen's buttons, tap rows of the popup menus and fill in dialogs,
 * then check both the saved models (YTBroadcast, YTLiveStream, YTUser, the reminder and history
 * models) and what the server in StandIns recorded. A test opens a menu with click or settings,
 * finds the latest popup's list with popupList, taps rows with pick, and answers a dialog with
 * type and press. Between steps, settle runs the main looper until nothing more arrives, so server
 * answers land before the asserts run. While a ReminderActivity is in front, the main activity is
 * paused and stopped, and it is brought back on save.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminderModel;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcastHistory;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.SettingsMenu;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of the settings menu's Broadcast, Config and Account tabs, the share
 * menu and the reminder screen, each taken from the program's start behind the closing-down dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * The main activity under test, built anew by setUp before each test; its fragment manager
     * holds the home or login screen in fragment_container and the dialog fragment tagged "dialog"
     * that dialogId reads.
     */
    private ActivityController<ActivityMain> mMain;

    /**
     * StandIns is started once before any test of the class and stopped once after all of them, so
     * records from earlier tests may still be there; the tests look up records by the ids they
     * just got.
     */
    @BeforeClass
    public static void startStandIns() throws IOException {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The device and the signed-in user are set up before the activity is built; setup() then
        // drives it through create, start and resume, and Start.settle runs whatever that startup
        // queued.
        Start.device();
        Start.storeUser();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        mMain = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        Start.settle();
    }

    /** Runs what a failed test left queued: ButterKnife's click guard is static and opens there. */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastSettings() throws Exception {
        // Walks the Broadcast tab on a single broadcast. The resolution pick comes first, and its
        // id is what server and video look up for every later check.
        click(R.id.button_profile);
        ListView menu = popupList(R.id.settings_list);
        // The whole menu is on the screen.
        View popup = menu.getRootView();
        // getLocationOnScreen fills at with the popup root's x and y; x plus its width not past
        // the decor view's width means the menu's right edge is inside the window in this
        // 640dp-wide landscape configuration.
        int[] at = new int[2];
        popup.getLocationOnScreen(at);
        assertTrue(at[0] + popup.getWidth() <= mMain.get().getWindow().getDecorView().getWidth());
        // Resolution: saved, and the broadcast is prepared on the server for it.
        pick(menu, "Resolution");
        pick(popupList(R.id.second_level_list), "480p (4:3)");
        // The format is checked twice, once in the saved stream and once in the cdn part of the
        // stream record the server holds under the stream's id.
        assertEquals(YTLiveStream.FORMAT_ID.F0480E0500, YTLiveStream.load().getFormatId());
        String id = YTBroadcast.load().mId;
        assertNotNull("broadcast prepared", id);
        assertEquals("480p", StandIns.api().get("liveStreams", YTLiveStream.load().getId())
                .getAsJsonObject("cdn").get("format").getAsString());

        // Title (dialog 300): one of brackets and blanks is refused, a new one trimmed, saved and sent.
        pick(menu, "Title");
        // press asserts the dialog is still showing, so type must come right after the pick that
        // opened it. Traced from the asserts: " My (evening) walk\n" is saved as "My evening
        // walk", with the blanks at both ends and the newline trimmed and the brackets removed.
        press(type(" ( ) "), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The broadcast title cannot be empty", ShadowToast.getTextOfLatestToast());
        pick(menu, "Title");
        press(type(" My (evening) walk\n"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("My evening walk", YTBroadcast.load().mTitle);
        assertEquals("My evening walk", server(id, "snippet", "title"));

        // Privacy: public turns unlisted at once; back to public through dialog 301.
        pick(menu, "Public broadcast");
        assertEquals("unlisted", server(id, "status", "privacyStatus"));
        pick(menu, "Public broadcast");
        // In dialog 301 the neutral button is the one that makes the broadcast public again, both
        // in YTAppData and on the server.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(YTAppData.load().mIsPublic);
        assertEquals("public", server(id, "status", "privacyStatus"));

        // Category: the picked one saved and sent with the video.
        pick(menu, "Category");
        pick(popupList(R.id.second_level_list), "Travel & Events");
        // The category is compared by its id, first in the saved broadcast and then in the video
        // snippet the server holds.
        assertEquals("19", YTBroadcast.load().mCategory.mId);
        assertEquals("19", video(id).get("categoryId").getAsString());

        // Tags (dialog 303): add two, edit one, delete one.
        for (String tag : new String[] {"walk", "evening"}) {
            pick(menu, "Tags");
            pick(popupList(R.id.second_level_list), "Add new");
            press(type(tag), DialogInterface.BUTTON_POSITIVE);
        }
        pick(menu, "Tags");
        pick(popupList(R.id.second_level_list), "walk");
        pick(popupList(R.id.second_level_list), "Edit");
        press(type("city walk"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("city walk", "evening"), YTBroadcast.load().mTags);
        // The video's tags are compared as JSON text, so both their order and their quoting count.
        assertEquals("[\"city walk\",\"evening\"]", video(id).get("tags").toString());
        pick(menu, "Tags");
        pick(popupList(R.id.second_level_list), "evening");
        pick(popupList(R.id.second_level_list), "Delete");
        assertEquals(Arrays.asList("city walk"), YTBroadcast.load().mTags);
        assertEquals("[\"city walk\"]", video(id).get("tags").toString());

        // Promote text (dialog 302): saved for the go-live update.
        pick(menu, "Promote to subscribers");
        press(type("Join me by the river"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Join me by the river", YTBroadcast.load().mPromoteText);
        // printTexts reads the rows of the main menu, which now show the saved title, the stream's
        // format, the category and the remaining tag.
        assertTrue(Start.printTexts(menu).containsAll(Arrays.asList("My evening walk", "480p 500Kbps",
                "Travel & Events", "city walk")));
    }

    @Test
    public void remindersAndHistory() throws Exception {
        // A finished past broadcast goes straight into the history model, so the History menu has
        // one row, "Morning run", and its id is what the View URL ends with.
        YTBroadcastHistory past = new YTBroadcastHistory();
        past.setId("Hx7pQ2mLk9w");
        past.setTitle("Morning run");
        past.setEndDate(System.currentTimeMillis());
        past.setFinished(true);
        ApplicationLive.getBroadcastHistoryModel().insert(past);
        BroadcastReminderModel reminders = ApplicationLive.getNotificationModel();

        // Without the contacts permission the reminders ask for it (dialog 113).
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        pick(settings(R.id.settings_tab2), "Set reminders");
        assertEquals(113, dialogId());
        assertEquals(0, reminders.queryAllNotifications().size());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // New email reminder.
        pick(settings(R.id.settings_tab2), "Set reminders");
        pick(popupList(R.id.second_level_list), "Email");
        // The email contact is typed into the screen's contacts field with no message, and the
        // saved reminder lists just that one name.
        reminderScreen("EMAIL", "ann@example.com", null);
        BroadcastReminder saved = reminders.queryEmailNotifications().get(0);
        assertEquals("[ann@example.com]", saved.getNames().toString());

        // Edit it: the screen opens with its contacts, the new message is stored.
        ListView menu = settings(R.id.settings_tab2);
        pick(menu, "Edit reminders");
        pick(popupList(R.id.second_level_list), "Email");
        pick(popupList(R.id.second_level_list), "Edit");
        // Edit starts the screen with the reminder's id in the ReminderActivity.ID extra; passing
        // no contact leaves the loaded ones in place, and the names asserted below show they were
        // kept.
        Intent edit = reminderScreen("EMAIL", null, "See you at the lake");
        assertEquals(saved.getId(), edit.getIntExtra(ReminderActivity.ID, -1));
        assertEquals("See you at the lake", reminders.selectById((int) saved.getId()).getMessage());
        assertEquals("[ann@example.com]", reminders.selectById((int) saved.getId()).getNames().toString());

        // New SMS reminder, then the email one deleted.
        menu = settings(R.id.settings_tab2);
        pick(menu, "Edit reminders");
        pick(popupList(R.id.second_level_list), "New reminder");
        pick(popupList(R.id.second_level_list), "SMS");
        reminderScreen("SMS", "+4915112345678", null);
        menu = settings(R.id.settings_tab2);
        pick(menu, "Edit reminders");
        pick(popupList(R.id.second_level_list), "Email");
        pick(popupList(R.id.second_level_list), "Delete");
        assertEquals(0, reminders.queryEmailNotifications().size());
        // Once the email reminder is deleted only the SMS one is left, and the home screen's
        // reminder_text counts that one.
        assertEquals("[+4915112345678]", reminders.querySMSNotifications().get(0).getNames().toString());
        assertEquals("1 reminders will be sent",
                ((TextView) home().getView().findViewById(R.id.reminder_text)).getText().toString());

        // History: view opens the browser, share sends the public URL.
        pick(settings(R.id.settings_tab2), "History");
        pick(popupList(R.id.second_level_list), "Morning run");
        pick(popupList(R.id.second_level_list), "View");
        // nextStarted takes started activities in the order they started, so each check reads the
        // intent its own pick produced.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://youtu.be/Hx7pQ2mLk9w", view.getDataString());
        pick(settings(R.id.settings_tab2), "History");
        pick(popupList(R.id.second_level_list), "Morning run");
        pick(popupList(R.id.second_level_list), "Share");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The full text is the failure message, and only its end is compared with the history
        // entry's public URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(past.getPublicURL()));
    }

    @Test
    public void account() throws Exception {
        // Terms open in the browser; the license shows in dialog 305.
        pick(settings(R.id.settings_tab3), "Terms of use");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        ListView menu = settings(R.id.settings_tab3);
        pick(menu, "Licenses");
        assertEquals(305, dialogId());

        // A broadcast prepared on the signed-in channel.
        pick(settings(R.id.settings_tab1), "Resolution");
        pick(popupList(R.id.second_level_list), "720p (16:9)");
        // The first channel's broadcast id is kept so that the new channel's broadcast can be
        // compared with it after the switch.
        String first = YTBroadcast.load().mId;
        assertNotNull(first);

        // Switch channel (dialog 304): denied, nothing changes; no address, no code; then allowed.
        pick(settings(R.id.settings_tab3), "Switch channel");
        webLogin("Deny", "other.channel@example.com");
        // After Deny the token is still the one Start stored: "gms-" followed by Start.ACCOUNT.
        assertEquals("gms-" + Start.ACCOUNT, YTUser.load().mToken);
        pick(settings(R.id.settings_tab3), "Switch channel");
        // An empty address leads to a page whose title has no "code=", and the login dialog 304
        // stays shown.
        assertFalse(webLogin("Allow", "").contains("code="));
        assertEquals(304, dialogId());
        webLogin("Allow", "other.channel@example.com");
        YTUser user = YTUser.load();
        assertTrue(user.mIsUsingWebLogin);
        // The new token is checked only by its prefix and is shown as the failure message.
        assertTrue(user.mToken, user.mToken.startsWith("ya29."));
        assertNotNull(user.mRefreshToken);
        // The user name is the part before the @ of the address given to the login form.
        assertEquals("other.channel", user.mUserName);

        // The new channel gets its own broadcast; the other channel's is not reused.
        pick(settings(R.id.settings_tab1), "Resolution");
        pick(popupList(R.id.second_level_list), "480p (4:3)");
        assertNotNull(YTBroadcast.load().mId);
        assertNotEquals(first, YTBroadcast.load().mId);

        // Sign out: back to the login screen.
        pick(settings(R.id.settings_tab3), "Sign out");
        // Signing out puts FragmentLogin into fragment_container and clears the stored token.
        assertTrue(mMain.get().getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof FragmentLogin);
        assertNull(YTUser.load().mToken);
    }

    /** The other pages the web login can show: the consent page itself stays, an error fails. */
    @Test
    public void webLoginPages() throws Exception {
        pick(settings(R.id.settings_tab3), "Switch channel");
        // The page objects made by page() answer only getTitle, so the client is driven by titles
        // and URLs without loading anything. A consent title keeps dialog 304, and a title holding
        // an error gives dialog 110 while the old token stays.
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageFinished(page("Request for Permission"), "http://127.0.0.1/o/oauth2/auth");
        settle();
        assertEquals(304, dialogId());
        client.onPageFinished(page("Denied error=server_error"), "http://127.0.0.1/o/oauth2/approval");
        settle();
        assertEquals(110, dialogId());
        assertEquals("gms-" + Start.ACCOUNT, YTUser.load().mToken);
    }

    /**
     * Does what the web login dialog's WebView does on a device: loads the page the dialog asks
     * for from the server, enters the account's address in its form and submits it with the
     * button of this name, and reports the page it reaches, with that page's title, to the
     * dialog's WebViewClient. Returns that title.
     */
    private String webLogin(String button, String address) throws Exception {
        WebView web = webView();
        // Blanks in the last loaded URL are written as %20 before it is used as a URL.
        URL url = new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20"));
        String form = fetch(url);
        // Three patterns read the form page: the form's action, the name of the first input, and
        // the name and value of the submit control whose label is the button text. All three must
        // be found.
        Matcher action = Pattern.compile("<form action=\"([^\"]+)\"").matcher(form);
        Matcher input = Pattern.compile("<input [^>]*name=\"([^\"]+)\"").matcher(form);
        Matcher submit = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\">" + button + "<").matcher(form);
        assertTrue(action.find() && input.find() && submit.find());
        // The next URL is built as the form would submit it. For example, action "/approve", input
        // "email", address "a b", submit name "x" and value "1" give "/approve?email=a+b&x=1",
        // resolved against url; URLEncoder writes the blank as "+".
        URL next = new URL(url, action.group(1) + "?" + input.group(1) + "="
                + URLEncoder.encode(address, "UTF-8") + "&" + submit.group(1) + "=" + submit.group(2));
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(fetch(next));
        assertTrue(title.find());
        // The client gets a page that answers only with the reached title, together with the
        // reached URL, as onPageFinished would get them on a device.
        shadowOf(web).getWebViewClient().onPageFinished(page(title.group(1)), next.toString());
        settle();
        return title.group(1);
    }

    private static WebView webView() {
        // The WebView is looked up in the dialog shown last, so the login dialog must still be the
        // latest one.
        return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogWebView);
    }

    /** A loaded page with this title. */
    private WebView page(final String title) {
        // An anonymous subclass that overrides getTitle alone; nothing is ever loaded into it.
        return new WebView(mMain.get()) {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    private static String fetch(URL url) throws IOException {
        // try-with-resources closes the stream, and the whole body is read and decoded as UTF-8.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void share() throws Exception {
        // Two share targets are installed; their labels come first in the share menu, in install
        // order, ahead of "See all", as the list equality shows.
        installShareTarget("com.twitter.android", "com.twitter.composer.ComposerActivity", "Twitter");
        installShareTarget("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", "Gmail");
        // A broadcast to share: picking a resolution prepares one.
        pick(settings(R.id.settings_tab1), "Resolution");
        pick(popupList(R.id.second_level_list), "720p (16:9)");
        String url = YTBroadcast.load().getPublicURL();
        assertNotNull(url);
        // The back key closes the settings popup, so that the share button on the home screen can
        // be clicked.
        pressBack();
        assertEquals(View.VISIBLE, home().getView().findViewById(R.id.button_share).getVisibility());

        // Without a network the share button says so (dialog 104).
        ConnectivityManager manager = (ConnectivityManager) mMain.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be put back after the offline check,
        // because the later clicks need a network.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        click(R.id.button_share);
        assertEquals(104, dialogId());
        network.setActiveNetworkInfo(connected);

        click(R.id.button_share);
        ListView menu = popupList(R.id.menu_list);
        assertEquals(Arrays.asList("Twitter", "Gmail", "See all"), Start.printTexts(menu));
        pick(menu, "Gmail");
        Intent gmail = nextStarted();
        assertEquals("com.google.android.gm.ComposeActivityGmail", gmail.getComponent().getClassName());
        assertTrue(gmail.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        click(R.id.button_share);
        pick(popupList(R.id.menu_list), "See all");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and its text ends with the
        // broadcast's public URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
    }

    /** An installed app that takes plain text sent to it. */
    private static void installShareTarget(String pkg, String activity, String label) throws Exception {
        // The filter takes ACTION_SEND with text/plain; CATEGORY_DEFAULT is needed so that
        // implicit intents for plain text resolve to this activity.
        ShadowPackageManager pm = installApp(pkg, label);
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(component, filter);
    }

    /** An installed app, with its name and icon. */
    private static ShadowPackageManager installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label without resources, and the solid ColorDrawable gives
        // the menu row an icon to draw.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.RED));
        return pm;
    }

    @Test
    public void reminderScreen() throws Exception {
        // The Contacts provider is registered under ContactsContract.AUTHORITY so that the
        // reminder screen's contact queries reach it. Contact 1 has only an email row and contact
        // 2 only a phone row, so each reminder type has one contact it refuses.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.add(1, Email.CONTENT_ITEM_TYPE, "ann@example.com");
        Contacts.add(2, Phone.CONTENT_ITEM_TYPE, "+4915112345678");
        // Apps are installed under the package names that SettingsMenu holds for the email and
        // messaging reminders.
        installApp(SettingsMenu.REMINDER_EMAIL_PKG, "Email");
        installApp(SettingsMenu.REMINDER_MSG_PKG, "Messaging");
        BroadcastReminderModel reminders = ApplicationLive.getNotificationModel();

        // Saved without a contact: nothing is stored.
        pick(settings(R.id.settings_tab2), "Set reminders");
        pick(popupList(R.id.second_level_list), "Email");
        // Saved with no contact at all: the screen still finishes, but no reminder is stored.
        saveReminder(openReminder());
        assertEquals(0, reminders.queryAllNotifications().size());

        // Email: Ann is added; Bob has no address and is refused.
        pick(settings(R.id.settings_tab2), "Set reminders");
        pick(popupList(R.id.second_level_list), "Email");
        ReminderActivity screen = openReminder();
        assertEquals("Email", screen.getActionBar().getTitle());
        pickContact(screen, 1);
        pickContact(screen, 2);
        assertEquals("This contact has no email address", ShadowToast.getTextOfLatestToast());
        // The contacts field holds each added address followed by a comma; the refused contact
        // added nothing.
        assertEquals("ann@example.com,", screen.mContactsAutoComplete.getText().toString());
        saveReminder(screen);
        BroadcastReminder email = reminders.queryEmailNotifications().get(0);
        assertEquals("[ann@example.com]", email.getNames().toString());
        // This is the message a new email reminder gets when none is typed.
        assertEquals("I am broadcasting live now. Watch here:", email.getMessage());

        // SMS: Bob's number, with a message of one's own.
        pick(settings(R.id.settings_tab2), "Edit reminders");
        pick(popupList(R.id.second_level_list), "New reminder");
        pick(popupList(R.id.second_level_list), "SMS");
        screen = openReminder();
        assertEquals("SMS", screen.getActionBar().getTitle());
        pickContact(screen, 2);
        screen.mMessageEditText.setText("Live at eight");
        saveReminder(screen);
        BroadcastReminder sms = reminders.querySMSNotifications().get(0);
        assertEquals("[+4915112345678]", sms.getNames().toString());
        assertEquals("Live at eight", sms.getMessage());

        // Edited: the SMS reminder opens with its number and message; Ann has no number.
        pick(settings(R.id.settings_tab2), "Edit reminders");
        pick(popupList(R.id.second_level_list), "SMS");
        pick(popupList(R.id.second_level_list), "Edit");
        screen = openReminder();
        assertEquals("Live at eight", screen.mMessageEditText.getText().toString());
        // On the SMS screen contact 1 is refused with a toast, and the field keeps only the number
        // it had.
        pickContact(screen, 1);
        assertEquals("This contact has no phone number", ShadowToast.getTextOfLatestToast());
        screen.mMessageEditText.append(" tonight");
        saveReminder(screen);
        // There are still two reminders, so the edit updated the SMS row in place rather than
        // adding a new one.
        assertEquals(2, reminders.queryAllNotifications().size());
        sms = reminders.selectById((int) sms.getId());
        assertEquals("[+4915112345678]", sms.getNames().toString());
        assertEquals("Live at eight tonight", sms.getMessage());
    }

    /** The reminder screen the menu started, over the home screen. */
    private ReminderActivity openReminder() {
        // The screen is built from the very intent the menu started, so its extras are the ones
        // the menu set.
        Intent intent = nextStarted();
        assertEquals(ReminderActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused and stopped while this screen is in front; saveReminder
        // restarts and resumes it, so every openReminder needs a saveReminder after it.
        mMain.pause().stop();
        return Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
    }

    /** The contacts button, and the contact the user picks in the Contacts app. */
    private static void pickContact(ReminderActivity screen, long id) {
        shadowOf(Looper.getMainLooper()).idle(); // the buttons take one click per looper turn
        assertTrue(screen.findViewById(R.id.reminder_contacts_picker).performClick());
        // The pick request is read from the screen's own shadow, and RESULT_OK is answered with a
        // contact URI ending in the id, as the Contacts app would return it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    private void saveReminder(ReminderActivity screen) throws InterruptedException {
        // The looper is run so the save button takes the click; the screen must finish itself on
        // save before the main activity comes back and settle runs its updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.reminder_save_btn).performClick());
        assertTrue(screen.isFinishing());
        mMain.restart().resume();
        settle();
    }

    /** The device's contacts: their email addresses and phone numbers (data rows). */
    public static class Contacts extends ContentProvider {
        /**
         * The database is static so that the static add can reach the one the provider's onCreate
         * made; add therefore works only after setupContentProvider.
         */
        private static SQLiteDatabase sData;

        static void add(long contact, String type, String value) {
            ContentValues row = new ContentValues();
            row.put(Email.CONTACT_ID, contact);
            row.put(Email.MIMETYPE, type);
            row.put(Email.DATA, value);
            sData.insert("data", null, row);
        }

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes an in-memory database. Its one table uses the
            // column names behind Email.CONTACT_ID, Email.MIMETYPE and Email.DATA.
            sData = SQLiteDatabase.create(null);
            sData.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The query keeps only rows of the type the URI asks for, with Email.CONTENT_URI
            // giving email rows and any other URI phone rows. That type goes first among the
            // arguments to match "mimetype = ?". For example, "contact_id = ?" with ["2"] on the
            // email URI becomes [email type, "2"] and finds no row, so the screen refuses contact
            // 2. where and args must not be null.
            String[] typeAndArgs = new String[args.length + 1];
            typeAndArgs[0] = uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            System.arraycopy(args, 0, typeAndArgs, 1, args.length);
            return sData.query("data", columns, "mimetype = ? AND " + where, typeAndArgs, null, null, order);
        }

        /**
         * The other provider calls change nothing and return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /**
     * Takes the reminder screen the menu started (of this type): adds the contact and sets the
     * message where given, saves, and comes back to the home screen. Returns the screen's intent.
     */
    private Intent reminderScreen(String type, String contact, String message) throws Exception {
        ReminderActivity screen = openReminder();
        // The TYPE extra the menu set must match the type expected by the test before anything is
        // typed.
        assertEquals(type, screen.getIntent().getStringExtra(ReminderActivity.TYPE));
        if (contact != null) {
            // The contact is appended with a trailing comma, the same form the field uses after a
            // picked contact.
            screen.mContactsAutoComplete.append(contact + ",");
        }
        if (message != null) {
            screen.mMessageEditText.setText(message);
        }
        saveReminder(screen);
        return screen.getIntent();
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, and a null means nothing more was
        // started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity started", intent);
        return intent;
    }

    /** Opens settings (profile button) on this tab; returns its list. */
    private ListView settings(int tab) throws InterruptedException {
        click(R.id.button_profile);
        ListView list = popupList(R.id.settings_list);
        // The tab is found from the list's root view, which is the popup's content; the list is
        // returned after the tab click so that the same list shows that tab's rows.
        assertTrue(list.getRootView().findViewById(tab).performClick());
        return list;
    }

    /** Types into the edit field of the dialog shown last. */
    private static AlertDialog type(String text) {
        // The latest dialog is cast to AlertDialog; press later asserts that it is still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(text);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        assertTrue(dialog.isShowing());
        // getButton picks the positive, neutral or negative button by its DialogInterface
        // constant, and settle lets the server calls it starts finish.
        dialog.getButton(button).performClick();
        settle();
    }

    private static String server(String id, String part, String field) {
        // Reads part.field as a string from the liveBroadcasts record the server holds under this
        // id.
        return StandIns.api().get("liveBroadcasts", id).getAsJsonObject(part).get(field).getAsString();
    }

    private static JsonObject video(String id) {
        return StandIns.api().get("videos", id).getAsJsonObject("snippet");
    }

    /** Runs the main looper until it has been quiet for a while (the stand-ins answer). */
    private static void settle() throws InterruptedException {
        // The counter goes back to 0 whenever work was found, so the method returns only after 8
        // quiet checks in a row, 25 ms apart, which is about 200 ms with nothing queued. Work
        // posted from other threads within that time is run first.
        for (int quiet = 0; quiet < 8; quiet++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            }
            Thread.sleep(25);
        }
    }

    /** The id of the dialog shown last. */
    private int dialogId() {
        // The fragment is looked up by the tag "dialog", and it must be showing; its ID_TAG
        // argument is the number the tests compare.
        DialogFragment dialog = (DialogFragment) mMain.get().getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getArguments().getInt(AlertDialogFragment.ID_TAG);
    }

    /** The back key, which closes the popup menu shown last. */
    private static void pressBack() throws InterruptedException {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View root = popup.getContentView().getRootView();
        // A full key press, down and then up, goes to the popup's root view, and the popup must be
        // closed afterwards.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(popup.isShowing());
    }

    private FragmentHome home() {
        // The home screen is whatever fragment_container holds, so this cast fails once sign-out
        // has put the login screen there.
        return (FragmentHome) mMain.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) throws InterruptedException {
        Thread.sleep(600); // the buttons take one click per half second, once the camera is there
        // The loop waits up to 50 settle rounds for hasCamera. performClick returns true only when
        // a click listener ran, so the assert fails if the button took no action.
        for (int i = 0; i < 50 && !mMain.get().hasCamera(); i++) {
            settle();
        }
        assertTrue(home().getView().findViewById(id).performClick());
        settle();
    }

    private static ListView popupList(int id) {
        // The popup window shown last is the one searched, so this must follow the click or pick
        // that opened it.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(id);
    }

    /** Taps the row of a menu list that shows this title, as a touch on it does. */
    private static void pick(ListView list, String title) throws InterruptedException {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter's getView, and its title is collected so
            // that a failed search lists every row it saw. The match is clicked with its position
            // and item id, as a touch would do.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
            if (titles.get(i).equals(title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles);
    }
}
