package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.ReminderClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.ResultError;
import com.velnenor.camera.addon.livefromsonyxperia.client.UserClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.WebLoginClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.log.Log;
import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;
import com.velnenor.camera.addon.livefromsonyxperia.controller.YouTubeController;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.Publisher;
import com.velnenor.camera.addon.livefromsonyxperia.controller.stream.VideoEncoder;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAnalytics;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.receiver.ThermalAlertReceiver;
import com.velnenor.camera.addon.livefromsonyxperia.view.component.CameraController;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.SettingsMenu;
import com.velnenor.camera.addon.livefromsonyxperia.view.menu.ShareMenu;
import com.velnenor.camera.addon.livefromsonyxperia.view.runnable.ShowTips;
import com.velnenor.camera.addon.livefromsonyxperia.view.runnable.UpdateGallery;
import com.velnenor.camera.addon.livefromsonyxperia.view.runnable.ZoomBarAnimation;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;

/**
 * The Class FragmentHome.
 */
public class FragmentHome extends Fragment implements View.OnTouchListener,
        PopupWindow.OnDismissListener {

    /**
     * Minimum gap between accepted button presses in canProcessButtonClick, and a gap equal to it
     * is also rejected. Every press restarts the gap, accepted or not: after an accepted press at
     * 1000 ms, presses at 1400 and 1950 give gaps of 400 (rejected) and 550 (accepted, measured
     * from the rejected press).
     */
    private static final long MIN_CLICK_INTERVAL = 500; // milliseconds

    /** The m record button. */
    @Bind(R.id.button_record)
    public ImageButton mRecordButton;

    /** The m viewer. */
    @Bind(R.id.statistics_viewers)
    TextView mViewer;

    /** The m likes. */
    @Bind(R.id.statistics_likes)
    TextView mLikes;

    /** The m dislikes. */
    @Bind(R.id.statistics_dislikes)
    TextView mDislikes;

    /** The m timer text. */
    private TextView mTimerText = null;

    /** The m video timer counter, in seconds (starts at one hour). */
    private int mVideoTimerCounter = YTBroadcast.MAX_VIDEO_LEN;

    /** The m yt control. */
    private YouTubeController mYTControl = new YouTubeController();

    /** The m can record. */
    private boolean mCanRecord = false;

    /** The m is on pause mode. */
    private boolean mIsOnPauseMode = false;

    /** The m handler. */
    private Handler mHandler = new Handler();

    /** The m has focus. */
    private boolean mHasFocus = false;

    /** The m event bus. */
    private EventBus mEventBus = EventBus.getDefault();

    /** The m pause button. */
    @Bind(R.id.button_pause)
    public ImageButton mPauseButton;

    /** The m pause message. */
    @Bind(R.id.pause_message)
    public TextView mPauseMessage = null;

    /** The m stop live button. */
    @Bind(R.id.button_stop_live)
    public ImageButton mStopLiveButton;

    /** The m stop button. */
    @Bind(R.id.button_stop)
    public ImageButton mStopButton;

    /** The m fixed container. */
    private View mFixedContainer;

    /** The m online container. */
    private View mOnlineContainer;

    /** The m offline container. */
    private View mOfflineContainer;

    /**
     * Holds the viewer, like and dislike counters. It is hidden on resume and in the live layout,
     * and shown only once a YTStatisticsEvent fills it.
     */
    private View mStatisticContainer;

    /** The m settings menu. */
    private SettingsMenu mSettingsMenu = null;

    /** The m share menu. */
    private ShareMenu mShareMenu = null;

    /** The m dialog. */
    private AlertDialogFragment mDialog = null;

    /** The m profile button. */
    @Bind(R.id.button_profile)
    public ImageButton mProfileButton;

    /** The m show tips. */
    private ShowTips mShowTips;

    /** The m zoom bar. */
    public ZoomBarAnimation mZoomBar;

    /** The m progress. */
    private ProgressDialog mProgress = null;

    /** The m change camera button. */
    @Bind(R.id.button_change_camera)
    public ImageButton mChangeCameraButton;

    /** The m button gallery. */
    @Bind(R.id.button_gallery)
    public ImageButton mButtonGallery;

    /** The m image gallery photo. */
    @Bind(R.id.thumbnail_gallery)
    public ImageView mImageGalleryPhoto;

    /** The m image gallery video. */
    @Bind(R.id.thumbnail_gallery_video)
    public ImageView mImageGalleryVideo;

    /** The m progress gallery. */
    @Bind(R.id.thumbnail_gallery_progress)
    public ProgressBar mProgressGallery;

    /** The m update gallery. */
    private UpdateGallery mUpdateGallery;

    /** The m light button. */
    @Bind(R.id.button_light_mode)
    public ImageButton mLightButton;

    /** The m mic mute button. */
    @Bind(R.id.button_mic_mute_mode)
    public ImageButton mMicMuteButton;

    /** The m share button. */
    @Bind(R.id.button_share)
    public ImageButton mShareButton;

    /**
     * The reminder icon and text are shown together by the SettingsBroadcastReminderResult handler
     * and hidden while paused or when no reminders exist; tapping either one opens the reminder
     * settings.
     */
    @Bind(R.id.reminder_icon)
    public ImageView mReminderIcon;

    @Bind(R.id.reminder_text)
    public TextView mReminderText;

    /**
     * Icons for the two aspect ratios. Exactly one is visible in the live and offline layouts,
     * chosen by whether the stored stream format is one of the three 4:3 ids, and both are hidden
     * while the mode selector is open.
     */
    private ImageView mYoutubeIcon_4_3;

    private ImageView mYoutubeIcon_16_9;

    /**
     * Time of the last button press from System.currentTimeMillis, updated whether or not the
     * press is accepted. It starts at zero, so the first press always passes the interval check.
     */
    private long mLastClickTime; // for the 500 ms click limitation

    /** The m profile image. */
    @Bind(R.id.thumbnail_profile)
    public ImageView mProfileImage;

    /**
     * Written only by the ShowDebugMessageEvent handler, and only while Logger.ENABLED is set.
     */
    @Bind(R.id.text_debug)
    public TextView mDebugText = null;

    /**
     * Container of the camera preview surface; changeSurfaceSize resizes it to match the aspect
     * ratio of the preview.
     */
    private View mTextureContainer;

    /**
     * The Class ShowDebugMessageEvent.
     */
    public static class ShowDebugMessageEvent {

        /** The msg. */
        public final String mMsg;

        /**
         * Instantiates a new show debug message event.
         *
         * @param msg the msg
         */
        public ShowDebugMessageEvent(String msg) {
            super();
            mMsg = msg;
        }
    }

    /**
     * Inflates against a throwaway LinearLayout so the root receives LinearLayout layout
     * parameters without being attached, binds the annotated fields, and caches the views that are
     * not annotated. All of these must exist before onResume, which uses them without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.get().method();
        View view = inflater.inflate(R.layout.fragment_home,
                new LinearLayout(ApplicationLive.getContext()), false);
        // Must come before any use of the @Bind fields, which are null until this call.
        ButterKnife.bind(this, view);

        // Any touch on the screen background restarts the activity's timer through onTouch, which
        // does not consume the touch.
        view.setOnTouchListener(this);

        // Resets these two analytics flags each time the view is built; save persists them through
        // YTAnalytics.
        YTAnalytics yta = YTAnalytics.load();
        yta.mCancelDisclaimer = false;
        yta.mNeverStream = true;
        yta.save();

        Resources res = getResources();
        if (res.getBoolean(R.bool.has_7_left_items)) {
            // hide the unused buttons when the layout has seven left items
            view.findViewById(R.id.button_not_used_1).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.button_not_used_2).setVisibility(View.INVISIBLE);
        }

        mFixedContainer = view.findViewById(R.id.fixed_container);
        mOnlineContainer = view.findViewById(R.id.online_container);
        mOfflineContainer = view.findViewById(R.id.offline_container);
        mStatisticContainer = view.findViewById(R.id.statistics);

        mYoutubeIcon_4_3 = (ImageView)view.findViewById(R.id.youtube_icon);
        mYoutubeIcon_16_9 = (ImageView)view.findViewById(R.id.youtube_icon_16_9);

        mTimerText = (TextView)view.findViewById(R.id.text_timer);
        // The timer starts at 00:00. onResume overwrites it with the saved remaining time when a
        // broadcast is live, and setLiveState always overwrites it.
        mTimerText.setText("00:00");

        mTextureContainer = view.findViewById(R.id.surfaceContainer);

        // App-rate prompt counter. A value of -1 turns the prompt off; otherwise each view
        // creation adds one, and a creation that finds a nonzero multiple of ten resets the
        // counter to zero and shows the rate dialog. Starting from 0, creations one to ten raise
        // it to 10, and the eleventh shows the dialog.
        YTAppData appData = YTAppData.load();
        if (appData.mAppRateCounter != -1) {
            if (appData.mAppRateCounter % 10 == 0 && appData.mAppRateCounter != 0) {
                appData.mAppRateCounter = 0;
                appData.save();
                createDialog(AlertDialogFragment.INFO_APP_RATE_DIALOG, null);
            } else {
                appData.mAppRateCounter++;
                appData.save();
            }
        }

        return view;
    }

    /**
     * Reports the screen view to analytics each time the fragment starts.
     */
    @Override
    public void onStart() {
        Log.get().method();
        super.onStart();
        GAHelper.trackScreen("HomeScreen");
    }

    /**
     * Rebuilds what onPause tore down: the event subscription, the gallery loader, the zoom bar
     * and the tips helpers. It then restores button states and chooses the offline or paused
     * layout. mHasFocus is set first because the handlers and helpers called below check it.
     */
    @Override
    public void onResume() {
        Log.get().method();
        super.onResume();
        mHasFocus = true;

        // Registered before the controller resumes, so events it posts during its onResume can
        // reach this fragment.
        mEventBus.register(this);

        mYTControl.onResume();
        // A resumed screen never carries over a pending record request; only recordButtonClick
        // sets it again.
        mCanRecord = false;

        // A new UpdateGallery is created on each resume because onPause clears the previous one.
        mUpdateGallery = new UpdateGallery(mImageGalleryPhoto, mButtonGallery,
                mImageGalleryVideo, mProgressGallery);

        mUpdateGallery.execute();
        // mZoomBar and mShowTips exist only between onResume and onPause, which nulls them; the
        // code that uses them is guarded by mHasFocus or by null checks.
        mZoomBar = new ZoomBarAnimation((SeekBar)getView().findViewById(R.id.zoomBar));
        mShowTips = new ShowTips(getView().findViewById(R.id.tips_settings),
                getView().findViewById(R.id.tips_share));

        mStatisticContainer.setVisibility(View.INVISIBLE);
        mPauseMessage.setVisibility(View.INVISIBLE);
        mProgressGallery.setVisibility(View.INVISIBLE);

        mStopLiveButton.setVisibility(View.INVISIBLE);

        YTAppData appData = YTAppData.load();
        mMicMuteButton.setSelected(appData.mIsMute);
        mLightButton.setEnabled(true);
        mLightButton.setSelected(false);
        mChangeCameraButton.setEnabled(true);

        // The temperature note appears only while no broadcast is live and mShowTemperatureNote is
        // set.
        if (!mYTControl.isLive() && appData.mShowTemperatureNote) {
            createDialog(AlertDialogFragment.INFO_TEMPERATURE_NOTE_DIALOG, null);
        }

        // A broadcast still live at resume is treated as paused, so setOfflineState below shows
        // the paused controls with the plain stop button.
        mIsOnPauseMode = mYTControl.isLive();
        YTUser user = YTUser.load();
        if (!user.mIsDemoMode) {
            if (mYTControl.isLive()) {
                mIsOnPauseMode = true;
                YTBroadcast broadcast = YTBroadcast.load();
                // Restores the remaining seconds that were saved when streaming halted. The format
                // prints minutes and seconds, so 3599 shows as 59:59 and 125 as 02:05.
                mVideoTimerCounter = broadcast.mLength;
                mTimerText.setText(String.format("%02d:%02d", mVideoTimerCounter / 60,
                        mVideoTimerCounter % 60));
            } else {
                // Not live: refresh the profile. The ResultGetProfile handler then updates the
                // photo and may retitle the broadcast.
                UserClient.getInstance().getProfile();
            }

            // Runs in both branches; demo users skip it, together with the profile refresh.
            mYTControl.checkToken();
        }

        updateUserImage();

        mZoomBar.setZoomParameter();
        setOfflineState();

        // Sizes the preview container and asks the activity to change the camera resolution; this
        // relies on mHasFocus already being true.
        changeSurfaceSize();
    }

    /**
     * Unsubscribes first so no handler runs on a half-cleared fragment. It then cancels pending
     * tips and zoom-bar runs, saves the remaining time of a live broadcast, pauses the controller
     * and closes dialogs.
     */
    @Override
    public void onPause() {
        Log.get().method();
        mEventBus.unregister(this);

        mHasFocus = false;
        mHandler.removeCallbacks(mShowTips);
        mShowTips.clear();
        mShowTips = null;

        mUpdateGallery.clear();

        mZoomBar.removeZoomBar();
        mHandler.removeCallbacks(mZoomBar);

        mZoomBar.clear();
        mZoomBar = null;

        // Saves the countdown only when it differs from the full length MAX_VIDEO_LEN; a counter
        // still at full length leaves the stored length as it is.
        if (mYTControl.isLive()) {
            if (mVideoTimerCounter != YTBroadcast.MAX_VIDEO_LEN) {
                mIsOnPauseMode = true;
                YTBroadcast broadcast = YTBroadcast.load();
                broadcast.mLength = mVideoTimerCounter;
                broadcast.save();
            }
        }

        mYTControl.onPause();

        // Dialogs belong to the resumed screen, so both kinds are closed here and none outlives
        // the pause.
        dismissProgressDialog();
        dismissDialog();

        super.onPause();
    }

    /**
     * Popup menus are closed at stop rather than at pause. Dismissing a menu that is already null
     * does nothing.
     */
    @Override
    public void onStop() {
        dismissShareMenu();
        dismissSettingsMenu();
        super.onStop();
    }

    /**
     * On destroy view.
     */
    @Override
    public void onDestroyView() {
        // Nulls all bound view fields through the binder, so nothing may touch them until
        // onCreateView binds again.
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    /**
     * Treats any touch while focused as user activity and restarts the activity's timer. Returning
     * false means the view does not consume the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.get().method();
        ActivityMain activity = (ActivityMain)getActivity();
        if (mHasFocus && activity != null) {
            activity.resetTimer();
        }
        return false;
    }

    /**
     * Callback method to be invoked when a popup is dismissed. The tips are
     * scheduled again.
     */
    @Override
    public void onDismiss() {
        // Cancels any queued tips run and queues a new one a second later, unless the settings
        // menu is still showing. Nothing is scheduled once onPause has nulled mShowTips.
        Log.get().method();
        if (mShowTips != null) {
            mHandler.removeCallbacks(mShowTips);
            if (mSettingsMenu == null || !mSettingsMenu.isShowing()) {
                mHandler.postDelayed(mShowTips, 1000L);
            }
        }
    }

    /**
     * Gate shared by all click handlers. Before deciding, it always restarts the activity's timer
     * and hides the zoom bar. It then rejects the press if the activity has no camera or if the
     * press came within MIN_CLICK_INTERVAL of the previous one. mLastClickTime is updated even for
     * rejected presses, so a steady run of fast taps keeps being rejected.
     */
    private boolean canProcessButtonClick() {
        ((ActivityMain)getActivity()).resetTimer();
        removeZoomBar();

        boolean ret = true;
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        mLastClickTime = currentClickTime;
        if (!((ActivityMain)getActivity()).hasCamera() || elapsedTime <= MIN_CLICK_INTERVAL) {
            ret = false;
        }
        return ret;
    }

    /**
     * Sets the live state.
     */
    private void setLiveState() {
        // Live layout: the activity timer is stopped rather than reset, the online container
        // replaces the offline one, and camera switching and the mode button are hidden.
        // Statistics stay hidden until the first YTStatisticsEvent.
        Log.get().method();
        ((ActivityMain)getActivity()).stopTimer();

        mStopLiveButton.setVisibility(View.VISIBLE);

        mFixedContainer.setVisibility(View.VISIBLE);
        mOnlineContainer.setVisibility(View.VISIBLE);
        mOfflineContainer.setVisibility(View.INVISIBLE);
        mStatisticContainer.setVisibility(View.INVISIBLE);

        mShareButton.setVisibility(View.VISIBLE);
        mChangeCameraButton.setVisibility(View.INVISIBLE);

        ((ActivityMain)getActivity()).setModeButtonVisibility(View.INVISIBLE);

        YTCamera smartCamera = YTCamera.load();
        mLightButton.setVisibility(smartCamera.hasFlashLight() ? View.VISIBLE : View.INVISIBLE);

        YTLiveStream.FORMAT_ID currentFormat = YTLiveStream.load().getFormatId();
        // Formats F0240E0300, F0360E0400 and F0480E0500 count as 4:3; any other format, including
        // null, shows the 16:9 icon.
        boolean is4_3 = currentFormat == YTLiveStream.FORMAT_ID.F0240E0300 ||
                currentFormat == YTLiveStream.FORMAT_ID.F0360E0400 ||
                currentFormat == YTLiveStream.FORMAT_ID.F0480E0500;

        mYoutubeIcon_4_3.setVisibility(is4_3 ? View.VISIBLE : View.INVISIBLE);
        mYoutubeIcon_16_9.setVisibility(is4_3 ? View.INVISIBLE : View.VISIBLE);

        YTBroadcast broadcast = YTBroadcast.load();
        // The timer shows the stored remaining length, not a value carried in the fragment.
        mVideoTimerCounter = broadcast.mLength;
        mTimerText.setText(String.format("%02d:%02d", mVideoTimerCounter / 60,
                mVideoTimerCounter % 60));

        // While live, the settings tip is removed and disabled, and the share tip is shown at once
        // unless the settings menu is open.
        mShowTips.removeSettingsTip();
        mShowTips.setCanShowSettingsTip(false);

        mShowTips.setCanShowShareTip(true);
        if (mSettingsMenu == null || !mSettingsMenu.isShowing()) {
            mShowTips.showShareTip();
        }
    }

    /**
     * Sets the offline state.
     */
    private void setOfflineState() {
        // Offline and paused layout. It re-enables the stop, camera-switch and record buttons that
        // a pause, a thermal alert or a camera switch may have disabled. It then picks the paused
        // or the plain offline variant from mIsOnPauseMode, so callers must set that flag first.
        Log.get().method();
        mStopLiveButton.setEnabled(true);
        mStopButton.setEnabled(true);
        mChangeCameraButton.setEnabled(true);
        mRecordButton.setEnabled(true);

        mFixedContainer.setVisibility(View.VISIBLE);
        mOnlineContainer.setVisibility(View.INVISIBLE);
        mOfflineContainer.setVisibility(View.VISIBLE);
        mProfileImage.setVisibility(View.VISIBLE);
        mProfileButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);

        // Paused variant: the online container stays visible with the pause message and the plain
        // stop button, while the profile, pause and stop-live controls are hidden.
        if (mIsOnPauseMode) {
            mPauseMessage.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            mProfileImage.setVisibility(View.INVISIBLE);
            mProfileButton.setVisibility(View.INVISIBLE);
            mPauseButton.setVisibility(View.INVISIBLE);

            mStopLiveButton.setVisibility(View.INVISIBLE);
            mOnlineContainer.setVisibility(View.VISIBLE);
        } else {
            mStopButton.setVisibility(View.INVISIBLE);
        }

        ((ActivityMain)getActivity()).resetTimer();

        ((ActivityMain)getActivity()).setModeButtonVisible(true);

        YTCamera smartCamera = YTCamera.load();
        // The camera-switch button is offered only when YTCamera reports the current format as
        // supported by all cameras.
        mChangeCameraButton.setVisibility(smartCamera.isFormatSupportedByAllCameras() ? View.VISIBLE
                : View.INVISIBLE);
        mLightButton.setVisibility(smartCamera.hasFlashLight() ? View.VISIBLE : View.INVISIBLE);

        YTLiveStream.FORMAT_ID currentFormat = YTLiveStream.load().getFormatId();
        boolean is4_3 = currentFormat == YTLiveStream.FORMAT_ID.F0240E0300 ||
                currentFormat == YTLiveStream.FORMAT_ID.F0360E0400 ||
                currentFormat == YTLiveStream.FORMAT_ID.F0480E0500;
        mYoutubeIcon_4_3.setVisibility(is4_3 ? View.VISIBLE : View.INVISIBLE);
        mYoutubeIcon_16_9.setVisibility(is4_3 ? View.INVISIBLE : View.VISIBLE);

        // Posts a reminder refresh that this fragment's own SettingsBroadcastReminderResult
        // handler receives, so the reminder badge is updated for the current pause state.
        mEventBus.post(new SettingsMenu.SettingsBroadcastReminderResult());

        YTBroadcast broadcast = YTBroadcast.load();
        // The share button and the share tip require a broadcast id; the settings tip is allowed
        // only outside pause mode.
        mShareButton.setVisibility(broadcast.mId != null ? View.VISIBLE : View.INVISIBLE);

        mShowTips.setCanShowShareTip(broadcast.mId != null);
        mShowTips.setCanShowSettingsTip(!mIsOnPauseMode);
        // Clears any shown tips and any pending run, then schedules tips again a second later
        // unless the settings menu is open.
        mShowTips.removeAllTips();
        mHandler.removeCallbacks(mShowTips);

        if (mSettingsMenu == null || !mSettingsMenu.isShowing()) {
            mHandler.postDelayed(mShowTips, 1000L);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(UserClient.ResultGetProfile event) {
        // Handles a finished profile load. It closes the progress dialog left open by login or
        // channel change, refreshes the photo, and names a default broadcast.
        Log.get().d("FragmentHome:onEventMainThread(ResultGetProfile)");
        if (mHasFocus) {
            dismissProgressDialog();
            YTUser user = YTUser.load();
            updateUserImage();

            YTBroadcast broadcast = YTBroadcast.load();
            // Only a title not changed by the user and starting with Unknown is replaced. The new
            // title joins, with spaces, the user name, a localized suffix and the first ten
            // characters of BroadcastClient.formatDate for the current time. A null user name
            // leaves the title alone.
            if (!broadcast.mIsTitleChanged && broadcast.mTitle.startsWith("Unknown")) {
                if (user.mUserName != null) {
                    broadcast.mTitle = user.mUserName + ' ' + ApplicationLive.getContext()
                            .getResources().getString(R.string.BROADCAST_TITLE_SUFFIX)
                            + ' ' + BroadcastClient.formatDate(Calendar.getInstance()
                                    .getTimeInMillis())
                                    .substring(0, 10);
                    broadcast.save();
                    new BroadcastClient().update();
                }
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.CheckTokenFailedEvent event) {
        // Acts only when the failure reports the live feature as disabled; other token failures
        // are ignored here.
        Log.get().d("FragmentHome:onEventMainThread(CheckTokenFailedEvent)");
        if (mHasFocus && event.mIsFeatureDisabled) {
            dismissProgressDialog();
            if (event.mIsFeatureDisabled) {
                createDialog(AlertDialogFragment.ERROR_LIVE_FEATURE_DISABLED_DIALOG, null);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.YTPrepareEvent event) {
        // mCanRecord separates a prepare the user asked to record from a background one started by
        // a resolution change or by completion. Success with a pending record keeps the screen on
        // and starts streaming. Success without one only announces readiness and, in the offline
        // layout, offers sharing. Failure shows an error only for a pending record, and always
        // clears the request.
        Log.get().d("FragmentHome:onEventMainThread(YTPrepareEvent)");
        if (mHasFocus) {
            if (event.mSuccess) {
                if (mCanRecord) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mYTControl.startStream();
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), R.string.READY_TO_BROADCAST_LIVE_TXT, Toast.LENGTH_LONG)
                            .show();
                    if (mOfflineContainer.getVisibility() == View.VISIBLE) {
                        mShareButton.setVisibility(View.VISIBLE);
                        mShowTips.setCanShowShareTip(true);
                        if (mSettingsMenu == null || !mSettingsMenu.isShowing()) {
                            mShowTips.showShareTip();
                        }
                    }
                }
            } else {
                dismissProgressDialog();
                if (mCanRecord) {
                    createDialog(AlertDialogFragment.ERROR_CREATE_BROADCAST_DIALOG, null);
                }

                mCanRecord = false;
            }
        }
    }

    /**
     * Button on click.
     *
     * @param view the select view
     */
    @OnClick(R.id.button_record)
    public void recordButtonClick(View view) {
        // Starts or resumes streaming. The pause message and the pause and stop-live buttons
        // switch to their live look before any check, and demo users get a dialog instead.
        // isFeatureEnabled already requires a network and shows the no-network dialog when there
        // is none.
        Log.get().method();
        if (canProcessButtonClick()) {
            mIsOnPauseMode = false;
            mPauseMessage.setVisibility(View.INVISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            mStopLiveButton.setVisibility(View.VISIBLE);

            YTUser user = YTUser.load();
            if (user.mIsDemoMode) {
                createDialog(AlertDialogFragment.ERROR_DEMO_MODE_DIALOG, null);
            } else if (isFeatureEnabled()) {
                GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_record", 1);
                if (isOnline()) {
                    // Marks that the user wants to record, so a later YTPrepareEvent starts the
                    // stream instead of only reporting readiness.
                    mCanRecord = true;

                    // A broadcast that is still live means a paused session, which resumes by
                    // starting the stream again without preparing.
                    if (((ActivityMain)getActivity()).hasCamera() && mYTControl.isLive()) {
                        showProgressDialog(R.string.PROGRESS_DIALOG_RESUME_BROADCAST_TXT);
                        getActivity().getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mYTControl.startStream();
                    } else {
                        showProgressDialog(R.string.PROGRESS_DIALOG_CREATE_BROADCAST_TXT);

                        YTLiveStream ytls = YTLiveStream.load();
                        // A stored format that differs from the controller's current one triggers
                        // a reset before the state checks below.
                        if (ytls.getFormatId() != mYTControl.getCurrentFormat()) {
                            mYTControl.reset();
                        }

                        // If prepared, streaming starts at once. If in no state, prepare is
                        // called, and the YTPrepareEvent handler starts the stream because
                        // mCanRecord is set. Any other state waits for that same event.
                        if (mYTControl.isPrepared()) {
                            getActivity().getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mYTControl.startStream();
                        } else if (mYTControl.isNone()) {
                            mYTControl.prepare();
                        }
                    }
                }
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.StartStreamFailedEvent event) {
        // Undoes the record attempt: lets the screen sleep, drops the pending request, closes the
        // progress dialog and shows the broadcast-creation error.
        Log.get().d("FragmentHome:onEventMainThread(StartStreamFailed)");
        if (mHasFocus) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mCanRecord = false;
            dismissProgressDialog();
            createDialog(AlertDialogFragment.ERROR_CREATE_BROADCAST_DIALOG, null);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.ResumeFinishedEvent event) {
        // Switches to the live layout once the controller reports that the resume has finished.
        Log.get().d("FragmentHome:onEventMainThread(ResumeFinishedEvent)");
        if (mHasFocus) {
            dismissProgressDialog();
            setLiveState();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.RTMPConnectionFailedEvent event) {
        // On a failed RTMP connection, a broadcast that is still live becomes paused and its
        // remaining seconds are saved for resuming. The error dialog appears only when the network
        // is up; otherwise isOnline shows the no-network dialog instead.
        Log.get().d("FragmentHome:onEventMainThread(RTMPConnectionFailedEvent)");
        if (mHasFocus) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mCanRecord = false;
            dismissProgressDialog();
            if (mYTControl.isLive()) {
                mIsOnPauseMode = true;
                YTBroadcast broadcast = YTBroadcast.load();
                broadcast.mLength = mVideoTimerCounter;
                broadcast.save();
            }
            setOfflineState();
            if (isOnline()) {
                createDialog(AlertDialogFragment.ERROR_RTMP_CONNECTION_DIALOG, null);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.YTLiveEvent event) {
        // On success this switches to the live layout, sends start analytics, counts one more
        // broadcast for the week and the month, then sends reminders and a video update. On
        // failure it undoes the record attempt the same way StartStreamFailedEvent does.
        Log.get().d("FragmentHome:onEventMainThread(YTLiveEvent)");
        if (mHasFocus) {
            if (event.mSuccess) {
                YTBroadcast currentBroadcast = YTBroadcast.load();
                dismissProgressDialog();
                setLiveState();
                currentBroadcast.sendGADataStart();
                YTAnalytics yta = YTAnalytics.load();
                yta.sendGABroadcastHistoryData();
                yta.mBroadcastWeekCounter++;
                yta.mBroadcastMonthCounter++;
                yta.save();
                new ReminderClient().sendReminders();
                new BroadcastClient().updateVideo();
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dismissProgressDialog();
                createDialog(AlertDialogFragment.ERROR_CREATE_BROADCAST_DIALOG, null);

                mCanRecord = false;
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ReminderClient.ResultSendReminder event) {
        // Any reminder-send result shows the SIM_CARD_ABSENT_MESSAGE toast, without inspecting the
        // event.
        Log.get().d("FragmentHome:onEventMainThread(ResultSendReminder)");
        if (mHasFocus) {
            Toast.makeText(getActivity(), R.string.SIM_CARD_ABSENT_MESSAGE, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.YTStatisticsEvent event) {
        // Fills the three counters from the event and reveals the statistics container that
        // onResume and setLiveState hide.
        Log.get().d("FragmentHome:onEventMainThread(YTStatisticsEvent)");
        if (mHasFocus) {
            mViewer.setText(event.mViewers);
            mLikes.setText(event.mLikes);
            mDislikes.setText(event.mDislikes);
            mStatisticContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.StreamQualityEvent event) {
        // Each event is one step of the broadcast clock. It warns on poor network speed, then
        // decrements mVideoTimerCounter and redraws it, so 61 becomes 60 and shows 01:00. At zero
        // or below, completeBroadcast ends the broadcast.
        Log.get().d("FragmentHome:onEventMainThread(StreamQualityEvent)");
        if (mHasFocus) {
            if (!event.mSuccess) {
                Toast.makeText(getActivity(), R.string.DIALOG_MSG_INSUFFICIENT_NETWORK_SPEED_TXT,
                        Toast.LENGTH_LONG).show();
            }

            mVideoTimerCounter--;

            mTimerText.setText(String.format("%02d:%02d", mVideoTimerCounter / 60,
                    mVideoTimerCounter % 60));
            if (mVideoTimerCounter <= 0) {
                completeBroadcast();
            }
        }
    }

    /**
     * Pause button click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_pause)
    public void pauseButtonClick(View view) {
        // Unlike completeBroadcast, this keeps the broadcast and passes false to stopStream. It
        // saves the remaining time for resuming and lets the screen sleep. It also disables the
        // stop, camera-switch and record buttons until setOfflineState re-enables them.
        Log.get().method();
        if (canProcessButtonClick()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_pause", 1);

            dismissShareMenu();

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            YTBroadcast broadcast = YTBroadcast.load();
            broadcast.mLength = mVideoTimerCounter;
            broadcast.save();

            mStopLiveButton.setEnabled(false);
            mStopButton.setEnabled(false);
            mChangeCameraButton.setEnabled(false);
            mRecordButton.setEnabled(false);

            mIsOnPauseMode = true;

            mYTControl.stopStream(false);
        }
    }

    /**
     * Stop button click.
     *
     * @param view the view
     */
    @OnClick({
            R.id.button_stop_live,
            R.id.button_stop
    })
    public void stopButtonClick(View view) {
        // Both stop buttons end here, and so does the camera key during an unpaused live
        // broadcast. Stopping requires a network. A null view from the camera key does no harm
        // because the view is not read.
        Log.get().method();
        if (canProcessButtonClick() && isOnline()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_stop", 1);
            completeBroadcast();
        }
    }

    private void completeBroadcast() {
        // Reports elapsed time as MAX_VIDEO_LEN minus the remaining counter, so a limit of 3600
        // with 3000 left sends 600. It clears the pause and record flags before calling
        // stopStream(true) and shows a progress dialog that YTCompleteFinishedEvent closes. It
        // does nothing while unfocused.
        Log.get().method();
        if (mHasFocus) {
            YTBroadcast broadcast = YTBroadcast.load();
            broadcast.sendGADataFinish(YTBroadcast.MAX_VIDEO_LEN - mVideoTimerCounter);
            showProgressDialog(R.string.PROGRESS_DIALOG_STOP_BROADCAST_TXT);

            mIsOnPauseMode = false;
            mCanRecord = false;

            mYTControl.stopStream(true);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(YouTubeController.YTCompleteFinishedEvent event) {
        // After completion the controller prepares again in the background. mCanRecord is false,
        // so the resulting YTPrepareEvent only announces readiness.
        Log.get().d("FragmentHome:onEventMainThread(YTCompleteFinishedEvent)");
        if (mHasFocus) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissProgressDialog();
            mYTControl.prepare();
            setOfflineState();
        }
    }

    /**
     * Video encoder finished event.
     *
     * @param event the event
     */
    public void onEventMainThread(VideoEncoder.VideoEncoderFinishedEvent event) {
        // Returns to the offline or paused layout when encoding finishes; this is one of the paths
        // that re-enables the controls a pause disabled.
        Log.get().d("FragmentHome:onEventMainThread(VideoEncoderFinishedEvent)");
        if (mHasFocus) {
            setOfflineState();
        }
    }

    /**
     * Profile button on click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_profile)
    public void profileButtonClick(View view) {
        // Opening settings clears the persisted settings-tip flag in YTAppData.
        Log.get().method();
        if (canProcessButtonClick()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_settings", 1);

            YTAppData appData = YTAppData.load();
            if (appData.mShowSettingsTips) {
                appData.mShowSettingsTips = false;
                appData.save();
            }
            createSettingsMenu();
        }
    }

    private void createSettingsMenu() {
        // Closes any settings or share menu that is open and hides the zoom bar and tips before
        // building a new settings menu, so only one popup is open at a time.
        Log.get().method();
        dismissSettingsMenu();
        dismissShareMenu();
        removeZoomBar();

        mShowTips.removeAllTips();
        mHandler.removeCallbacks(mShowTips);

        mSettingsMenu = new SettingsMenu(mProfileImage, this);
        GAHelper.trackScreen("SettingsMenu");
    }

    /**
     * Dismiss settings menu.
     */
    private void dismissSettingsMenu() {
        // Works when no menu exists and always leaves mSettingsMenu null, which the tip scheduling
        // reads as no menu showing.
        Log.get().method();
        if (mSettingsMenu != null) {
            mSettingsMenu.dismiss();
        }
        mSettingsMenu = null;
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsDemoResult event) {
        Log.get().d("FragmentHome:onEventMainThread(SettingsDemoResult)");
        if (mHasFocus) {
            dismissSettingsMenu();
            createDialog(AlertDialogFragment.ERROR_DEMO_MODE_DIALOG, null);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(AlertDialogFragment.ExitDemoModeResult event) {
        // Closes the demo-mode dialog and logs out through the activity.
        Log.get().d("FragmentHome:onEventMainThread(ExitDemoModeResult)");
        if (mHasFocus) {
            dismissDialog();
            ((ActivityMain)getActivity()).logout();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(AlertDialogFragment.EnableLiveFeatureResult event) {
        // mIsUpdate chooses between showing the enable-feature dialog and checking the token again
        // directly.
        Log.get().d("FragmentHome:onEventMainThread(EnableLiveFeatureResult)");
        if (mHasFocus) {
            if (event.mIsUpdate) {
                createDialog(AlertDialogFragment.INFO_ENABLE_LIVE_FEATURE_DIALOG, null);
            } else {
                mYTControl.checkToken();
            }
        }
    }

    /**
     * Besides answering, this shows the no-network dialog when the network is down, so every
     * caller gets that dialog as a side effect of the check.
     */
    private boolean isOnline() {
        boolean isOnline = true;
        if (!ApplicationLive.isNetworkConnected()) {
            createDialog(AlertDialogFragment.ERROR_NO_NETWORK_CONNECTION_DIALOG, null);
            isOnline = false;
        }
        return isOnline;
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(
            AlertDialogFragment.NoNetworkConnectionNegativeResult event) {
        // Declining the no-network dialog during a live broadcast switches to the paused layout;
        // the stream is not stopped here.
        Log.get().d("FragmentHome:onEventMainThread(NoNetworkConnectionNegativeResult)");
        if (mHasFocus) {
            if (mYTControl.isLive()) {
                mIsOnPauseMode = true;
                setOfflineState();
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastTitleResult event) {
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastTitleResult)");
        if (mHasFocus && isFeatureEnabled()) {
            createDialog(AlertDialogFragment.SETTINGS_BROADCAST_TITLE_DIALOG, null);
        }
    }

    private boolean isFeatureEnabled() {
        // Returns true only when the fragment is focused, the network is up and the stored user
        // has the feature enabled. Offline shows the no-network dialog. A disabled feature
        // triggers a token check, whose CheckTokenFailedEvent may show the feature-disabled
        // dialog, and still returns false.
        Log.get().method();
        if (mHasFocus && isOnline()) {
            YTUser user = YTUser.load();
            if (user.mEnabledFeature) {
                return true;
            } else {
                mYTControl.checkToken();
            }
        }

        return false;
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(AlertDialogFragment.EmptyBroadcastTitleResult event) {
        Log.get().d("FragmentHome:onEventMainThread(EmptyBroadcastTitleResult)");
        if (mHasFocus) {
            Toast.makeText(getActivity(), R.string.BROADCAST_TITLE_BLANK_ERROR,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(AlertDialogFragment.UpdateSettingResult event) {
        Log.get().d("FragmentHome:onEventMainThread(UpdateSettingResult)");
        // Refreshes the settings list so changed values show; nothing happens when no menu is
        // open.
        if (mHasFocus && mSettingsMenu != null) {
            mSettingsMenu.notifyFirstLevelDataSetChanged();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastResolutionResult event) {
        // A new resolution redraws the layout and resizes the preview. Outside demo mode it also
        // restarts preparation: a prepare in progress is reset, and otherwise a new one begins.
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastResolutionResult)");
        if (mHasFocus) {
            setOfflineState();
            changeSurfaceSize();
            YTUser user = YTUser.load();
            if (!user.mIsDemoMode) {
                if (mYTControl.isPreparing()) {
                    mYTControl.reset();
                } else {
                    mYTControl.prepare();
                }
            }
        }
    }

    private void changeSurfaceSize() {
        // Makes the preview container as tall as the display and as wide as the preview's aspect
        // ratio requires, using integer arithmetic: a display 1080 pixels high with a 1280x720
        // preview gives 1080*1280/720 = 1920. With no preview size the container keeps its size,
        // but changeCameraResolution is still called.
        Log.get().method();
        if (mHasFocus) {

            YTLiveStream.StreamSize previewSize = YTCamera.load().getPreviewSize();
            if (previewSize != null) {
                WindowManager wm = (WindowManager)ApplicationLive.getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();

                Display display = wm.getDefaultDisplay();
                display.getSize(size);
                ViewGroup.LayoutParams params = mTextureContainer.getLayoutParams();
                params.height = size.y;
                params.width = size.y * previewSize.mWidth / previewSize.mHeight;
                mTextureContainer.setLayoutParams(params);
            }

            ((ActivityMain)getActivity()).changeCameraResolution();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastPrivacyResult event) {
        // Toggles privacy unevenly. A public broadcast is made private at once: the change is
        // saved, shown in the menu and sent through BroadcastClient.update. Going public needs the
        // confirmation dialog.
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastPrivacyResult)");
        if (mHasFocus && isFeatureEnabled()) {
            YTAppData appData = YTAppData.load();
            if (appData.mIsPublic) {
                appData.mIsPublic = false;
                appData.save();

                if (mSettingsMenu != null) {
                    mSettingsMenu.notifyFirstLevelDataSetChanged();
                }

                new BroadcastClient().update();
            } else {
                createDialog(AlertDialogFragment.SETTINGS_BROADCAST_PRIVACY_DIALOG, null);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastTagResult event) {
        // Passes the tag position, and the tag name when present, in the extra bundle that
        // createDialog merges into the dialog arguments, then closes the second menu level.
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastTagResult)");
        if (mHasFocus) {
            Bundle param = new Bundle();
            param.putInt(AlertDialogFragment.PARAM1_TAG, event.mPos);
            if (event.mName != null) {
                param.putString(AlertDialogFragment.PARAM2_TAG, event.mName);
            }

            createDialog(AlertDialogFragment.SETTINGS_BROADCAST_TAG_DIALOG, param);

            if (mSettingsMenu != null) {
                mSettingsMenu.dismissSecondLevel();
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastPromoteResult event) {
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastPromoteResult)");
        if (mHasFocus && isFeatureEnabled()) {
            createDialog(AlertDialogFragment.SETTINGS_BROADCAST_PROMOTIONAL_DIALOG, null);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsChangeChannelResult event) {
        // Skipped when ActivityManager reports a monkey test run and when offline. The loading
        // progress dialog stays up while the channel dialog runs; the login, token and profile
        // handlers close it.
        Log.get().d("FragmentHome:onEventMainThread(SettingsChangeChannelResult)");
        if (mHasFocus) {
            dismissSettingsMenu();

            if (!ActivityManager.isUserAMonkey() && isOnline()) {
                showProgressDialog(R.string.PROGRESS_DIALOG_LOADING_TXT);
                createDialog(AlertDialogFragment.SETTINGS_CHANGE_CHANNEL_DIALOG, null);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(AlertDialogFragment.DialogWebLoginResult event) {
        // A cancel only closes the progress dialog; a finished login exchanges its auth code for a
        // token through WebLoginClient.
        Log.get().d("FragmentHome:onEventMainThread(DialogWebLoginResult)");
        if (mHasFocus) {
            if (event.mIsCancelled) {
                dismissProgressDialog();
            } else {
                // A login that finishes without a code counts as a failure.
                if (event.mAuthCode == null) {
                    dismissProgressDialog();
                    createDialog(AlertDialogFragment.ERROR_SERVER_CONNECTION_DIALOG, null);
                } else {
                    new WebLoginClient().getTokenFromAuth(event.mAuthCode);
                }
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(WebLoginClient.GetTokenFromAuthEvent event) {
        // On success, the progress dialog is closed later by ResultGetProfile after the profile
        // reload; here the reminder badge, token state, layout and preview size are refreshed. On
        // failure the progress dialog closes and a server error is shown.
        Log.get().d("FragmentHome:onEventMainThread(GetTokenFromAuthEvent)");
        if (mHasFocus) {
            if (event.mSuccess) {
                GAHelper.trackEvent(GAHelper.EVENT.UI_LOGIN_SUCCESS, "login success", 1);
                UserClient.getInstance().getProfile();

                mEventBus.post(new SettingsMenu.SettingsBroadcastReminderResult());

                mYTControl.checkToken();
                setOfflineState();
                changeSurfaceSize();
            } else {
                dismissProgressDialog();
                createDialog(AlertDialogFragment.ERROR_SERVER_CONNECTION_DIALOG, null);
            }
        }
    }

    /**
     * Get token from auth finished: handled as the web login's GetTokenFromAuthEvent.
     *
     * @param code the result code, NONE on success
     */
    public void getTokenFromAuthFinished(ResultError.CODE code) {
        // Maps a ResultError code onto the same handler: NONE counts as success and every other
        // code as failure.
        onEventMainThread(new WebLoginClient.GetTokenFromAuthEvent(code == ResultError.CODE.NONE));
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsLicenseResult event) {
        Log.get().d("FragmentHome:onEventMainThread(SettingsLicenseResult)");
        if (mHasFocus) {
            dismissSettingsMenu();
            createDialog(AlertDialogFragment.SETTINGS_LICENSE_DIALOG, null);
        }
    }

    /**
     * Switch camera button on click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_change_camera)
    public void switchCameraButtonClick(View view) {
        // Flips between front and back facing, and any value other than front becomes front. The
        // camera-switch and record buttons stay disabled until CameraAllocatedEvent re-enables
        // them after updateCamera.
        Log.get().method();
        if (canProcessButtonClick()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_change_camera", 1);
            mChangeCameraButton.setEnabled(false);
            mRecordButton.setEnabled(false);

            YTCamera camera = YTCamera.load();
            if (camera.mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera.mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                camera.mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            camera.save();
            ((ActivityMain)getActivity()).updateCamera();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(SettingsMenu.SettingsNoPermissionResult event) {
        // Closes the settings menu and hands the list of denied permissions to the reminder dialog
        // under PARAM1_TAG.
        Log.get().d("FragmentHome:onEventMainThread(SettingsNoPermissionResult)");
        if (mHasFocus) {
            dismissSettingsMenu();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(AlertDialogFragment.PARAM1_TAG,
                    event.mPermissionDeniedList);

            createDialog(AlertDialogFragment.ERROR_PERMISSION_REMINDER_DIALOG, bundle);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(CameraController.CameraAllocatedEvent event) {
        // A newly allocated camera resets the zoom range and re-enables the controls a switch
        // disabled. It also shows the unselected light button only if the camera has a flashlight,
        // and resizes the preview.
        Log.get().d("FragmentHome:onEventMainThread(CameraAllocatedEvent)");
        if (mHasFocus) {
            mZoomBar.setZoomParameter();
            mChangeCameraButton.setEnabled(true);
            mRecordButton.setEnabled(true);
            mLightButton.setSelected(false);
            if (YTCamera.load().hasFlashLight()) {
                mLightButton.setVisibility(View.VISIBLE);
            } else {
                mLightButton.setVisibility(View.INVISIBLE);
            }
            changeSurfaceSize();
        }
    }

    /**
     * Gallery button on click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_gallery)
    public void galleryButtonClick(View view) {
        // Delegates to openMedia on the current UpdateGallery.
        Log.get().method();
        if (canProcessButtonClick()) {
            mUpdateGallery.openMedia();
        }
    }

    /**
     * Save video event.
     *
     * @param event the event
     */
    public void onEventMainThread(Publisher.SaveVideoEvent event) {
        // While a video is saved to internal storage, the thumbnails give way to the progress bar.
        Log.get().d("FragmentHome:onEventMainThread(SaveVideoEvent)");
        if (mHasFocus && YTAppData.load().mEnabledInternalStorage) {
            mImageGalleryPhoto.setVisibility(View.INVISIBLE);
            mImageGalleryVideo.setVisibility(View.INVISIBLE);
            mProgressGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save video finished event.
     *
     * @param event the event
     */
    public void onEventMainThread(Publisher.SaveVideoFinishedEvent event) {
        // Registers the saved file as MP4 in the external video MediaStore so media queries can
        // find it. It then clears the old UpdateGallery and runs a new one to refresh the
        // thumbnail.
        Log.get().d("FragmentHome:onEventMainThread(SaveVideoFinishedEvent)");
        if (mHasFocus) {
            Toast.makeText(getActivity(), R.string.TOAST_VIDEO_SAVED_TXT, Toast.LENGTH_SHORT)
                    .show();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, event.mVideoPath);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            getActivity().getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values );
            mUpdateGallery.clear();
            mUpdateGallery = new UpdateGallery(mImageGalleryPhoto, mButtonGallery,
                    mImageGalleryVideo, mProgressGallery);
            mUpdateGallery.execute();
        }
    }

    /**
     * Light button click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_light_mode)
    public void lightButtonClick(View view) {
        // The selection flips at once, and the button stays disabled until ToggleLightEvent
        // reports the toggle done, so presses cannot overlap.
        Log.get().method();
        if (canProcessButtonClick()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_light_mode", 1);
            mLightButton.setEnabled(false);
            mLightButton.setSelected(!mLightButton.isSelected());

            ((ActivityMain)getActivity()).toggleLight();
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(CameraController.ToggleLightEvent event) {
        Log.get().d("FragmentHome:onEventMainThread(ToggleLightEvent)");
        if (mHasFocus) {
            mLightButton.setEnabled(true);
        }
    }

    /**
     * Microphone button click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_mic_mute_mode)
    public void microphoneButtonClick(View view) {
        // The mute flag is persisted in YTAppData, mirrored on the button and passed to the
        // controller; onResume restores the button from the same flag.
        Log.get().method();
        if (canProcessButtonClick()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_mic_mode", 1);
            YTAppData appData = YTAppData.load();
            appData.mIsMute = !appData.mIsMute;
            appData.save();
            mMicMuteButton.setSelected(appData.mIsMute);
            mYTControl.setMute(appData.mIsMute);
        }
    }

    /**
     * Share button click.
     *
     * @param view the view
     */
    @OnClick(R.id.button_share)
    public void shareButtonClick(View view) {
        // Requires the feature to be enabled, which also requires a network. Opening the share
        // menu clears the persisted share-tip flag.
        Log.get().method();
        if (canProcessButtonClick() && isFeatureEnabled()) {
            GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_share", 1);
            createShareMenu();
            YTAppData appData = YTAppData.load();
            if (appData.mShowShareTips) {
                appData.mShowShareTips = false;
                appData.save();
            }
        }
    }

    /**
     * Creates the share menu.
     */
    private void createShareMenu() {
        // Clears the tips and the zoom bar and replaces any open share menu with a new one built
        // on the share button.
        Log.get().method();
        mShowTips.removeAllTips();
        mHandler.removeCallbacks(mShowTips);

        removeZoomBar();
        dismissShareMenu();

        mShareMenu = new ShareMenu(getView().findViewById(R.id.button_share), this);
        GAHelper.trackScreen("ShareMenu");
    }

    /**
     * Dismiss share menu.
     */
    private void dismissShareMenu() {
        Log.get().method();
        if (mShareMenu != null) {
            mShareMenu.dismiss();
        }
        mShareMenu = null;
    }

    /**
     * Opens the settings menu and goes to its reminder section; the null check guards the call
     * after createSettingsMenu.
     */
    @OnClick({
        R.id.reminder_icon,
        R.id.reminder_text
    })
    public void reminderButtonClick(View view) {
        Log.get().method();
        if (canProcessButtonClick()) {
            createSettingsMenu();

            if (mSettingsMenu != null) {
                mSettingsMenu.openReminder();
            }
        }
    }

    /**
     * Shows the badge only outside pause mode and only when at least one stored reminder exists;
     * three reminders show as 3 followed by the REMINDER_FEEDBACK text. A null or empty list hides
     * it.
     */
    public void onEventMainThread(SettingsMenu.SettingsBroadcastReminderResult event) {
        Log.get().d("FragmentHome:onEventMainThread(SettingsBroadcastReminderResult)");
        if (mHasFocus) {
            List<BroadcastReminder> reminderList =
                    ApplicationLive.getNotificationModel().queryAllNotifications();

            if (!mIsOnPauseMode && reminderList != null && reminderList.size() > 0) {
                mReminderIcon.setVisibility(View.VISIBLE);
                mReminderText.setVisibility(View.VISIBLE);
                mReminderText.setText(reminderList.size() + " "
                        + ApplicationLive.getContext().getString(R.string.REMINDER_FEEDBACK));
            } else {
                mReminderIcon.setVisibility(View.INVISIBLE);
                mReminderText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ActivityMain.KeyCameraEvent event) {
        // The camera key toggles recording. Demo users get the demo dialog, and an unpaused live
        // broadcast is stopped. Anything else, including a paused broadcast, starts or resumes
        // recording. Null views are passed because neither handler reads its view.
        Log.get().d("FragmentHome:onEventMainThread(KeyCameraEvent)");
        if (mHasFocus) {
            YTUser user = YTUser.load();
            if (user.mIsDemoMode) {
                createDialog(AlertDialogFragment.ERROR_DEMO_MODE_DIALOG, null);
                dismissSettingsMenu();
            } else if (!mIsOnPauseMode && mYTControl.isLive()) {
                stopButtonClick(null);
            } else {
                recordButtonClick(null);
            }
        }
    }

    /**
     * Removes the zoom bar.
     */
    private void removeZoomBar() {
        // Hides the zoom bar and cancels its pending run; does nothing while unfocused or after
        // onPause has nulled it.
        if (mHasFocus && mZoomBar != null) {
            mZoomBar.removeZoomBar();
            mHandler.removeCallbacks(mZoomBar);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ActivityMain.KeyVolUpEvent event) {
        // Steps the zoom up by one, and a negative result means no change and is ignored. Posting
        // mZoomBar again restarts its one-second delay, so it runs one second after the last key
        // press.
        Log.get().d("FragmentHome:onEventMainThread(KeyVolUpEvent)");
        if (mHasFocus) {
            int zoomValue = mZoomBar.addZoomLevel(1);
            if (zoomValue >= 0) {
                ((ActivityMain)getActivity()).setZoomLevel(zoomValue);
                mHandler.removeCallbacks(mZoomBar);
                mHandler.postDelayed(mZoomBar, 1000L);
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ActivityMain.KeyVolDownEvent event) {
        // Same as volume up, with a step of -1.
        Log.get().d("FragmentHome:onEventMainThread(KeyVolDownEvent)");
        if (mHasFocus) {
            int zoomValue = mZoomBar.addZoomLevel(-1);
            if (zoomValue >= 0) {
                ((ActivityMain)getActivity()).setZoomLevel(zoomValue);
                mHandler.removeCallbacks(mZoomBar);
                mHandler.postDelayed(mZoomBar, 1000L);
            }
        }

    }

    /**
     * Update user image.
     */
    private void updateUserImage() {
        // Demo users get a fixed drawable and other users their stored photo; Picasso loads either
        // one into the profile image asynchronously.
        Log.get().method();
        if (mHasFocus) {
            YTUser user = YTUser.load();
            if (user.mIsDemoMode) {
                Picasso.with(ApplicationLive.getContext())
                        .load(R.drawable.cam_scene_recog_spotlight_icn).into(mProfileImage);
            } else {
                Picasso.with(ApplicationLive.getContext()).load(user.mUserPhoto).into(mProfileImage);
            }
        }
    }

    /**
     * Creates the dialog.
     *
     * @param dialogId the dialog id
     * @param param the param
     */
    public void createDialog(int dialogId, Bundle param) {
        // Only one alert dialog exists at a time, so the previous one is dismissed first. The
        // dialog id goes under ID_TAG and any extra bundle is merged on top, so an extra key equal
        // to ID_TAG would replace the id. A null from newInstance shows nothing.
        dismissDialog();
        Bundle args = new Bundle();
        args.putInt(AlertDialogFragment.ID_TAG, dialogId);

        if (param != null) {
            args.putAll(param);
        }

        mDialog = AlertDialogFragment.newInstance(args);
        if (mDialog != null) {
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Dismiss dialog.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Shows the progress dialog.
     *
     * @param msgId the message resource id
     */
    public void showProgressDialog(int msgId) {
        // Replaces any open progress dialog with a new indeterminate one that cannot be cancelled;
        // does nothing while unfocused.
        if (mHasFocus) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mProgress = ProgressDialog.show(getActivity(), null, getString(msgId), true, false);
            mProgress.show();
        }
    }

    /**
     * Dismiss progress dialog.
     */
    private void dismissProgressDialog() {
        Log.get().method();
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ActivityMain.ModeClickResult event) {
        // While the activity's mode selector is open, all home overlays, tips and the zoom bar are
        // hidden; ModeSelectResult restores them.
        Log.get().d("FragmentHome:onEventMainThread(ModeClickResult)");
        if (mHasFocus) {
            mFixedContainer.setVisibility(View.INVISIBLE);
            mOnlineContainer.setVisibility(View.INVISIBLE);
            mOfflineContainer.setVisibility(View.INVISIBLE);
            mYoutubeIcon_4_3.setVisibility(View.INVISIBLE);
            mYoutubeIcon_16_9.setVisibility(View.INVISIBLE);

            mShowTips.removeAllTips();
            mHandler.removeCallbacks(mShowTips);
            removeZoomBar();
        }
    }

    /**
     * On event MainThread.
     *
     * @param event the event
     */
    public void onEventMainThread(ActivityMain.ModeSelectResult event) {
        // Restores the live layout only for an unpaused live broadcast, and the offline or paused
        // layout otherwise.
        Log.get().d("FragmentHome:onEventMainThread(ModeSelectResult)");
        if (mHasFocus) {
            if (!mIsOnPauseMode && mYTControl.isLive()) {
                setLiveState();
            } else {
                setOfflineState();
            }
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ThermalAlertReceiver.ThermalCriticalResult event) {
        // Critical heat shows its dialog and always calls stopStream(false). A live broadcast is
        // first handled like a pause press: the remaining time is saved, the screen may sleep,
        // controls are disabled and pause mode is set.
        Log.get().d("FragmentHome:onEventMainThread(ThermalCriticalResult)");
        if (mHasFocus) {
            createDialog(AlertDialogFragment.ERROR_THERMAL_CRITICAL_DIALOG, null);

            if (mYTControl.isLive()) {
                GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_pause", 1);

                dismissShareMenu();

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                YTBroadcast broadcast = YTBroadcast.load();
                broadcast.mLength = mVideoTimerCounter;
                broadcast.save();

                mStopLiveButton.setEnabled(false);
                mStopButton.setEnabled(false);
                mChangeCameraButton.setEnabled(false);
                mRecordButton.setEnabled(false);

                mIsOnPauseMode = true;
            }

            mYTControl.stopStream(false);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ThermalAlertReceiver.ThermalCriticalStartResult event) {
        Log.get().d("FragmentHome:onEventMainThread(ThermalCriticalStartResult)");
        if (mHasFocus) {
            createDialog(AlertDialogFragment.ERROR_THERMAL_CRITICAL_START_DIALOG, null);
        }
    }

    /**
     * On event main thread.
     *
     * @param event the event
     */
    public void onEventMainThread(ShowDebugMessageEvent event) {
        // The debug text updates only while Logger.ENABLED is set.
        if (mHasFocus && Logger.ENABLED) {
            mDebugText.setText(event.mMsg);
        }
    }
}
