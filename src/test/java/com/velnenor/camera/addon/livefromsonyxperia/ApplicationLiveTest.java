package com.velnenor.camera.addon.livefromsonyxperia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class ApplicationLiveTest {

    @Test
    public void permissionListsHoldTheMissingPermissions() {
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE), ApplicationLive.checkMinimumPermission());
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS),
                ApplicationLive.checkReminderFeaturePermission());

        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                ApplicationLive.checkMinimumPermission());
        assertTrue(ApplicationLive.checkReminderFeaturePermission().isEmpty());
    }
}
