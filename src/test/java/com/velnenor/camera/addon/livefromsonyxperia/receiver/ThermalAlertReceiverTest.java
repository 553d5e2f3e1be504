package com.velnenor.camera.addon.livefromsonyxperia.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;
import com.velnenor.camera.addon.livefromsonyxperia.view.AlertDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * The receiver ActivityMain uses below API 20 (CameraJobsTest.thermalProtection takes the
 * later one): the camera's level read when the sysmon service connects, and the over-critical
 * broadcast. The service is reached as from another process, across a binder whose
 * queryLocalInterface finds nothing. ActivityMain runs as the program starts it, behind the
 * closing-down dialog 205 (never its OK).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land")
public class ThermalAlertReceiverTest {

    @BeforeClass
    public static void startStandIns() throws IOException {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    /** The dialog of this id shows now. */
    private static boolean shows(ActivityMain main, int id) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && f.getArguments().getInt(AlertDialogFragment.ID_TAG) == id
                    && ((AlertDialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pre-L receiver binds by action, which newer Android refuses, so its connection is
     * handed the service directly.
     */
    private static void connect(ThermalAlertReceiver receiver, final int cameraLevel) {
        final IBinder service = new ISysmonService.Stub() {
            @Override
            public int getThermalLevelForCamera() {
                return cameraLevel;
            }
        };
        receiver.new ServiceConnectionSysmon().onServiceConnected(null, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void warningAtConnectShows101AndTheOverCriticalBroadcast102() throws Exception {
        Start.device();
        Start.storeUser();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        Start.settle();
        ActivityMain main = controller.get();
        assertTrue(shows(main, 205));

        ThermalAlertReceiver receiver = new ThermalAlertReceiver();
        connect(receiver, 600); // normal
        assertFalse(shows(main, 101));
        connect(receiver, 603); // warning, taken as critical
        assertTrue(shows(main, 101));

        receiver.onReceive(main, new Intent(ThermalAlertReceiver.ACTION_CAMERA_HEATED_OVER_CRITICAL));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, 102));
        controller.pause().stop().destroy();
    }
}
