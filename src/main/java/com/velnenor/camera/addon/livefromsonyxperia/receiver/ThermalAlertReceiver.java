/*
 * Turns camera thermal warnings into EventBus events. A broadcast with the heated-over-critical
 * action posts a ThermalCriticalResult. bindThermalService connects to the sysmon service, and
 * once it is connected the camera thermal level is read a single time, posting a
 * ThermalCriticalStartResult at warning or critical level. bindThermalService and
 * unbindThermalService share the bound flag, so unbinding happens only after a bind the system
 * accepted.
 */
package com.velnenor.camera.addon.livefromsonyxperia.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;

import de.greenrobot.event.EventBus;

/**
 * BroadcastReceiver to get Warnings from Sysmon Service about thermal temperature
 */
public class ThermalAlertReceiver extends BroadcastReceiver {

    /**
     * Empty marker events; subscribers tell them apart by type alone.
     */
    public static class ThermalCriticalResult {
    }

    public static class ThermalCriticalStartResult {
    }

    public static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";

    private static final String SYSMON_SERVICE =
            "com.sonyericsson.psm.sysmonservice.ISysmonService";

    private static final int CAMERA_NORMAL = 600;

    private static final int CAMERA_WARNING = 603;

    private static final int CAMERA_CRITICAL = 604;

    private final ServiceConnection mServiceConnectionSysmon = new ServiceConnectionSysmon();

    private ISysmonService mSysmonService;

    /**
     * Set from the bindService result and cleared on unbind, so repeated unbind calls do nothing.
     */
    private boolean mIsBindSysmonService;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.get().d("ThermalAlertReceiver:onReceive - Received: " + intent.getAction());

        if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(intent.getAction())) {
            EventBus.getDefault().post(new ThermalCriticalResult());
        }
    }

    class ServiceConnectionSysmon implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSysmonService = ISysmonService.Stub.asInterface(service);
            if (mSysmonService != null) {
                try {
                    checkStartupStatus(mSysmonService.getThermalLevelForCamera(), "sysmon");
                } catch (Exception e) {
                    Log.get().e(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSysmonService = null;
        }
    }

    /**
     * Levels 603 and 604 are both treated as critical, so a warning already posts
     * ThermalCriticalStartResult; caller appears only in the log text.
     */
    private void checkStartupStatus(int thermalLevel, String caller) {
        switch (thermalLevel) {
            case CAMERA_NORMAL:
                Log.get().d("Startup status of service[" + caller + "] is NORMAL.");
                break;
            case CAMERA_WARNING:
            case CAMERA_CRITICAL:
                Log.get().d("Startup status of service[" + caller + "] is CRITICAL.");
                EventBus.getDefault().post(new ThermalCriticalStartResult());
                break;
            default:
                Log.get().d("Startup status of service[" + caller + "] is unknown.");
                break;
        }
    }

    public void bindThermalService(ActivityMain context) {
        // Flags of 0 leave out BIND_AUTO_CREATE, so the connection is made only if the service is
        // already running.
        mIsBindSysmonService = context
                .bindService(new Intent(SYSMON_SERVICE), mServiceConnectionSysmon, 0);

        if (mIsBindSysmonService) {
            Log.get().d("bind sysmon service");
        } else {
            // A refused bind leaves the flag false, so a later unbindThermalService skips its
            // unbind; the connection is released here instead.
            context.unbindService(mServiceConnectionSysmon);
        }
    }

    public void unbindThermalService(ActivityMain activityMain) {
        if (mIsBindSysmonService) {
            mIsBindSysmonService = false;
            activityMain.unbindService(mServiceConnectionSysmon);
        }
    }
}
