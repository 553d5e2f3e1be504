package com.velnenor.camera.addon.livefromsonyxperia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.sonyericsson.psm.sysmonservice.ISysmonActionService;
import com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback;
import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The sysmon service is reached as from another process: its calls cross a binder whose
 * queryLocalInterface finds nothing, so they go through the interfaces' proxies and parcels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class)
public class ThermalAlertReceiverTest {

    private final List<Object> mEvents = new ArrayList<Object>();
    private ActivityMain mActivity;

    public void onEvent(ThermalAlertReceiver.ThermalCriticalResult event) {
        mEvents.add(event);
    }

    public void onEvent(ThermalAlertReceiver.ThermalCriticalStartResult event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        mActivity = Robolectric.buildActivity(ActivityMain.class).get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static IBinder remote(final IBinder service) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * The pre-L receiver binds by action, which newer Android refuses, so its connection is
     * handed the service directly.
     */
    private String connect(final int cameraLevel) {
        mEvents.clear();
        new ThermalAlertReceiver().new ServiceConnectionSysmon().onServiceConnected(null,
                remote(new ISysmonService.Stub() {
                    @Override
                    public int getThermalLevelForCamera() {
                        return cameraLevel;
                    }
                }));
        return mEvents.isEmpty() ? "none" : mEvents.get(0).getClass().getSimpleName();
    }

    @Test
    public void cameraLevelReadOnConnectWarnsOnWarningAndCritical() {
        assertEquals("ThermalCriticalStartResult", connect(603));
        assertEquals("ThermalCriticalStartResult", connect(604));
        assertEquals("none", connect(600));

        mEvents.clear();
        new ThermalAlertReceiver().onReceive(mActivity,
                new Intent(ThermalAlertReceiver.ACTION_CAMERA_HEATED_OVER_CRITICAL));
        assertEquals(1, mEvents.size());
        assertEquals(ThermalAlertReceiver.ThermalCriticalResult.class, mEvents.get(0).getClass());
    }

    @Test
    public void thermalStatusFromBroadcastAndServiceCallback() throws RemoteException {
        final ISysmonActionServiceCallback[] registered = new ISysmonActionServiceCallback[1];
        ISysmonActionService.Stub service = new ISysmonActionService.Stub() {
            @Override
            public int getThermalLevel() {
                return ThermalAlertReceiverL.THERM_NORMAL;
            }

            @Override
            public void registerCallback(ISysmonActionServiceCallback callback) {
                // The service calls back across the binder as well.
                registered[0] = ISysmonActionServiceCallback.Stub.asInterface(remote(callback.asBinder()));
            }

            @Override
            public void unregisterCallback(ISysmonActionServiceCallback callback) {
                registered[0] = null;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ThermalAlertReceiverL.PACKAGE_THERMAL_STATUS_CHANGE,
                        ThermalAlertReceiverL.CLASS_THERMAL_STATUS_CHANGE), remote(service));
        ThermalAlertReceiverL receiver = new ThermalAlertReceiverL();
        receiver.bindThermalService(mActivity);
        shadowOf(Looper.getMainLooper()).idle();

        // Service callback: warning and critical ask for the start warning, normal for nothing.
        registered[0].onChangeThermalLevel(ThermalAlertReceiverL.THERM_NORMAL);
        registered[0].onChangeThermalLevel(ThermalAlertReceiverL.THERM_WARNING);
        registered[0].onChangeThermalLevel(ThermalAlertReceiverL.THERM_CRITICAL);
        assertEquals(2, mEvents.size());
        assertEquals(ThermalAlertReceiver.ThermalCriticalStartResult.class, mEvents.get(1).getClass());

        // Broadcast: warning and critical stop the stream (ThermalCriticalResult), normal does not.
        mEvents.clear();
        for (int level : new int[] {ThermalAlertReceiverL.THERM_NORMAL, ThermalAlertReceiverL.THERM_WARNING,
                ThermalAlertReceiverL.THERM_CRITICAL}) {
            receiver.onReceive(mActivity, new Intent(ThermalAlertReceiverL.INTENT_THERMAL_STATUS_CHANGE)
                    .putExtra(ThermalAlertReceiverL.INTENT_THERMAL_STATUS_CHANGE_EXTRA, level));
        }
        assertEquals(2, mEvents.size());
        assertEquals(ThermalAlertReceiver.ThermalCriticalResult.class, mEvents.get(1).getClass());

        receiver.unbindThermalService(mActivity);
        assertNull(registered[0]);
    }
}
