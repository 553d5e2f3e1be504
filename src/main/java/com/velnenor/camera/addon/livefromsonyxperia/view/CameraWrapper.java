package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream.FORMAT_ID;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream.StreamSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the Camera.
 */
public class CameraWrapper implements TextureView.SurfaceTextureListener {

    /**
     * Maximum number of retries before we declare the device as busy.
     */
    public static final int  OPEN_CAMERA_RETRY_MAX = 10;

    /**
     * Interval between open() retries in ms.
     */
    public static final long INTERVAL_OPEN_CAMERA  = 200;
    private Camera           mCamera;




    /**
     * Creates a new CameraWrapper.
     */
    public CameraWrapper() {
        Log.get().method();
        configure();
    }

    /**
     * Configure the camera preview size based on running and available resolutions.
     */
    public void configure() {
        Log.get().method();

        try {
            Context context = ApplicationLive.getContext();
            YTAppData data = YTAppData.load();

            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), 0);

            // The probe runs only when the stored version is missing or differs from the installed
            // versionName, so sizes are measured once per installed version. The front camera is
            // probed only when the device has a second camera. If either probe throws, the version
            // is not saved and the probe runs again on the next configure().
            if (data.mAppVersion == null || !data.mAppVersion.equals(packageInfo.versionName)) {
                if (Camera.getNumberOfCameras() > 1) {
                    getCameraResolution(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                getCameraResolution(Camera.CameraInfo.CAMERA_FACING_BACK);
                data.mAppVersion = packageInfo.versionName;
                data.save();
            }
        } catch (NameNotFoundException e) {
            Log.get().e("Could not get package information.");
        } catch (RuntimeException e) {
            Log.get().e(e);
        }
    }

