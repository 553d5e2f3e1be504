/*
 * Drives ActivityMain through Robolectric from its launch intent and checks which fragments and
 * numbered AlertDialogFragment dialogs appear on each start-up path: login or home, camera
 * permission taken back, sign-in failures, demo mode, token renewal and live-feature sign-up, the
 * 203 and 202 prompts, and the home screen tips. StandIns runs once for the whole class, and
 * Start.device() runs before each test. Each scenario builds the activity with start(), moves the
 * main looper on with later() or idle(), presses dialog buttons through press(), and ends with
 * close(). Dialogs are found by the id stored in their arguments and count only while they are
 * showing.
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
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.client.LoginClient;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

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
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The jobs start, sign in, demo mode, token and live feature, prompts and tips, each taken from the program's start as Start does it, behind the closing-down
 * dialog 205 (never its OK).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    /**
     * Controller of the activity that start() built last. close() and the pause/resume cycles in
     * prompts() act on it, and each scenario closes one activity before it starts the next.
     */
    private ActivityController<ActivityMain> mController;

    @BeforeClass
    public static void startStandIns() throws IOException {
        // StandIns starts once for all the tests in the class and is stopped by stopStandIns after
        // the last one. The tests reach it through StandIns.api().
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() {
        // Runs before each test. Scenarios that need a stored user add one themselves with
        // Start.storeUser().
        Start.device();
    }

    /** Creates ActivityMain as the camera app does and lets the stand-ins answer. */
    private ActivityMain start() throws InterruptedException {
        // An ACTION_MAIN intent with an explicit class starts the activity. setup() runs create,
        // start, postCreate, resume and visible, so onResume's checks have run before settle()
        // lets the pending answers arrive.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        mController = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        Start.settle();
        return mController.get();
    }

    private void close() {
        // Takes the activity down through pause, stop and destroy, so that the next start() builds
        // a fresh one.
        mController.pause().stop().destroy();
    }

    /** The dialog of this id that shows now, or null. */
    private static AlertDialogFragment dialog(ActivityMain main, int id) {
        // Scans every attached fragment and matches on the ID_TAG int in its arguments. A fragment
        // whose dialog is not showing counts as absent, so an assertNull here means the dialog is
        // not on screen.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && f.getArguments().getInt(AlertDialogFragment.ID_TAG) == id
                    && ((AlertDialogFragment) f).getDialog() != null
                    && ((AlertDialogFragment) f).getDialog().isShowing()) {
                return (AlertDialogFragment) f;
            }
        }
        return null;
    }

    /** Lets this much of the device's time pass (delayed work runs), then the stand-ins answer. */
    private static void later(long millis) throws InterruptedException {
        // idleFor moves the main looper's clock forward by millis and runs the Handler posts that
        // fall due in that window. For example, later(1000) runs anything posted with a delay of
        // up to 1000 ms; settle() then lets the answers to that work arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Start.settle();
    }

    /** Presses a button of the dialog of this id and lets its listener run. */
    private static void press(ActivityMain main, int id, int button) {
        ((AlertDialog) dialog(main, id).getDialog()).getButton(button).performClick();
        // The click runs the button's listener. Idling the main looper then runs whatever the
        // listener posted, such as the dismissal, before the caller checks for the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentHome home(ActivityMain main) {
        // Returns null while the login fragment is shown instead. Several tests use that null to
        // assert that the home screen did not open.
        return (FragmentHome) main.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_HOME_TAG);
    }

    @Test
    public void startShowsLoginThenHome() throws Exception {
        ActivityMain main = start();
        assertNotNull(main.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_LOGIN_TAG));
        assertNotNull(dialog(main, 205));
        close();

        // With a stored user, the same start lands on FragmentHome with the camera preview and the
        // record button visible.
        Start.storeUser();
        main = start();
        FragmentHome home = home(main);
        assertNotNull(home);
        assertTrue(main.mCameraPreview.isShown());
        assertTrue(home.mRecordButton.isShown());
        assertTrue(main.hasCamera());
        assertNotNull(dialog(main, 205));
        close();

        // Camera permission taken back: asked for on the first start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // After the denial below, home stays absent, and CAMERA is the first permission requested.
        main = start();
        assertNull(home(main));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // DENIED is fed back with the request code that Robolectric recorded, and the next start
        // reacts to it by asking no more.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        close();
        main = start();
        // Later starts ask no more: dialog 111 (then 112) would tell, but ActivityMain keeps one
        // dialog and the closing-down check, last in onResume, puts 205 in its place.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(home(main));
        assertNotNull(dialog(main, 205));
        close();
    }

    /** A stored user whose Play-services sign-in is gone (account forgotten): back to login. */
    @Test
    public void startWithSignInGone() throws Exception {
        Start.storeUser();
        // Clearing gms_sign_in removes default_account, so GoogleApiClient.findDefaultAccount
        // returns null. The app then falls back to login with no stored token.
        RuntimeEnvironment.getApplication().getSharedPreferences("gms_sign_in", 0).edit().clear().commit();
        ActivityMain main = start();
        assertNull(home(main));
        assertNotNull(main.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_LOGIN_TAG));
        assertNull(YTUser.load().mToken);
        close();
    }

    @Test
    public void signIn() throws Exception {
        ActivityMain main = start();
        // The installed Play services versionCode is lowered by one and reinstalled, which brings
        // up dialog 105. It is raised back right after, so the later login clicks get past that
        // check.
        PackageInfo gms = main.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        gms.versionCode--;
        shadowOf(main.getPackageManager()).installPackage(gms);
        main.findViewById(R.id.button_login).performClick();
        Start.settle();
        assertNotNull(dialog(main, 105)); // Play services too old
        gms.versionCode++;
        shadowOf(main.getPackageManager()).installPackage(gms);

        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A disconnected mobile network is set as the active network, and the next login click
        // expects dialog 104.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        main.findViewById(R.id.button_login).performClick();
        Start.settle();
        assertNotNull(dialog(main, 104));

        network.setActiveNetworkInfo(connected);
        ShadowAccountManager accounts = shadowOf(AccountManager.get(main));
        // With no com.google accounts, ConnectionResult's resolution returns RESULT_FIRST_USER.
        // Dialog 110 shows, and home stays absent.
        accounts.removeAllAccounts();
        main.findViewById(R.id.button_login).performClick();
        Start.settle();
        assertNotNull(dialog(main, 110));
        assertNull(home(main));

        // Start.ACCOUNT becomes the first com.google account, so the resolution picks it and
        // GoogleAuthUtil hands out "gms-" + Start.ACCOUNT. later(1000) gives the profile time to
        // load before the asserts.
        accounts.addAccount(new Account(Start.ACCOUNT, "com.google"));
        main.findViewById(R.id.button_login).performClick();
        Start.settle();
        FragmentHome home = home(main);
        assertNotNull(home);
        later(1000);
        YTUser user = YTUser.load();
        assertEquals("gms-" + Start.ACCOUNT, user.mToken);
        assertEquals(Start.ACCOUNT, user.mAccountName);
        assertEquals("host", user.mUserName.trim()); // the server's profile of the account
        assertNotNull(home.mProfileImage.getDrawable()); // its photo
        close();
    }

    @Test
    public void demoMode() throws Exception {
        ActivityMain main = start();
        // The offline button enters demo mode. The camera key then opens dialog 103: its negative
        // button keeps demo mode, and its neutral button, reached again through the record button,
        // leads to login and clears the flag.
        main.findViewById(R.id.button_offline).performClick();
        Start.settle();
        FragmentHome home = home(main);
        assertTrue(YTUser.load().mIsDemoMode);
        main.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
        press(main, 103, DialogInterface.BUTTON_NEGATIVE); // No: stays in demo mode
        assertNotNull(home(main));
        home.mRecordButton.performClick();
        Start.settle();
        press(main, 103, DialogInterface.BUTTON_NEUTRAL); // Login
        Start.settle();
        assertNotNull(main.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_LOGIN_TAG));
        assertFalse(YTUser.load().mIsDemoMode);
        close();
    }

    @Test
    public void tokenAndLiveFeature() throws Exception {
        Start.storeUser();
        // With live streaming turned off on the server, start stores mEnabledFeature as false and
        // shows dialog 106. Its positive button opens the sign-up page inside dialog 200.
        StandIns.api().setLiveEnabled(false);
        ActivityMain main = start();
        assertFalse(YTUser.load().mEnabledFeature);
        press(main, 106, DialogInterface.BUTTON_POSITIVE);
        Start.settle();
        AlertDialogFragment signUp = dialog(main, 200);
        WebView page = (WebView) signUp.getDialog().findViewById(R.id.dialogWebView);
        assertEquals("https://www.youtube.com/live_streaming_signup", shadowOf(page).getLastLoadedUrl());
        StandIns.api().setLiveEnabled(true); // signed up on the page; back checks again
        signUp.getDialog().onBackPressed();
        Start.settle();
        assertTrue(YTUser.load().mEnabledFeature);
        close();

        // A token the server no longer takes: sign-in fetches it again.
        YTUser user = YTUser.load();
        // The stale value gets replaced on the next start by the token that GoogleAuthUtil gives,
        // "gms-" + Start.ACCOUNT.
        user.mToken = "ya29.stale";
        user.save();
        start();
        assertEquals("gms-" + Start.ACCOUNT, YTUser.load().mToken);
        close();

        // Signed in on the web earlier: the token endpoint refreshes it.
        String approval = read(StandIns.api().url() + "/o/oauth2/approval?approve=1&login_hint=" + Start.ACCOUNT);
        // The regex keeps only the text between "code=" and "</title>", and (?s) lets it match
        // across line breaks. For example, a page whose title ends "code=abc</title>" yields
        // "abc", which then goes to getTokenFromAuth.
        new LoginClient().getTokenFromAuth(approval.replaceAll("(?s).*code=([^<]*)</title>.*", "$1"), null);
        Start.settle();
        String expired = YTUser.load().mToken;
        // Expiring the stored web token on the server makes start refresh it. The user keeps web
        // login and a ya29. token, but the token differs from the expired one.
        StandIns.api().expire(expired);
        start();
        user = YTUser.load();
        assertTrue(user.mIsUsingWebLogin);
        assertTrue(user.mToken.startsWith("ya29."));
        assertNotEquals(expired, user.mToken);
        close();
    }

    private static String read(String url) throws IOException {
        // try-with-resources closes the stream even when reading fails, and the whole body is
        // decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void prompts() throws Exception {
        Start.storeUser();
        ActivityMain main = start(); // home screen view 1
        // The first positive press leaves the checkbox unticked, so 203 comes back on the next
        // resume. Ticking the box before the second press keeps 203 away from then on.
        press(main, 203, DialogInterface.BUTTON_POSITIVE); // box left unticked
        mController.pause().resume(); // view 2
        Start.settle();
        dialog(main, 203).getDialog().findViewById(R.id.dialog_temperature_checkbox).performClick();
        press(main, 203, DialogInterface.BUTTON_POSITIVE);
        // Views 3 to 10 show neither 203 nor 202. The rating prompt 202 only appears on the
        // eleventh view, which comes after a fresh start.
        for (int view = 3; view <= 10; view++) {
            mController.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(dialog(main, 203));
            assertNull(dialog(main, 202));
        }
        close();
        main = start(); // view 11
        assertNull(dialog(main, 203));
        // The assert below ties the neutral button to a rate counter of -1.
        press(main, 202, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, YTAppData.load().mAppRateCounter); // never again
        close();
    }

    @Test
    public void tips() throws Exception {
        Start.storeUser();
        // A broadcast id is saved before the start, and the test then expects both tips to show.
        YTBroadcast broadcast = YTBroadcast.load(); // one prepared earlier
        broadcast.mId = "earlier";
        broadcast.save();
        ActivityMain main = start();
        later(1000);
        FragmentHome home = home(main);
        View settingsTip = home.getView().findViewById(R.id.tips_settings);
        View shareTip = home.getView().findViewById(R.id.tips_share);
        assertEquals(View.VISIBLE, settingsTip.getVisibility());
        assertEquals(View.VISIBLE, shareTip.getVisibility());

        // Opening and dismissing the profile popup hides only the settings tip, and the share
        // popup below hides the other. later(1000) lets any delayed hiding run before each check.
        home.mProfileButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        later(1000);
        assertEquals(View.GONE, settingsTip.getVisibility());
        assertEquals(View.VISIBLE, shareTip.getVisibility());

        home.mShareButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        later(1000);
        assertEquals(View.GONE, settingsTip.getVisibility());
        assertEquals(View.GONE, shareTip.getVisibility());
        close();
    }
}
