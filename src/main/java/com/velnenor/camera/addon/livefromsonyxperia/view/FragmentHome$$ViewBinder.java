/*
 * Wires FragmentHome to its inflated layout. bind looks up each required view by resource id,
 * casts it into the matching field of the fragment and, for the buttons and the reminder views,
 * installs a click listener that forwards to the fragment's handler method; unbind sets the same
 * fields back to null. ButterKnife.bind in the fragment's onCreateView runs bind, and
 * ButterKnife.unbind in its onDestroyView runs unbind, so the fields hold views only between those
 * two calls. Two ids share stopButtonClick and two share reminderButtonClick.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.velnenor.camera.addon.livefromsonyxperia.R;

/**
 * Typed to T extends FragmentHome so it can assign the fragment's package-visible and public view
 * fields and call its click methods directly.
 */
public class FragmentHome$$ViewBinder<T extends FragmentHome> implements ButterKnife.ViewBinder<T> {
    /**
     * Looks up every view in source through finder, which throws with the quoted description as
     * its message when an id is absent or the view has the wrong type, so a layout lacking any of
     * these ids cannot bind. The local view is reused for each id in turn, and a listener is
     * attached right after the matching field is set.
     */
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.button_record, "field 'mRecordButton' and method 'recordButtonClick'");
        target.mRecordButton = finder.castView(view, R.id.button_record, "field 'mRecordButton'");
        // DebouncingOnClickListener ignores a click that arrives before the previous debounced
        // click has been released on the next main-loop pass, and that gate is shared by all such
        // listeners; FragmentHome.canProcessButtonClick adds its own 500 ms gate on top.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.recordButtonClick(p0);
            }
        });
        // The viewer, like and dislike text views get fields only, with no listener; FragmentHome
        // fills them from YTStatisticsEvent.
        view = (View) finder.findRequiredView(source, R.id.statistics_viewers, "field 'mViewer'");
        target.mViewer = finder.castView(view, R.id.statistics_viewers, "field 'mViewer'");
        view = (View) finder.findRequiredView(source, R.id.statistics_likes, "field 'mLikes'");
        target.mLikes = finder.castView(view, R.id.statistics_likes, "field 'mLikes'");
        view = (View) finder.findRequiredView(source, R.id.statistics_dislikes, "field 'mDislikes'");
        target.mDislikes = finder.castView(view, R.id.statistics_dislikes, "field 'mDislikes'");
        view = (View) finder.findRequiredView(source, R.id.button_pause, "field 'mPauseButton' and method 'pauseButtonClick'");
        target.mPauseButton = finder.castView(view, R.id.button_pause, "field 'mPauseButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pauseButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.pause_message, "field 'mPauseMessage'");
        target.mPauseMessage = finder.castView(view, R.id.pause_message, "field 'mPauseMessage'");
        // Both stop buttons route to the same stopButtonClick handler: the one shown while live
        // and the one shown while paused. Each gets its own listener instance.
        view = (View) finder.findRequiredView(source, R.id.button_stop_live, "field 'mStopLiveButton' and method 'stopButtonClick'");
        target.mStopLiveButton = finder.castView(view, R.id.button_stop_live, "field 'mStopLiveButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.stopButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_stop, "field 'mStopButton' and method 'stopButtonClick'");
        target.mStopButton = finder.castView(view, R.id.button_stop, "field 'mStopButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.stopButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_profile, "field 'mProfileButton' and method 'profileButtonClick'");
        target.mProfileButton = finder.castView(view, R.id.button_profile, "field 'mProfileButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.profileButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_change_camera, "field 'mChangeCameraButton' and method 'switchCameraButtonClick'");
        target.mChangeCameraButton = finder.castView(view, R.id.button_change_camera, "field 'mChangeCameraButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.switchCameraButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_gallery, "field 'mButtonGallery' and method 'galleryButtonClick'");
        target.mButtonGallery = finder.castView(view, R.id.button_gallery, "field 'mButtonGallery'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.galleryButtonClick(p0);
            }
        });
        // The gallery thumbnails and the progress bar get fields only, with no listener; the
        // gallery button above is the clickable target.
        view = (View) finder.findRequiredView(source, R.id.thumbnail_gallery, "field 'mImageGalleryPhoto'");
        target.mImageGalleryPhoto = finder.castView(view, R.id.thumbnail_gallery, "field 'mImageGalleryPhoto'");
        view = (View) finder.findRequiredView(source, R.id.thumbnail_gallery_video, "field 'mImageGalleryVideo'");
        target.mImageGalleryVideo = finder.castView(view, R.id.thumbnail_gallery_video, "field 'mImageGalleryVideo'");
        view = (View) finder.findRequiredView(source, R.id.thumbnail_gallery_progress, "field 'mProgressGallery'");
        target.mProgressGallery = finder.castView(view, R.id.thumbnail_gallery_progress, "field 'mProgressGallery'");
        view = (View) finder.findRequiredView(source, R.id.button_light_mode, "field 'mLightButton' and method 'lightButtonClick'");
        target.mLightButton = finder.castView(view, R.id.button_light_mode, "field 'mLightButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.lightButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_mic_mute_mode, "field 'mMicMuteButton' and method 'microphoneButtonClick'");
        target.mMicMuteButton = finder.castView(view, R.id.button_mic_mute_mode, "field 'mMicMuteButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.microphoneButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.button_share, "field 'mShareButton' and method 'shareButtonClick'");
        target.mShareButton = finder.castView(view, R.id.button_share, "field 'mShareButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareButtonClick(p0);
            }
        });
        // The reminder icon and its text both open the reminder settings through
        // reminderButtonClick, so either area can be tapped.
        view = (View) finder.findRequiredView(source, R.id.reminder_icon, "field 'mReminderIcon' and method 'reminderButtonClick'");
        target.mReminderIcon = finder.castView(view, R.id.reminder_icon, "field 'mReminderIcon'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reminderButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.reminder_text, "field 'mReminderText' and method 'reminderButtonClick'");
        target.mReminderText = finder.castView(view, R.id.reminder_text, "field 'mReminderText'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reminderButtonClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.thumbnail_profile, "field 'mProfileImage'");
        target.mProfileImage = finder.castView(view, R.id.thumbnail_profile, "field 'mProfileImage'");
        // mDebugText is the last view bound; the fragment writes to it only when debug logging is
        // enabled.
        view = (View) finder.findRequiredView(source, R.id.text_debug, "field 'mDebugText'");
        target.mDebugText = finder.castView(view, R.id.text_debug, "field 'mDebugText'");
    }

    /**
     * Sets every field assigned in bind back to null so the fragment stops holding the views after
     * onDestroyView; the click listeners set on the views are not removed here.
     */
    @Override
    public void unbind(T target) {
        target.mRecordButton = null;
        target.mViewer = null;
        target.mLikes = null;
        target.mDislikes = null;
        target.mPauseButton = null;
        target.mPauseMessage = null;
        target.mStopLiveButton = null;
        target.mStopButton = null;
        target.mProfileButton = null;
        target.mChangeCameraButton = null;
        target.mButtonGallery = null;
        target.mImageGalleryPhoto = null;
        target.mImageGalleryVideo = null;
        target.mProgressGallery = null;
        target.mLightButton = null;
        target.mMicMuteButton = null;
        target.mShareButton = null;
        target.mReminderIcon = null;
        target.mReminderText = null;
        target.mProfileImage = null;
        target.mDebugText = null;
    }
}