    /**
     * Get the camera resolution.
     *
     * @param cameraId the camera id/type.
     * @return success flag.
     * @throws RuntimeException the camera does not exist.
     */
    private boolean getCameraResolution(int cameraId) throws RuntimeException {
        Log.get().method();
        boolean success = true;

        // Camera.open throws a RuntimeException when the camera is absent or busy. That exception
        // propagates to configure(), which catches it.
        final Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Map<FORMAT_ID, StreamSize> resList = new HashMap<FORMAT_ID, StreamSize>();
        List<Camera.Size> sizeList = parameters.getSupportedVideoSizes();
        List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();

        // Just get the resolution. We do not need to wait the camera.
        camera.release();

        // Only video sizes with heights 240, 360, 480, 720 and 1080 are kept. Every other height
        // is dropped. The log prints height before width. A null video list means the video sizes
        // are the preview sizes.
        for (Camera.Size size : sizeList != null ? sizeList : previewList) {
            StreamSize newSize = new StreamSize();
            newSize.mWidth = size.width;
            newSize.mHeight = size.height;
            Log.get().d(">>>>>>" + newSize.mHeight + "x" + newSize.mWidth);

            switch (newSize.mHeight) {
                case 240:
                    setResolution(newSize, resList, FORMAT_ID.F0240E0300);
                    break;

                case 360:
                    setResolution(newSize, resList, FORMAT_ID.F0360E0400);
                    break;

                case 480:
                    setResolution(newSize, resList, FORMAT_ID.F0480E0500);
                    break;

                case 720:
                    setResolution(newSize, resList, FORMAT_ID.F0720E1500);
                    break;

                case 1080:
                    setResolution(newSize, resList, FORMAT_ID.F1080E3000);
                    break;

                default:
                    break; // do nothing
            }
        }

        YTCamera data = YTCamera.load();

        // Every FORMAT_ID is written, even one with no matching video size. Such a format stores a
        // null camera size and a null preview size, because getPreviewSize returns null for a null
        // size.
        for (FORMAT_ID f : FORMAT_ID.values()) {
            StreamSize size = resList.get(f);
            data.setCameraResolution(size, f, cameraId);
            data.setPreviewResolution(getPreviewSize(size, previewList), f, cameraId);
        }

        data.setHasZoom(parameters.isZoomSupported(), cameraId);
        if (parameters.isZoomSupported()) {
            data.setMaxZoom(parameters.getMaxZoom(), cameraId);
        } else {
            data.setMaxZoom(0, cameraId);
        }

        // Only the back camera can set the flash flag here, and it is never cleared here. More
        // than one supported mode counts as having a flash.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                && parameters.getFlashMode() != null) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.size() > 1) {
                data.setHasFlashLight(true);
            }
        }

        data.save();

        return success;
    }

    /**
     * Set the new stream size resolution of the camera
     */
    private void setResolution(StreamSize newSize,
                               Map<FORMAT_ID, StreamSize>  resList,
                               FORMAT_ID formatId) {
        // The first size seen for a format is kept unless a later one qualifies. At height 240 a
        // 320-wide size replaces it, and at 480 a 640-wide size does. At other heights the wider
        // size wins, e.g. 960x720 then 1280x720 keeps 1280x720.
        if (resList.containsKey(formatId)) {
            StreamSize old = resList.get(formatId);
            boolean addSize = false;

            if (newSize.mHeight == 240) {
                if (newSize.mWidth == 320) {
                    addSize = true;
                }

            } else if (newSize.mHeight == 480) {
                if (newSize.mWidth == 640) {
                    addSize = true;
                }

            } else if (old.mWidth < newSize.mWidth) {
                addSize = true;
            }

            if (addSize) {
                resList.put(formatId, newSize);
            }

        } else {
            resList.put(formatId, newSize);
        }


    }

    /**
     * Get the greatest common divisor, Euclid algorithm.
     *
     * @param a dividend.
     * @param b divisor.
     * @return the greatest common divisor.
     */
    private long gcd(long a, long b) {
        // Example: gcd(640, 480) -> gcd(480, 160) -> gcd(160, 0) = 160. If b is 0, the result is
        // a.
        return b != 0 ? gcd(b, a % b) : a;
    }

    /**
     * Get the nearest preview size regarding to the camera resolution.
     *
     * @param cameraSize the camera stream size.
     * @param previews   the list of preview sizes.
     * @return the preview size or null.
     */
    private StreamSize getPreviewSize(StreamSize cameraSize, List<Camera.Size> previews) {
        StreamSize previewSize = null;

        if (cameraSize != null) {
            Camera.Size tempPreview = null;
            int heightP = 480;
            int widthP = 640;

            // Reduces the size to its aspect ratio, e.g. 1280x720 / 80 = 16:9. That matches a
            // 1920x1080 preview, since 1920x1080 / 120 = 16:9.
            long divisor = gcd(cameraSize.mWidth, cameraSize.mHeight);
            int ratioWidth = (int) (cameraSize.mWidth / divisor);
            int ratioHeight = (int) (cameraSize.mHeight / divisor);

            for (Camera.Size size : previews) {
                if (cameraSize.mHeight == size.height && cameraSize.mWidth == size.width) {
                    // the best situation
                    tempPreview = size;
                    break;
                }

                // Same proportions
                long previewDivisor = gcd(size.width, size.height);
                int previewRatioWidth = (int) (size.width / previewDivisor);
                int previewRatioHeight = (int) (size.height / previewDivisor);

                if (ratioWidth == previewRatioWidth && ratioHeight == previewRatioHeight) {
                    // A preview size more close to the stream size. The width must be the bigger one.
                    if (tempPreview == null || tempPreview.width < size.width) {
                        tempPreview = size;
                    }
                }
            }

            // With no exact or same-ratio match the result stays null.
            if (tempPreview != null) {
                previewSize = new StreamSize();

                // Any chosen preview 480 high or less becomes 640x480, whatever its ratio. For
                // example, a matched 854x480 is reported as 640x480.
                if (tempPreview.height <= 480) {
                    // the minimum preview size is 640 x 480.
                    previewSize.mHeight = heightP; // standard 480p
                    previewSize.mWidth = widthP; // 4:3

                } else {
                    previewSize.mHeight = tempPreview.height;
                    previewSize.mWidth = tempPreview.width;
                }
            }
        }

        return previewSize;
    }

    /**
     * Setup the camera preview.
     *
     * @param displayRotation current rotation value of the screen. (Display degree values like 0,90,180,270)
     * @param surface         the surface to set on the rendering.
     * @param changeCamera    if it is time to change camera (front or back camera).
     */
    public synchronized void setup(int displayRotation, SurfaceTexture surface, boolean changeCamera) {
        Log.get().method();
        YTCamera ytCamera = YTCamera.load();

        // The old camera is released first, so a new one is opened below. The save must happen
        // before that, because getCameraInstance reloads YTCamera to read mCurrentCamera.
        if (changeCamera) {
            release();
            if (ytCamera.mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                ytCamera.mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                ytCamera.mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            ytCamera.save();
        }

        if (mCamera == null) {
            mCamera = getCameraInstance();
        }

        // mCamera is still null here if every open attempt failed.
        if (mCamera != null) {
            int rotation =
                    getCameraDisplayOrientation(displayRotation, ytCamera.mCurrentCamera);
            mCamera.setDisplayOrientation(rotation);

            try {
                mCamera.setPreviewTexture(surface);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                Log.get().e("Camera is not available.");
            }
        } else {
            Log.get().e("Camera is not available.");
        }
    }

    /**
     * Get an instance of the Camera object.
     *
     * @return the camera instance.
     */
    public synchronized Camera getCameraInstance() {
        Log.get().method();
        Camera camera = null;
        YTCamera data = YTCamera.load();

        // Up to 10 tries, 200 ms apart, gives about 2 s at most. wait() needs this object's
        // monitor, which the synchronized method holds. The monitor is released during the pause,
        // so other synchronized methods can run.
        for (int index = 0; index < OPEN_CAMERA_RETRY_MAX; index++) {
            try {
                camera = Camera.open(data.mCurrentCamera);
                Camera.Parameters parameters = camera.getParameters();
                // Metering areas are set only when continuous video focus is supported.
                // Camera.Area rects use a -1000..1000 space, so (800,-1000)-(1000,-800) is the
                // top-right corner. Weights range from 1 to 1000.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        // create a weight list
                        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();

                        // Center Rule
                        Rect areaRect1 = new Rect(-100, -100, 100, 100); // specify an area in center of image
                        meteringAreas.add(new Camera.Area(areaRect1, 600)); // set weight to 60%

                        Rect areaRect2 = new Rect(800, -1000, 1000, -800); // specify an area in upper right of image
                        meteringAreas.add(new Camera.Area(areaRect2, 400)); // set weight to 40%
                        parameters.setMeteringAreas(meteringAreas);
                    }
                }
                camera.setParameters(parameters);
                break;
            } catch (RuntimeException e) {
                Log.get().e("Camera is used by another process. Try#" + index);

                try {
                    wait(INTERVAL_OPEN_CAMERA); // wait 200ms
                } catch (InterruptedException e1) {
                    Log.get().d("Retry to open the camera device.");
                }
            }
        }

        // Null if Camera.open never succeeded.
        return camera;
    }

    /**
     * rotation is in degrees (0, 90, 180, 270). Front example: orientation 270 with rotation 0
     * gives 270, then the mirror turns it into 90. Back example: orientation 90 with rotation 90
     * gives (90-90+360)%360 = 0. Adding 360 keeps the value non-negative.
     */
    private int getCameraDisplayOrientation(int rotation, int cameraId) {
        Log.get().method();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - rotation + 360) % 360;
        }
        return result;
    }

    /**
     * Release the camera.
     */
    public synchronized  void release() {
        Log.get().method();
        // Preview is stopped before release. Nulling mCamera makes the next setup() open a camera
        // again, and a second call does nothing.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.get().method();
        // This only attaches the texture to an already open camera. It does not open the camera or
        // start the preview.
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
            } catch (IOException e) {
                Log.get().e(e);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.get().method();
        // No camera call is made here, so the camera keeps its preview target until release().
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        Log.get().method();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Get the camera instance.
     *
     * @return instance of Camera.
     */
    public synchronized Camera getCamera() {
        return this.mCamera;
    }

    /**
     * Has light flash.
     *
     * @return has light flash.
     */
    public synchronized boolean hasLight() {
        Log.get().method();
        boolean success = false;

        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                if (parameters != null && parameters.getFlashMode() != null) {
                    List<String> flashModes = parameters.getSupportedFlashModes();

                    // Any supported mode other than a lone "off" counts as a light.
                    if (flashModes != null && !flashModes.isEmpty()
                            && !(flashModes.size() == 1
                            && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                        success = true;
                    }
                }

            } catch (RuntimeException e) {
                Log.get().e(e);
            }
        }

        return success;
    }

    /**
     * Toggle light mode.
     *
     * @return accepted operation.
     */
    public synchronized boolean toggleLightMode() {
        Log.get().method();
        boolean success = false;

        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                if (parameters.getSupportedFlashModes() != null) {
                    // Returns true when the torch is switched off or on. A null flash mode
                    // throws, which is caught below and yields false.
                    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        success = true;

                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        success = true;
                    }

                    mCamera.setParameters(parameters);
                }


            } catch (RuntimeException e) {
                Log.get().e(e);
                success = false;
            }
        }

        return success;
    }

    /**
     * Change the resolution of the camera preview.
     *
     * @return the preview size modified.
     */
    public synchronized StreamSize changeCameraResolution() {
        Log.get().method();
        YTCamera data = YTCamera.load();
        StreamSize previewSize = data.getPreviewSize();

        if (previewSize != null && mCamera != null) {
            try {
                // The size is changed between stopPreview and startPreview. Any RuntimeException
                // makes this return null.
                mCamera.stopPreview();
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(previewSize.mWidth, previewSize.mHeight);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            } catch (RuntimeException e) {
                Log.get().e(e);
                previewSize = null;
            }
        }

        return previewSize;
    }
}
