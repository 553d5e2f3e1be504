package com.velnenor.camera.addon.livefromsonyxperia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The login button signs in through the Play-services stand-in: with no Google account on the
 * device the sign-in fails (dialog 110); once there is one, the app connects with it and goes home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class UserClientTest {

    @Test
    public void loginFailsWithoutGoogleAccountAndGoesHomeWithOne() {
        com.velnenor.camera.addon.livefromsonyxperia.Start.newBus();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = app.getResources().getInteger(R.integer.google_play_services_version);
        shadowOf(app.getPackageManager()).installPackage(gms);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        activity.findViewById(R.id.button_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(110, dialog.getArguments().getInt("AlertDialogFragment_ID_TAG"));
        assertNull(activity.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_HOME_TAG));

        shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.google"));
        activity.findViewById(R.id.button_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_HOME_TAG));
    }
}
