package com.velnenor.camera.addon.livefromsonyxperia.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.psm.sysmonservice.ISysmonActionService;
import com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;

import de.greenrobot.event.EventBus;

/**
 * BroadcastReceiver to get Warnings from Sysmon Service about thermal temperature
 */
public class ThermalAlertReceiverL extends BroadcastReceiver {

    /**
     * Explicit component that bindThermalService binds to.
     */
    public static final String PACKAGE_THERMAL_STATUS_CHANGE = "com.sonyericsson.psm"
            + ".sysmonservice";

    public static final String CLASS_THERMAL_STATUS_CHANGE = "com.sonyericsson.psm.sysmonservice"
            + ".SysmonActionService";

    public static final String INTENT_THERMAL_STATUS_CHANGE = "com.sonyericsson.psm.action"
            + ".THERMAL_STATUS_CHANGE";

    public static final String THERMAL_LIBRARY_NAME = "com.sonyericsson.psm"
            + ".sysmonservice.thermal.api_1";

    public static final String INTENT_THERMAL_STATUS_CHANGE_EXTRA = "THERMAL_STATUS_CHANGE";

    /**
     * Values carried by the broadcast extra and by onChangeThermalLevel.
     */
    public static final int THERM_NORMAL = 1;

    public static final int THERM_WARNING = 2;

    public static final int THERM_CRITICAL = 3;

    private boolean mIsBindSysmonService = false;

    private ISysmonActionService mService;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.get().method();

        if (intent != null && INTENT_THERMAL_STATUS_CHANGE.equals(intent.getAction())) {
            // Gets thermal status value from broadcasted intent
            int value = intent.getIntExtra(INTENT_THERMAL_STATUS_CHANGE_EXTRA, THERM_NORMAL);
            Log.get().d("BroadcastIntent:value " + Integer.toString(value));
            // A missing extra reads as THERM_NORMAL and posts nothing. Warning and critical both
            // post ThermalCriticalResult.
            if (value == THERM_WARNING || value == THERM_CRITICAL) {

                EventBus.getDefault().post(new ThermalAlertReceiver.ThermalCriticalResult());
            }
        }
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.get().method();

            try {
                // Set before registerCallback, so unbindThermalService still unbinds even if
                // registration throws. bindThermalService has set it already when the bind was
                // accepted.
                mIsBindSysmonService = true;
                mService = ISysmonActionService.Stub.asInterface(service);
                mService.registerCallback(mCallback);
            } catch (Exception e) {
                Log.get().e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the interface is cleared. The flag stays set, so unbind still releases the
            // binding.
            mService = null;
        }
    };

    /**
     * For a remote call this runs on a binder thread, and the event is posted from that thread.
     */
    private ISysmonActionServiceCallback mCallback = new ISysmonActionServiceCallback.Stub() {

        @Override
        public void onChangeThermalLevel(int value) throws RemoteException {
            Log.get().d("ThermalAlertReceiverL:onChangeThermalLevel - value: " + value);
            // Warning and critical both post ThermalCriticalStartResult.
            if (value == THERM_WARNING || value == THERM_CRITICAL) {
                EventBus.getDefault().post(new ThermalAlertReceiver.ThermalCriticalStartResult());
            }
        }
    };

    public void bindThermalService(ActivityMain context) {
        Intent intent = new Intent();
        // Targets the service by explicit package and class. BIND_AUTO_CREATE starts it if needed,
        // and the return value is kept, so an unbind before the connection still releases it.
        intent.setClassName(PACKAGE_THERMAL_STATUS_CHANGE, CLASS_THERMAL_STATUS_CHANGE);
        // instantiate a connection
        mIsBindSysmonService = context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindThermalService(ActivityMain activityMain) {
        if (mIsBindSysmonService) {
            // Cleared first so that a repeat call does nothing.
            mIsBindSysmonService = false;
            try {
                // Failures here, including a null mService before the connection or after a
                // disconnect, are logged, and the unbind still goes ahead.
                mService.unregisterCallback(mCallback);
            } catch (Exception e) {
                Log.get().e(e);
            }
            activityMain.unbindService(mServiceConn);
        }
    }
}
