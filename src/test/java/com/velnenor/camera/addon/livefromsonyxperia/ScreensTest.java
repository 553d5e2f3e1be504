package com.velnenor.camera.addon.livefromsonyxperia;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Bundle;

import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;
import com.velnenor.camera.addon.livefromsonyxperia.view.AlertDialogFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dialogs no job shows open with the resources res/ holds: a missing layout, view id, string
 * or drawable throws here. (The jobs' screens, menus and other dialogs: the job tests in view.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land")
public class ScreensTest {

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
        Start.device();
    }

    @Test
    public void dialogsNoJobShowsOpen() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Start.settle();
        // Camera not available, broadcast not created, poor connection, the permission dialogs
        // of later starts, closing down soon.
        for (int id : new int[] {100, 107, 109, 111, 112, 204}) {
            Bundle args = new Bundle();
            args.putInt(AlertDialogFragment.ID_TAG, id);
            args.putStringArrayList(AlertDialogFragment.PARAM1_TAG, new ArrayList<String>(Arrays.asList(
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE)));
            AlertDialogFragment.newInstance(args).show(main.getFragmentManager(), "dialog" + id);
            main.getFragmentManager().executePendingTransactions();
            assertTrue("dialog " + id, ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
