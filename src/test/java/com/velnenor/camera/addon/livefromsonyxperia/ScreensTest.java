package com.velnenor.camera.addon.livefromsonyxperia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;
import com.velnenor.camera.addon.livefromsonyxperia.view.AlertDialogFragment;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;
import com.velnenor.camera.addon.livefromsonyxperia.view.ReminderActivity;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.SettingsMenu;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.ShareMenu;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every screen, dialog and menu the jobs use opens with the resources res/ holds: a missing
 * layout, view id, string or drawable throws here. (The login screen: StartJobsTest.j1Start.)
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
    public void homeScreenDialogsMenusAndReminderScreenOpen() throws Exception {
        Start.storeUser();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Start.settle();
        FragmentHome home = (FragmentHome) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(home.getView().findViewById(R.id.zoomBar));

        int[] dialogs = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
                200, 202, 203, 204, 205, 300, 301, 302, 303, 304, 305};
        for (int id : dialogs) {
            Bundle args = new Bundle();
            args.putInt(AlertDialogFragment.ID_TAG, id);
            if (id >= 111 && id <= 113) {
                args.putStringArrayList(AlertDialogFragment.PARAM1_TAG, new ArrayList<String>(Arrays.asList(
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_CONTACTS)));
            }
            AlertDialogFragment.newInstance(args).show(main.getFragmentManager(), "dialog" + id);
            main.getFragmentManager().executePendingTransactions();
            assertTrue("dialog " + id, ShadowDialog.getLatestDialog().isShowing());
        }

        SettingsMenu settings = new SettingsMenu(home.mProfileImage, home);
        ListView list = (ListView) popupList(R.id.settings_list);
        for (int tab : new int[] {R.id.settings_tab1, R.id.settings_tab2, R.id.settings_tab3}) {
            settings.onClick(list.getRootView().findViewById(tab));
            rows(list);
        }
        settings.openReminder();
        rows(popupList(R.id.second_level_list));
        settings.dismiss();

        new ShareMenu(home.getView().findViewById(R.id.button_share), home);
        rows(popupList(R.id.menu_list));

        for (String type : new String[] {"EMAIL", "SMS"}) {
            Intent intent = new Intent(main, ReminderActivity.class).putExtra(ReminderActivity.TYPE, type);
            Activity reminder = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
            assertNotNull(reminder.getActionBar());
        }
    }

    private static ListView popupList(int id) {
        return (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(id);
    }

    /** Builds every row of the list, as scrolling through it does. */
    private static void rows(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotNull(list.getAdapter().getView(i, null, list));
        }
    }
}
