/*
 * Runs an android.hardware.Camera on its own Looper thread and drives it by messages from the
 * caller's side. onResume starts a CameraThread and blocks in getHandler until that thread has
 * built its CameraHandler. The public methods then post messages, and the handler calls the
 * matching CameraThread method on the camera thread. Results go back through the default EventBus
 * as CameraAllocatedEvent and ToggleLightEvent. Allocation first probes the cameras once per app
 * version and stores sizes, zoom and flash support in YTCamera. onPause posts a stop message and
 * drops the handler.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraController {
    /**
     * Null before onResume and after onPause; every public method checks it and does nothing while
     * it is null, so calls outside that window are dropped.
     */
    private CameraHandler mCameraHandler;
    private EventBus mEventBus = EventBus.getDefault();

    public CameraController() {

    }

    public void onResume() {
        Log.get().method();
        // A second onResume without an onPause keeps the thread already running instead of
        // starting another.
        if (mCameraHandler == null) {
            final CameraThread thread = new CameraThread();
            thread.start();
            // Blocks the caller until run() on the new thread has prepared its Looper and created
            // the handler.
            mCameraHandler = thread.getHandler();
        }
    }

    public void onPause() {
        Log.get().method();
        if (mCameraHandler != null) {
            // Only posts the stop message; the release and looper quit happen later on the camera
            // thread, so this returns without waiting for them.
            mCameraHandler.stopPreview();
            mCameraHandler = null;
        }
    }

    public void getCamera() {
        Log.get().method();
        if (mCameraHandler != null) {
            // The outcome arrives later as a CameraAllocatedEvent on the default EventBus.
            mCameraHandler.getCamera();
        }
    }

    public void startPreview(final SurfaceTexture st) {
        Log.get().method();
        if (mCameraHandler != null) {
            // Messages run in order on one looper, so a preview posted after getCamera runs after
            // the allocation; before any allocation the thread ignores it.
            mCameraHandler.startPreview(st);
        }
    }

    public void changeResolution() {
        Log.get().method();
        if (mCameraHandler != null) {
            // The size is read from the stored YTCamera preview size, not passed in, so it has to
            // be saved there before this is called.
            final YTLiveStream.StreamSize streamSize = YTCamera.load().getPreviewSize();
            mCameraHandler.changeResolution(streamSize.mWidth, streamSize.mHeight);
        }
    }

    public void toggleLight() {
        Log.get().method();
        if (mCameraHandler != null) {
            mCameraHandler.toggleLight();
        }
    }

    public void setZoomLevel(int zoomLevel) {
        Log.get().method();
        if (mCameraHandler != null) {
            mCameraHandler.setZoomLevel(zoomLevel);
        }
    }

    /**
     * Bound to the camera thread's Looper because it is built inside CameraThread.run() after
     * Looper.prepare(); its public methods may be called from any thread and only enqueue
     * messages.
     */
    private class CameraHandler extends Handler {
        private static final int MSG_STOP = 1;
        private static final int MSG_GET_CAMERA = 2;
        private static final int MSG_START_PREVIEW = 3;
        private static final int MSG_CHANGE_RESOLUTION = 4;
        private static final int MSG_TOGGLE_LIGHT = 5;
        private static final int MSG_SET_ZOOM_LEVEL = 6;

        private CameraThread mThread;

        public CameraHandler(CameraThread thread) {
            mThread = thread;
        }

        public void getCamera() {
            sendEmptyMessage(MSG_GET_CAMERA);
        }

        public void startPreview(final SurfaceTexture st) {
            // The SurfaceTexture travels in msg.obj and is cast back in handleMessage.
            sendMessage(obtainMessage(MSG_START_PREVIEW, st));
        }

        public void changeResolution(int cx, int cy) {
            // Width goes in arg1 and height in arg2.
            sendMessage(obtainMessage(MSG_CHANGE_RESOLUTION, cx, cy));
        }

        public void setZoomLevel(int zoomLevel) {
            // Only arg1 is used; arg2 is a filler.
            sendMessage(obtainMessage(MSG_SET_ZOOM_LEVEL, zoomLevel, 0));
        }

        public void toggleLight() {
            sendEmptyMessage(MSG_TOGGLE_LIGHT);
        }

        public void stopPreview() {
            sendEmptyMessage(MSG_STOP);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.get().method();
            Log.get().d("Msg: " + msg.what);
            if (msg.what == MSG_STOP) {
                // The camera is released before the looper quits, so it is freed on the thread
                // that opened it.
                mThread.stopPreview();
                synchronized (this) {
                    notifyAll();
                }
                // Quitting drops any messages still queued behind this one and lets
                // CameraThread.run() return from Looper.loop().
                Looper.myLooper().quit();
                mThread = null;
            } else if (msg.what == MSG_GET_CAMERA) {
                mThread.allocateCamera();
            } else if (msg.what == MSG_START_PREVIEW) {
                mThread.startPreview((SurfaceTexture)msg.obj);
            } else if (msg.what == MSG_CHANGE_RESOLUTION) {
                mThread.changeResolution(msg.arg1, msg.arg2);
            } else if (msg.what == MSG_SET_ZOOM_LEVEL) {
                mThread.setZoom(msg.arg1);
            } else if (msg.what == MSG_TOGGLE_LIGHT) {
                mThread.toggleLightMode();
            }
        }
    }

    /**
     * Owns the Camera; apart from getHandler, which the creating thread calls, its methods are
     * reached through CameraHandler messages and so run on this thread.
     */
    private class CameraThread extends Thread {
        /**
         * Up to 10 open attempts with a 200 ms sleep after each failure, so about 2 seconds before
         * giving up.
         */
        private static final int OPEN_CAMERA_RETRY_MAX = 10;
        private static final long INTERVAL_OPEN_CAMERA = 200;

        /**
         * Guards mHandler and mIsRunning while run() starts and finishes, and is the monitor
         * getHandler waits on.
         */
        private final Object mSync = new Object();
        private Camera mCamera;
        /**
         * True between handler creation and the looper's exit; the camera operations check it and
         * skip their work once it is false.
         */
        private volatile boolean mIsRunning = false;
        private CameraHandler mHandler;

        public CameraHandler getHandler() {
            synchronized (mSync) {
                try {
                    // The loop re-checks after each wakeup; an interrupt ends the wait early, and
                    // null can then be returned.
                    while (mHandler == null) {
                        mSync.wait();
                    }
                } catch (InterruptedException e) {
                    Log.get().e(e);
                }
            }
            return mHandler;
        }

        @Override
        public void run() {
            Log.get().method();
            // Must come before the handler is created, since the handler binds to this thread's
            // Looper.
            Looper.prepare();
            synchronized (mSync) {
                mHandler = new CameraHandler(this);
                mIsRunning = true;
                // Wakes the thread blocked in getHandler.
                mSync.notify();
            }
            Log.get()
                    .d("========================== CameraThread:started ==========================");
            // Blocks here handling messages until MSG_STOP quits the looper.
            Looper.loop();
            Log.get()
                    .d("========================== CameraThread:finished==========================");
            // Clears the state after the loop ends so later checks of mIsRunning see the thread as
            // stopped.
            synchronized (mSync) {
                mHandler = null;
                mIsRunning = false;
                mSync.notify();
            }
        }

        private void allocateCamera() {
            Log.get().method();
            // The capability probe opens and releases cameras itself, so it runs before the camera
            // is opened for use.
            configure();

            // Release camera forcibly when not released
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            // Can be null if every open attempt failed.
            mCamera = getCameraInstance();
            // Subscribers learn of success or failure through the event flag.
            if (mIsRunning) {
                if (mCamera == null) {
                    mEventBus.post(new CameraAllocatedEvent(false));
                } else {
                    mEventBus.post(new CameraAllocatedEvent(true));
                }
            } else {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }

        public void configure() {
            Log.get().method();
            // RuntimeException from Camera.open is caught here, so a failed probe is logged
            // instead of ending the looper thread.
            try {
                Context context = ApplicationLive.getContext();
                YTAppData appData = YTAppData.load();

                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

                // Generate stream code
                if (appData.mStreamCode == null) {
                    // Made once, only when no code is stored yet: the current time in milliseconds
                    // followed by an underscore.
                    appData.mStreamCode = Calendar.getInstance().getTimeInMillis() + "_";
                    appData.save();
                }

                // Check the camera supported resolutions
                if (appData.mAppVersion == null || !appData.mAppVersion.equals(info.versionName)) {
                    // Camera 1, when the device has one, is probed before camera 0. If either open
                    // throws, the rest of the block is skipped and the version is not stored, so the
                    // probe is retried on the next allocation.
                    if (Camera.getNumberOfCameras() > 1) {
                        getCameraResolution(1);
                    }
                    getCameraResolution(0);

                    appData.mAppVersion = info.versionName;
                    appData.save();

                    // Stored AVC data on YTCamera is cleared each time the capabilities are probed
                    // again.
                    YTCamera camera = YTCamera.load();
                    camera.clearAvccData();
                    camera.save();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.get().e("Could not get package information.");
            } catch (RuntimeException e) {
                Log.get().e(e);
            }
        }

        /**
         * Opens the camera briefly and maps its supported sizes to stream formats by height. It
         * stores those sizes, matching preview sizes, zoom and flash support for this camera id in
         * YTCamera. It throws if the open fails; otherwise it returns true.
         */
        private boolean getCameraResolution(int cameraId) throws RuntimeException {
            Log.get().method();
            Camera cam = Camera.open(cameraId);
            Camera.Parameters parameters = cam.getParameters();

            Map<YTLiveStream.FORMAT_ID, YTLiveStream.StreamSize> supportedVideoSizes = new HashMap<YTLiveStream.FORMAT_ID, YTLiveStream.StreamSize>();

            List<Camera.Size> sizeVideo = parameters.getSupportedVideoSizes();
            List<Camera.Size> sizePreview = parameters.getSupportedPreviewSizes();
            // The camera is released as soon as the two size lists are read.
            cam.release();

            // A null video list means the video sizes are the preview sizes.
            for (Camera.Size camSize : sizeVideo != null ? sizeVideo : sizePreview) {
                YTLiveStream.StreamSize newSupportedStreamSize = new YTLiveStream.StreamSize();
                newSupportedStreamSize.mWidth = camSize.width;
                newSupportedStreamSize.mHeight = camSize.height;

                Log.get()
                        .d(">>>>>>" + newSupportedStreamSize.mHeight + "x"
                                + newSupportedStreamSize.mWidth);

                // Only heights 240, 360, 480, 720 and 1080 map to a format; other heights are
                // ignored, and width never chooses the format.
                switch (newSupportedStreamSize.mHeight) {
                    case 240:
                        setResolution(newSupportedStreamSize, supportedVideoSizes,
                                YTLiveStream.FORMAT_ID.F0240E0300);
                        break;

                    case 360:
                        setResolution(newSupportedStreamSize, supportedVideoSizes,
                                YTLiveStream.FORMAT_ID.F0360E0400);
                        break;

                    case 480:
                        setResolution(newSupportedStreamSize, supportedVideoSizes,
                                YTLiveStream.FORMAT_ID.F0480E0500);
                        break;

                    case 720:
                        setResolution(newSupportedStreamSize, supportedVideoSizes,
                                YTLiveStream.FORMAT_ID.F0720E1500);
                        break;

                    case 1080:
                        setResolution(newSupportedStreamSize, supportedVideoSizes,
                                YTLiveStream.FORMAT_ID.F1080E3000);
                        break;

                    default:
                        break;
                }
            }

            YTCamera ytCamera = YTCamera.load();
            for (YTLiveStream.FORMAT_ID format : YTLiveStream.FORMAT_ID.values()) {
                // A format with no matching size gives null here, and null is then stored as both
                // its camera and preview resolution.
                YTLiveStream.StreamSize streamSize = supportedVideoSizes.get(format);

                // Set supported resolution to ytCamera
                ytCamera.setCameraResolution(streamSize, format, cameraId);
                ytCamera.setPreviewResolution(getPreviewSize(streamSize, sizePreview), format,
                        cameraId);
            }

            // Set zoom support information to ytCamera
            ytCamera.setHasZoom(parameters.isZoomSupported(), cameraId);
            // Without zoom support the maximum zoom is stored as 0.
            if (parameters.isZoomSupported()) {
                ytCamera.setMaxZoom(parameters.getMaxZoom(), cameraId);
            } else {
                ytCamera.setMaxZoom(0, cameraId);
            }

            // Set flash light information to ytCamera
            if (cameraId == 0 && parameters.getFlashMode() != null) {
                List<String> list = parameters.getSupportedFlashModes();
                if (list != null) {
                    if (list.size() > 1) {
                        ytCamera.setHasFlashLight(true);
                    }
                }
            }

            ytCamera.save();

            return true;
        }

        /**
         * Keeps one size per format. The first size seen is stored until something replaces it:
         * 320x240 for 240, 640x480 for 480, and a wider size for the other heights. Example for
         * 720: 960x720 then 1280x720 keeps 1280x720.
         */
        private void setResolution(YTLiveStream.StreamSize newSupportedStreamSize,
                Map<YTLiveStream.FORMAT_ID, YTLiveStream.StreamSize> supportedVideoSizes, YTLiveStream.FORMAT_ID formatId) {
            YTLiveStream.StreamSize supportedStreamSize;

            if (supportedVideoSizes.containsKey(formatId)) {
                supportedStreamSize = supportedVideoSizes.get(formatId);
                if (newSupportedStreamSize.mHeight == 240) {
                    if (newSupportedStreamSize.mWidth == 320) {
                        supportedVideoSizes.put(formatId, newSupportedStreamSize);
                    }
                } else if (newSupportedStreamSize.mHeight == 480) {
                    if (newSupportedStreamSize.mWidth == 640) {
                        supportedVideoSizes.put(formatId, newSupportedStreamSize);
                    }
                } else if (supportedStreamSize.mWidth < newSupportedStreamSize.mWidth) {
                    supportedVideoSizes.put(formatId, newSupportedStreamSize);
                }
            } else {
                supportedVideoSizes.put(formatId, newSupportedStreamSize);
            }
        }

        // Get the greatest common divisor
        private long gcd(long num, long denom) {
            // Euclid's algorithm: gcd(1920, 1080) is 120, giving the ratio 16:9. With denom 0 it
            // returns num.
            return (denom != 0) ? gcd(denom, num % denom) : num;
        }

        // Get suitable Preview size from supported list
        private YTLiveStream.StreamSize getPreviewSize(
                YTLiveStream.StreamSize streamSize, List<Camera.Size> sizePreview) {
            YTLiveStream.StreamSize expectSize = null;

            if (streamSize != null) {
                // Get Aspect
                long divisor = gcd(streamSize.mWidth, streamSize.mHeight);
                // Reduces the stream size to its aspect ratio, e.g. 1280x720 with gcd 80 gives 16
                // by 9.
                int width = (int)(streamSize.mWidth / divisor);
                int height = (int)(streamSize.mHeight / divisor);

                // Find suitable preview size
                Camera.Size previewSize = null;
                // An exact size match ends the search; otherwise the widest preview size with the
                // same reduced ratio is kept.
                for (Camera.Size s : sizePreview) {
                    if (streamSize.mHeight == s.height && streamSize.mWidth == s.width) {
                        previewSize = s;
                        break;
                    }

                    divisor = gcd(s.width, s.height);
                    if (width == (int)(s.width / divisor) && height == (int)(s.height / divisor)) {
                        if (previewSize == null) {
                            previewSize = s;
                        } else if (previewSize.width < s.width) {
                            previewSize = s;
                        }
                    }
                }

                if (previewSize != null) {
                    expectSize = new YTLiveStream.StreamSize();
                    // A match 480 or less in height becomes 640x480, e.g. a 320x240 stream
                    // matching 320x240 exactly gets 640x480; with no match the result stays null.
                    if (previewSize.height > 480) {
                        expectSize.mWidth = previewSize.width;
                        expectSize.mHeight = previewSize.height;
                    } else {
                        expectSize.mWidth = 640;
                        expectSize.mHeight = 480;
                    }
                }
            }

            return expectSize;
        }

        /** A safe way to get an instance of the Camera object. */
        public Camera getCameraInstance() {
            Camera c = null;
            Log.get().method();
            YTCamera ytCamera = YTCamera.load();

            // Each failed open is logged, then retried after a 200 ms sleep; the retries stop
            // early once the thread is no longer running.
            for (int i = 0; i < OPEN_CAMERA_RETRY_MAX; i++) {
                try {
                    // Opens the camera selected in YTCamera.mCurrentCamera, not a fixed id.
                    c = Camera.open(ytCamera.mCurrentCamera);
                    Camera.Parameters p = c.getParameters();

                    // Set Auto focus Mode
                    if (p.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        // Continuous video focus is set only if the device lists it.
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                    c.setParameters(p);

                    c.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            Log.get().e("Camera returned an error. Error: " + error);
                        }
                    });

                    break;
                } catch (RuntimeException e) {
                    Log.get().e("Camera is used by another process. Try#" + i);
                    try {
                        sleep(INTERVAL_OPEN_CAMERA);
                        if (!mIsRunning) {
                            return c;
                        }
                    } catch (InterruptedException e2) {
                        Log.get().d("Retry to open the camera device.");
                    }
                }
            }
            return c;
        }

        private void startPreview(final SurfaceTexture st) {
            Log.get().method();
            if (mIsRunning && mCamera != null) {
                try {
                    // Stopping first lets a new texture replace one already attached; failures are
                    // only logged.
                    mCamera.stopPreview();
                    mCamera.setPreviewTexture(st);
                    mCamera.startPreview();
                } catch (RuntimeException e) {
                    Log.get().e(e);
                } catch (IOException e) {
                    Log.get().e(e);
                }
            }
        }

        private void changeResolution(int cx, int cy) {
            Log.get().method();
            if (mIsRunning && mCamera != null) {
                try {
                    // The size is changed between stop and start; if setParameters throws, the
                    // exception is logged and the preview stays stopped.
                    mCamera.stopPreview();
                    Camera.Parameters params = mCamera.getParameters();
                    params.setPreviewSize(cx, cy);
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                } catch (Exception e) {
                    Log.get().e(e);
                }
            }
        }

        private void toggleLightMode() {
            Log.get().method();
            if (mIsRunning && mCamera != null) {
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    if (params.getSupportedFlashModes() != null) {
                        // Toggles between torch and off; any mode other than torch switches to
                        // torch.
                        if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }

                        mCamera.setParameters(params);
                    }
                } catch (RuntimeException e) {
                    Log.get().e(e);
                }

                // The event is posted while the camera is held even when it lists no flash modes
                // or setting the mode failed.
                mEventBus.post(new ToggleLightEvent());
            }
        }

        private void setZoom(int zoomLevel) {
            Log.get().method();
            if (mIsRunning && mCamera != null) {
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    // The level is passed through unchecked; any exception from applying it is
                    // only logged.
                    params.setZoom(zoomLevel);
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    Log.get().e(e);
                }
            }
        }

        private void stopPreview() {
            Log.get().method();
            // Does nothing when no camera is held.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Posted after each allocation; mSuccess is false when no camera could be opened.
     */
    public static final class CameraAllocatedEvent {
        public final boolean mSuccess;

        public CameraAllocatedEvent(boolean success) {
            mSuccess = success;
        }
    }

    /**
     * Posted after each toggle attempt while a camera is held; it carries no data.
     */
    public static final class ToggleLightEvent {
        public ToggleLightEvent() {

        }
    }
}
