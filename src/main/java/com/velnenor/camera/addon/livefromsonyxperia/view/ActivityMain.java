/*
 * Hosts the camera preview and swaps between a login screen and a home screen, while routing
 * hardware keys, camera allocation, permission prompts and a service close-down check through the
 * event bus. Lifecycle order matters: onStart registers a thermal receiver and starts the user
 * client; onResume registers for bus events, binds the thermal service, builds the mode selector,
 * checks permissions and requests the camera; onPause and onStop undo these steps. The focus flag,
 * set in onResume and cleared in onPause, gates most bus handlers and camera calls, so events that
 * arrive while paused are dropped. An inactivity countdown finishes the activity after three
 * minutes, and touches and keys restart it only while no broadcast is live.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.anrwatchdog.ANRWatchDog;
import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClosingDownVerifier;
import com.velnenor.camera.addon.livefromsonyxperia.client.UserClient;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.VideoEncoder;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAnalytics;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.receiver.ThermalAlertReceiver;
import com.velnenor.camera.addon.livefromsonyxperia.receiver.ThermalAlertReceiverL;
import com.velnenor.camera.addon.livefromsonyxperia.view.component.CameraController;
import com.velnenor.camera.addon.livefromsonyxperia.view.component.CameraGLView;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ActivityMain extends Activity implements CapturingModeSelector.OnModeSelectListener, CapturingModeSelector.OnModeFinishListener {

    /**
     * Inactivity timeout: 1000 * 60 * 3 = 180,000 ms before CustomCountDownTimer.onFinish closes
     * the activity.
     */
    private static final long APP_TIMEOUT_START_TIME = 1000 * 60 * 3; // 3 min
    private static final long APP_TIMEOUT_INTERVAL = 1000;
    /**
     * Request code that onRequestPermissionsResult matches to clear the "show all permissions"
     * flag.
     */
    private static final int REQUEST_MINIMAL_PERMISSION = 1;

    /**
     * Name passed to the capturing mode selector when it is opened from the mode button.
     */
    public static final String MODE_NAME = "LIVE_FROM_SONY_XPERIA_APP";
    /**
     * Fragment tags let the key handler, the connection handler and onPause find the current
     * screen by tag.
     */
    public static final String FRAGMENT_HOME_TAG = "fragment_home";
    public static final String FRAGMENT_LOGIN_TAG = "fragment_login";

    @Bind(R.id.button_mode_container)
    public View mModeButtonContainer;
    @Bind(R.id.camera_preview2)
    public CameraGLView mCameraPreview;
    @Bind(R.id.mode_selector_container)
    public ViewGroup mModeSelectorContainer;

    private CapturingModeSelector mCapturingModeSelector;
    private SystemUiVisibilityWrapper mSysUiWrapper;
    private CameraController mCameraController;
    private AlertDialogFragment mDialog = null;
    /**
     * Mirrors whether the activity is between onResume and onPause; also copied into UserClient so
     * it can check focus too.
     */
    private boolean mHasFocus = false;
    /**
     * True only until the end of the first onResume, which picks the initial permission dialog.
     */
    private boolean mIsFirstTime = true;
    /**
     * Cleared on every resume and set again only by a successful CameraAllocatedEvent, so camera
     * calls wait for a fresh allocation.
     */
    private boolean mHasCamera = false;
    private ThermalAlertReceiverL mThermalReceiverL;
    private ThermalAlertReceiver mThermalReceiverBeforeL;
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.get().method();
        super.onCreate(savedInstanceState);
        // The ANR watchdog is started only when the platform reports a monkey test run.
        if (ActivityManager.isUserAMonkey()) {
            new ANRWatchDog().start();
        }
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Any touch that reaches the root view restarts the inactivity timer; returning false
        // leaves the event unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.get().d("Timer: OnTouch");
                resetTimer();
                return false;
            }
        });

        mSysUiWrapper = SystemUiVisibilityWrapper.newInstance(rootView);

        // KitKat and later use translucent status and navigation window flags; older versions hide
        // the navigation bar through the visibility wrapper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSysUiWrapper.setTranslucentBackgroundOpacity(-2);
            mSysUiWrapper.apply();

            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            getWindow().setAttributes(winParams);
        } else {
            mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true)
                    .setTranslucentBackground(true)
                    .setTranslucentBackgroundOpacity(-2);
            mSysUiWrapper.apply();
        }

        DevicePolicyManager dpm = (DevicePolicyManager) ApplicationLive.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A device policy that disables the camera ends the activity; finish() does not return
        // early, so the rest of onCreate still runs.
        if (dpm.getCameraDisabled(null)) {
            finish();
        }

        mCountDownTimer = new CustomCountDownTimer(APP_TIMEOUT_START_TIME, APP_TIMEOUT_INTERVAL);
        mCameraController = new CameraController();
    }

    @Override
    public void onStart() {
        Log.get().method();
        super.onStart();
        // Registered here and unregistered in onStop; onResume's bindThermalService relies on the
        // receiver field that this call sets.
        registerThermalReceiver();
        UserClient.getInstance().start(this);
        YTAnalytics.load().sendGABroadcastHistoryData();
    }

    @Override
    protected void onResume() {
        Log.get().method();
        super.onResume();
        // Registering here and unregistering first thing in onPause limits bus delivery to the
        // resumed state.
        EventBus.getDefault().register(this);
        bindThermalService();
        createModeSelector();

        mHasFocus = true;
        mHasCamera = false;
        UserClient.getInstance().mHasFocus = mHasFocus;

        // The timer is stopped in onPause, so each resume starts a fresh three-minute countdown.
        resetTimer();

        mCameraController.onResume();
        mCameraPreview.onResume();

        // If any permission needed for reminders is missing, all stored notifications are deleted.
        if (ApplicationLive.checkReminderFeaturePermission().size() > 0) {
            ApplicationLive.getNotificationModel().deleteAll();
        }
        ArrayList<String> allPermissions = ApplicationLive.checkMinimumPermission();
        // Missing minimum permissions block the normal screens: no fragment is shown and no camera
        // is requested until they are granted.
        if (allPermissions.size() > 0) {
            YTAppData appData = YTAppData.load();
            // The flag stays true until the first permission result comes back, so the first
            // prompt asks for every missing permission at once.
            if (appData.mShowAllPermissions) {
                requestPermissions(allPermissions.toArray(new String[allPermissions.size()]), REQUEST_MINIMAL_PERMISSION);
            } else {
                ArrayList<String> permissionList = new ArrayList<String>();
                for (String permission : allPermissions) {
                    // The platform returns true here for permissions the user denied without
                    // choosing not to be asked again.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        permissionList.add(permission);
                    }
                }

                Bundle args = new Bundle();
                // On the first resume, if some permissions can still be asked for, the initial
                // dialog lists only those; otherwise the general dialog lists every missing
                // permission.
                if (mIsFirstTime && permissionList.size() > 0) {
                    args.putStringArrayList(AlertDialogFragment.PARAM1_TAG, permissionList);
                    createDialog(AlertDialogFragment.ERROR_PERMISSION_BROADCAST_INITIAL_DIALOG, args);
                } else {
                    args.putStringArrayList(AlertDialogFragment.PARAM1_TAG, allPermissions);
                    createDialog(AlertDialogFragment.ERROR_PERMISSION_BROADCAST_DIALOG, args);
                }
            }
        } else {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            YTUser user = YTUser.load();
            // A stored token means the user has logged in before, so home is shown; with no token
            // the login screen is shown.
            if (user.mToken == null) {
                FragmentLogin fragment = new FragmentLogin();
                ft.replace(R.id.fragment_container, fragment, FRAGMENT_LOGIN_TAG).commit();
            } else {
                FragmentHome fragment = new FragmentHome();
                ft.replace(R.id.fragment_container, fragment, FRAGMENT_HOME_TAG).commit();
            }
            // Allocation is asynchronous; the result arrives as a CameraAllocatedEvent.
            mCameraController.getCamera();
        }

        // Once the close-down flag is stored, dialog 205 appears at once on each resume; until
        // then a verifier is started, and Date events go to onEventMainThread(Date).
        if (ApplicationLive.getAccountModel().isClosingDownReached()) {
            createDialog(205, null);
        } else {
            new ClosingDownVerifier().start();
        }
        mIsFirstTime = false;
    }

    @Override
    protected void onPause() {
        Log.get().method();
        mHasFocus = false;
        UserClient.getInstance().mHasFocus = mHasFocus;
        // Unregistering before the camera and preview pause keeps bus handlers from touching them
        // mid-teardown.
        EventBus.getDefault().unregister(this);
        mCameraController.onPause();
        mCameraPreview.onPause();

        releaseModeSelector();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        stopTimer();
        unbindThermalService();

        // The home fragment is removed on pause so that onResume always builds a new home or login
        // fragment.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_HOME_TAG);
        if (fragment != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(fragment).commit();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.get().method();
        unregisterThermalReceiver();
        // Pairs with UserClient.start in onStart.
        UserClient.getInstance().finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.get().method();
        // The analytics checks run once, when the activity is destroyed.
        YTAnalytics analytics = YTAnalytics.load();
        analytics.checkCancelDisclaimer();
        analytics.checkNeverStream();
        super.onDestroy();
    }

    /**
     * Re-requests only the permissions that can still be prompted; if all missing ones were denied
     * for good, nothing is requested.
     */
    public void onEventMainThread(AlertDialogFragment.ShowEssentialPermissionEvent event) {
        Log.get().d("ActivityMain:onEventMainThread(ShowEssentialPermissionEvent)");
        if (mHasFocus) {
            ArrayList<String> allPermissions = ApplicationLive.checkMinimumPermission();
            if (allPermissions.size() > 0) {
                ArrayList<String> permissionList = new ArrayList<String>();
                for (String permission : allPermissions) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        permissionList.add(permission);
                    }
                }
                if (permissionList.size() > 0) {
                    requestPermissions(permissionList.toArray(new String[permissionList.size()]), REQUEST_MINIMAL_PERMISSION);
                }
            }
        }
    }

    /**
     * Acts only while the login screen is showing: it stores the best resolution as the stream
     * format and then switches to home.
     */
    public void onEventMainThread(UserClient.ConnectedResult result) {
        Log.get().d("ActivityMain:onEventMainThread(ConnectedResult)");
        if (mHasFocus) {
            FragmentManager manager = getFragmentManager();
            Fragment fragment = manager.findFragmentByTag(FRAGMENT_LOGIN_TAG);
            if (fragment != null) {
                YTLiveStream liveStream = YTLiveStream.load();
                liveStream.setFormatId(YouTubeController.getBestResolution());
                liveStream.save();
                gotoHome();
                GAHelper.trackEvent(GAHelper.EVENT.UI_LOGIN_SUCCESS, "login success", 1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.get().d("ActivityMain:onActivityResult - Request: " + requestCode + " result: " + resultCode);
        // Request and result codes go to UserClient; the intent data is not passed on.
        UserClient.getInstance().processActivityResult(requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.get().d("ActivityMain:onRequestPermissionsResult - Request: " + requestCode);
        switch (requestCode) {
            case REQUEST_MINIMAL_PERMISSION: {
                YTAppData appData = YTAppData.load();
                // The flag is cleared whatever the grant results, so later resumes show the
                // permission dialogs instead of the full system prompt.
                appData.mShowAllPermissions = false;
                appData.save();
            }
            break;
        }
    }

    public void gotoHome() {
        Log.get().method();
        FragmentHome fragment = new FragmentHome();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_HOME_TAG).commit();
    }

    public void login() {
        Log.get().method();
        // Stored account information is deleted before a new login starts.
        ApplicationLive.deleteAccountInformation();
        UserClient.getInstance().login(this);
    }

    public void logout() {
        Log.get().method();
        YTCamera camera = YTCamera.load();
        // A front camera selection is reset to the back camera and the camera is reallocated with
        // that choice.
        if (camera.mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera.mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
            camera.save();
            mCameraController.getCamera();
        }
        YTUser user = YTUser.load();
        // After a web login the WebView cookies are cleared; CookieSyncManager is created first,
        // as older platform versions need before CookieManager is used.
        if (user.mIsUsingWebLogin) {
            user.mIsUsingWebLogin = false;
            user.save();
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
        UserClient.getInstance().logout();
        ApplicationLive.logout();
        // Runs only if the activity has focus and a camera, through its guard.
        changeCameraResolution();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentLogin(), FRAGMENT_LOGIN_TAG).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.get().method();
        // Keys are remapped only on the home screen; any key there also restarts the inactivity
        // timer.
        if (getFragmentManager().findFragmentByTag(FRAGMENT_HOME_TAG) != null) {
            resetTimer();
            // With the mode selector open, volume and camera keys fall through to the default
            // handling.
            if (mCapturingModeSelector == null || !mCapturingModeSelector.isOpened()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    EventBus.getDefault().post(new KeyVolUpEvent());
                    // Returning true consumes the key, so the volume key doesn't change the system
                    // volume.
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    EventBus.getDefault().post(new KeyVolDownEvent());
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                    EventBus.getDefault().post(new KeyCameraEvent());
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.get().method();

        // A long camera-key press is consumed so the system default action does not run.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    public void onEventMainThread(CameraController.CameraAllocatedEvent event) {
        Log.get().d("ActivityMain:onEventMainThread(CameraAllocatedEvent)");
        if (mHasFocus) {
            if (event.mSuccess) {
                mHasCamera = true;
                // If the surface texture isn't ready yet, the preview is started later by
                // SurfaceChangedEvent.
                if (mCameraPreview.getSurfaceTexture() != null) {
                    mCameraController.startPreview(mCameraPreview.getSurfaceTexture());
                    mCameraPreview.updateVideoSize();
                }
            } else {
                createDialog(AlertDialogFragment.ERROR_CAMERA_NOT_AVAILABLE_DIALOG, null);
            }
        }
    }

    /**
     * The second path to starting the preview, once the surface exists; it runs again on every
     * surface change while focused.
     */
    public void onEventMainThread(CameraGLView.SurfaceChangedEvent event) {
        Log.get().d("ActivityMain:onEventMainThread(SurfaceChangedEvent)");
        if (mHasFocus && mCameraPreview.getSurfaceTexture() != null) {
            mCameraController.startPreview(mCameraPreview.getSurfaceTexture());
            mCameraPreview.updateVideoSize();
        }
    }

    /**
     * Uses isFinishing and isDestroyed rather than the focus flag; before the cutoff it shows
     * dialog 204, otherwise it stores the close-down flag and shows dialog 205.
     */
    public void onEventMainThread(Date currentDate) {
        if (!isFinishing() && !isDestroyed()) {
            if (isBeforeCloseDown(currentDate)) {
                createDialog(204, null);
            } else {
                ApplicationLive.getAccountModel().setClosingDownReached();
                createDialog(205, null);
            }
        }
    }

    private boolean isBeforeCloseDown(Date currentDate) {
        // Clearing the calendar to epoch 0 before set() fixes the time-of-day fields at those of
        // the epoch instant in the default time zone, so only year, zero-based month and day vary.
        Calendar closeDownCal = Calendar.getInstance();
        closeDownCal.setTimeInMillis(0);
        closeDownCal.set(2016, 9, 28);
        return currentDate.before(closeDownCal.getTime());
    }

    public CameraController getCameraController() {
        return mCameraController;
    }

    public void resetTimer() {
        // During a live broadcast the timer is not restarted, so activity does not extend the
        // countdown.
        if (YTBroadcast.load().mStatus != YTBroadcast.STATUS.LIVE) {
            // Cancelling before start restarts the countdown from the full three minutes.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    public void stopTimer() {
        mCountDownTimer.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            // Only intents whose URI host is "showDisclaimer", case-insensitive, open the
            // disclaimer.
            if (uri.getHost().equalsIgnoreCase("showDisclaimer")) {
                GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "login_text_disclaimer", 1);
                openDisclaimer();
            }
        }
    }

    public void openDisclaimer() {
        Log.get().method();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.velnenor.com/terms-of-use-applications"));
        startActivity(intent);
    }

    /**
     * Only one dialog is kept: a previous one is dismissed before a new one is shown.
     */
    private void createDialog(int id, Bundle args) {
        Log.get().method();
        if (mDialog != null) {
            mDialog.dismiss();
        }

        Bundle arg = new Bundle();
        // The dialog id is stored first, and putAll copies the caller's extras over it.
        arg.putInt(AlertDialogFragment.ID_TAG, id);
        if (args != null) {
            arg.putAll(args);
        }

        mDialog = AlertDialogFragment.newInstance(arg);
        // newInstance may return null; then nothing is shown and mDialog stays null.
        if (mDialog != null) {
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    public void setModeButtonVisibility(int visibility) {
        Log.get().method();
        mModeButtonContainer.setVisibility(visibility);
    }

    public void changeCameraResolution() {
        if (mHasFocus && mHasCamera) {
            mCameraController.changeResolution();
            mCameraPreview.updateVideoSize();
        }
    }

    private void registerThermalReceiver() {
        Log.get().method();
        // Above KitKat the receiver is registered only if the system shared library list has the
        // thermal API; otherwise no thermal receiver is set and an error is logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            PackageManager pckManager = getPackageManager();
            String[] sharedLibraries = pckManager.getSystemSharedLibraryNames();
            if (Arrays.asList(sharedLibraries).contains("com.sonyericsson.psm.sysmonservice.thermal.api_1")) {
                mThermalReceiverL = new ThermalAlertReceiverL();
                registerReceiver(mThermalReceiverL, new IntentFilter("com.sonyericsson.psm.action.THERMAL_STATUS_CHANGE"));
            } else {
                Log.get().e("Thermal library is not available");
            }
        } else {
            mThermalReceiverBeforeL = new ThermalAlertReceiver();
            registerReceiver(mThermalReceiverBeforeL, new IntentFilter("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        }
    }

    private void unregisterThermalReceiver() {
        Log.get().method();
        // Checks the pre-L receiver first; only one of the two fields is set in a given run,
        // because the choice depends on the SDK version.
        if (mThermalReceiverBeforeL != null) {
            unregisterReceiver(mThermalReceiverBeforeL);
        } else if (mThermalReceiverL != null) {
            unregisterReceiver(mThermalReceiverL);
        }
    }

    private void bindThermalService() {
        Log.get().method();
        if (mThermalReceiverBeforeL != null) {
            mThermalReceiverBeforeL.bindThermalService(this);
        } else if (mThermalReceiverL != null) {
            mThermalReceiverL.bindThermalService(this);
        }
    }

    private void unbindThermalService() {
        Log.get().method();
        if (mThermalReceiverBeforeL != null) {
            mThermalReceiverBeforeL.unbindThermalService(this);
        } else if (mThermalReceiverL != null) {
            mThermalReceiverL.unbindThermalService(this);
        }
    }

    private void createModeSelector() {
        Log.get().method();
        // A new selector is built on each resume and released on pause, so it is non-null only
        // while resumed.
        mCapturingModeSelector = new CapturingModeSelector(this, mModeSelectorContainer);
        mCapturingModeSelector.setOnModeSelectListener(this);
        mCapturingModeSelector.setOnModeFinishListener(this);
        mModeButtonContainer.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.button_mode)
    public void clickButtonMode(View button) {
        Log.get().method();
        // The button is hidden while the selector is open; onModeSelect and onModeFinish make it
        // visible again.
        mModeButtonContainer.setVisibility(View.INVISIBLE);
        if (mCapturingModeSelector != null) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_mode", 1);
            mCapturingModeSelector.open(MODE_NAME);

            EventBus.getDefault().post(new ModeClickResult());
        }
    }

    private void releaseModeSelector() {
        Log.get().method();
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.release();
            mCapturingModeSelector = null;
        }
    }

    @Override
    public void onBackPressed() {
        Log.get().method();
        // Back with the selector open is treated as selecting no mode: it closes the selector
        // instead of leaving the activity.
        if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
            onModeSelect(null);
            EventBus.getDefault().post(new BackPressedResult());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onModeFinish() {
        Log.get().method();
        mModeButtonContainer.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new ModeFinishResult());
        if (mCapturingModeSelector != null) {
            // Finishing the mode flow also finishes the activity, but only while a selector
            // exists.
            mCapturingModeSelector.close();
            finish();
        }
    }

    @Override
    public void onModeSelect(String modeName) {
        Log.get().method();
        mModeButtonContainer.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new ModeSelectResult());
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.close();
        }
    }

    /**
     * Unlike setModeButtonVisibility, this does nothing while the selector is released, that is,
     * between onPause and the next onResume.
     */
    public void setModeButtonVisible(boolean visible) {
        Log.get().method();
        if (mCapturingModeSelector != null && mModeButtonContainer != null) {
            if (visible) {
                mModeButtonContainer.setVisibility(View.VISIBLE);
            } else {
                mModeButtonContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onEventMainThread(VideoEncoder.VideoEncoderUpdateEvent event) {
        Log.get().d("ActivityMain:onEventMainThread(VideoEncoderUpdateEvent)");
        if (mHasFocus) {
            // The encoder is passed to the GL preview, but only while focused.
            mCameraPreview.setVideoEncoder(event.mEncoder);
        }
    }

    public boolean hasCamera() {
        return mHasCamera;
    }

    public void updateCamera() {
        Log.get().method();
        if (mHasFocus) {
            // Reallocation reports back through CameraAllocatedEvent, which starts the preview
            // again.
            mCameraController.getCamera();
        }
    }

    public void toggleLight() {
        Log.get().method();
        if (mHasFocus && mHasCamera) {
            mCameraController.toggleLight();
        }
    }

    public void setZoomLevel(int zoomLevel) {
        Log.get().method();
        if (mHasFocus && mHasCamera) {
            mCameraController.setZoomLevel(zoomLevel);
        }
    }

    /**
     * Empty marker events: bus subscribers select them only by type.
     */
    public static class KeyVolUpEvent {
    }

    public static class KeyVolDownEvent {
    }

    public static class KeyCameraEvent {
    }

    public static class ModeClickResult {
    }

    public static class ModeSelectResult {
    }

    public static class ModeFinishResult {
    }

    public static class BackPressedResult {
    }

    /**
     * An inner class, so finish() in onFinish closes the enclosing activity; ticks are ignored.
     */
    public class CustomCountDownTimer extends CountDownTimer {

        public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.get().d("Timer: Finished");
            finish();
        }
    }
}
