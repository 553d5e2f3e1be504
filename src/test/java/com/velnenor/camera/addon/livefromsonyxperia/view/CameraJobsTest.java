package com.velnenor.camera.addon.livefromsonyxperia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.sonyericsson.psm.sysmonservice.ISysmonActionService;
import com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback;
import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.StandIns;
import com.velnenor.camera.addon.livefromsonyxperia.Start;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.receiver.ThermalAlertReceiverL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs camera controls, gallery, thermal protection, idle timeout and mode selector, taken from the program's start as Start does it, behind the closing-down dialog
 * 205 (never its OK). Going live uses the device's encoders as LiveJobsTest sets them up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land",
        shadows = {LiveJobsTest.ShadowCameraEncoder.class, LiveJobsTest.ShadowSentBytes.class,
                LiveJobsTest.ShadowMp4Muxer.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
    private ActivityController<ActivityMain> mController;
    private FragmentHome mHome;
    /** The callback the app registered with the device's sysmon service. */
    private ISysmonActionServiceCallback mThermal;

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
        Start.storeUser();
        // The back camera has a torch; the front one films 16:9 at 960x540 and zooms less.
        Camera.Parameters back = parameters(Camera.CameraInfo.CAMERA_FACING_BACK);
        back.set("flash-mode-values", "off,torch");
        back.set("flash-mode", "off");
        Camera.Parameters front = parameters(Camera.CameraInfo.CAMERA_FACING_FRONT);
        front.set("preview-size-values", "960x540,640x480,320x240");
        front.set("max-zoom", "4");
        // The encoders and the microphone (as in LiveJobsTest), the gallery's MediaStore.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
        Robolectric.setupContentProvider(LiveJobsTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The sysmon service with its thermal library, as the device has them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemSharedLibraryName(ThermalAlertReceiverL.THERMAL_LIBRARY_NAME);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ThermalAlertReceiverL.PACKAGE_THERMAL_STATUS_CHANGE,
                        ThermalAlertReceiverL.CLASS_THERMAL_STATUS_CHANGE),
                new ISysmonActionService.Stub() {
                    @Override
                    public int getThermalLevel() {
                        return ThermalAlertReceiverL.THERM_NORMAL;
                    }

                    @Override
                    public void registerCallback(ISysmonActionServiceCallback callback) {
                        mThermal = callback;
                    }

                    @Override
                    public void unregisterCallback(ISysmonActionServiceCallback callback) {
                        mThermal = null;
                    }
                });
    }

    @After
    public void tearDown() throws InterruptedException {
        if (mController != null) {
            mController.pause().stop().destroy();
            // EventBus (static) hands events of other threads to the main looper: let the last
            // ones arrive, as the next test's main looper starts empty.
            Start.settle();
        }
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    /** The parameters the camera of this id has now (the device keeps one set per camera). */
    private static Camera.Parameters parameters(int id) {
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /** Creates ActivityMain as the camera app does (home screen, the user stored). */
    private ActivityMain start() throws InterruptedException {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        mController = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        Start.settle();
        mHome = (FragmentHome) mController.get().getFragmentManager()
                .findFragmentByTag(ActivityMain.FRAGMENT_HOME_TAG);
        return mController.get();
    }

    /** A tap, past the half second the home screen lets pass between two. */
    private static void click(View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int keyCode) {
        mController.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private AlertDialog dialog(int id) {
        for (Fragment f : mController.get().getFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && f.getArguments().getInt(AlertDialogFragment.ID_TAG) == id
                    && ((AlertDialogFragment) f).getDialog().isShowing()) {
                return (AlertDialog) ((AlertDialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private void goLive() throws InterruptedException {
        click(mHome.mRecordButton);
        Start.waitFor(() -> YTBroadcast.load().mStatus == YTBroadcast.STATUS.LIVE && mHome.mStopLiveButton.isShown());
    }

    /**
     * What the last 20 audio frames of the recording carry: "sound" (the microphone's 0x11
     * samples, passed through by the encoder), "silence" (zeros), "mixed", or "none" yet.
     */
    private static String audio(Path flv) {
        List<byte[]> frames = new ArrayList<byte[]>();
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(flv));
            b.position(13); // FLV header and first tag size
            while (b.remaining() >= 11) {
                int type = b.get() & 0x1f;
                int size = (b.getShort() & 0xffff) << 8 | (b.get() & 0xff);
                b.position(b.position() + 7);
                if (b.remaining() < size + 4) {
                    break;
                }
                byte[] tag = new byte[size];
                b.get(tag).getInt();
                if (type == 8 && size > 2 && tag[1] == 1) { // AAC raw frame
                    frames.add(Arrays.copyOfRange(tag, 2, size));
                }
            }
        } catch (IOException e) {
            return "none";
        }
        if (frames.size() < 20) {
            return "none";
        }
        int silent = 0;
        for (byte[] frame : frames.subList(frames.size() - 20, frames.size())) {
            byte[] zeros = new byte[frame.length];
            silent += Arrays.equals(frame, zeros) ? 1 : 0;
        }
        return silent == 20 ? "silence" : silent == 0 ? "sound" : "mixed";
    }

    @Test
    public void cameraControls() throws Exception {
        start();
        // Light: the torch on, then off.
        assertTrue(mHome.mLightButton.isShown());
        click(mHome.mLightButton);
        Start.waitFor(() -> mHome.mLightButton.isEnabled());
        assertEquals("torch", parameters(0).getFlashMode());
        assertTrue(mHome.mLightButton.isSelected());
        click(mHome.mLightButton);
        Start.waitFor(() -> "off".equals(parameters(0).getFlashMode()) && mHome.mLightButton.isEnabled());

        // Volume keys zoom, within the camera's range, and show the zoom bar for a second.
        SeekBar zoomBar = (SeekBar) mHome.getView().findViewById(R.id.zoomBar);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        Start.waitFor(() -> parameters(0).getZoom() == 2);
        assertEquals(2, zoomBar.getProgress());
        assertEquals(1f, zoomBar.getAlpha(), 0f);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        Start.waitFor(() -> parameters(0).getZoom() == 0 && zoomBar.getProgress() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(zoomBar.getAnimation()); // fading out

        // Switch camera: the front one opened, its preview size set, no light, its zoom range.
        click(mHome.mChangeCameraButton);
        Start.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && mHome.mChangeCameraButton.isEnabled());
        // The camera thread sets the preview size after the button is enabled again.
        Start.waitFor(() -> parameters(1).getPreviewSize().width == 960);
        assertEquals(540, parameters(1).getPreviewSize().height);
        assertFalse(mHome.mLightButton.isShown());
        assertEquals(4, zoomBar.getMax());
        click(mHome.mChangeCameraButton);
        Start.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && mHome.mLightButton.isShown());

        // Mute, kept for the broadcast: the stream carries silence, then sound once unmuted live.
        click(mHome.mMicMuteButton);
        assertTrue(mHome.mMicMuteButton.isSelected());
        assertTrue(YTAppData.load().mIsMute);
        goLive();
        Path flv = StandIns.rtmp().recordings(YTLiveStream.load().getName()).get(0);
        Start.waitFor(() -> "silence".equals(audio(flv)));
        click(mHome.mMicMuteButton);
        Start.waitFor(() -> "sound".equals(audio(flv)));
        assertFalse(YTAppData.load().mIsMute);
    }

    /** Camera.open throws for a camera the device does not have, as on the device. */
    @Implements(Camera.class)
    public static class ShadowDeviceCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowDeviceCamera.class)
    public void oneCamera() throws Exception {
        // One camera, its video sizes its preview sizes (no list of their own): its sizes stored.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        parameters(0).set("preview-size-values", "1280x720,640x480");
        start();
        Start.waitFor(() -> YTCamera.load().getCameraWidth() == 1280);
    }

    /** A picture or film under this path of the external storage, as the camera saves it. */
    private static File media(String path, Uri collection, long taken) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        return file;
    }

    @Test
    public void gallery() throws Exception {
        // Nothing under DCIM yet (a screenshot elsewhere does not count): no gallery button.
        media("Pictures/Screenshots/shot.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3000);
        start();
        assertFalse(mHome.mButtonGallery.isShown());

        // A photo, the newest: its thumbnail; a tap opens the album on it.
        Bitmap thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        media("DCIM/100ANDRO/MOV_0001.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1000);
        media("DCIM/100ANDRO/DSC_0002.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2000);
        ComponentName album = new ComponentName("com.sonyericsson.album", "com.sonyericsson.album.Review");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(album);
        IntentFilter review = new IntentFilter("com.android.camera.action.REVIEW");
        review.addCategory(Intent.CATEGORY_DEFAULT);
        review.addDataType("image/*");
        pm.addIntentFilterForActivity(album, review);
        start();
        Start.waitFor(() -> mHome.mButtonGallery.isShown());
        assertTrue(mHome.mImageGalleryPhoto.isShown());
        assertFalse(mHome.mImageGalleryVideo.isShown());
        assertSame(thumbnail, ((BitmapDrawable) mHome.mImageGalleryPhoto.getDrawable()).getBitmap());
        click(mHome.mButtonGallery);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", opened.getAction());
        assertEquals("com.sonyericsson.album", opened.getPackage());
        assertEquals("image/jpeg", opened.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(opened.getData().toString()
                .replaceAll("/[0-9]+$", "")));

        // A newer film: the video badge; with no album for films, a viewer plays it.
        media("DCIM/100ANDRO/MOV_0003.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4000);
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        pm.addActivityIfNotPresent(player);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("video/*");
        pm.addIntentFilterForActivity(player, view);
        start();
        Start.waitFor(() -> mHome.mImageGalleryVideo.isShown());
        click(mHome.mButtonGallery);
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("video/mp4", opened.getType());
        assertTrue(opened.getData().toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void thermalProtection() throws Exception {
        ActivityMain main = start();
        goLive();
        String stream = YTLiveStream.load().getId();
        // The sysmon service warns: dialog 101.
        mThermal.onChangeThermalLevel(ThermalAlertReceiverL.THERM_WARNING);
        Start.waitFor(() -> dialog(101) != null);
        // It broadcasts the critical level: the stream stops, dialog 102; its OK ends the app.
        main.sendBroadcast(new Intent(ThermalAlertReceiverL.INTENT_THERMAL_STATUS_CHANGE)
                .putExtra(ThermalAlertReceiverL.INTENT_THERMAL_STATUS_CHANGE_EXTRA, ThermalAlertReceiverL.THERM_CRITICAL));
        Start.waitFor(() -> dialog(102) != null && mHome.mPauseMessage.isShown() && "inactive".equals(StandIns.api()
                .get("liveStreams", stream).getAsJsonObject("status").get("streamStatus").getAsString()));
        assertFalse(main.isFinishing());
        dialog(102).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void idleTimeout() throws Exception {
        // On the login screen (signed out), a touch two minutes in starts the three minutes again.
        YTUser user = YTUser.load();
        user.mToken = null;
        user.save();
        RuntimeEnvironment.getApplication().getSharedPreferences("gms_sign_in", 0).edit().clear().commit();
        ActivityMain main = start();
        assertNotNull(main.getFragmentManager().findFragmentByTag(ActivityMain.FRAGMENT_LOGIN_TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long now = SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(main.isFinishing());

        Start.storeUser();
        main = start();
        // A touch two minutes in starts the three minutes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        now = SystemClock.uptimeMillis();
        mHome.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(main.isFinishing());

        // While live it stays.
        main = start();
        goLive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(main.isFinishing());
    }

    @Test
    public void modeSelector() throws Exception {
        ActivityMain main = start();
        ViewGroup selector = main.mModeSelectorContainer;
        // Opens over the preview, the controls hidden; back closes it.
        click(main.findViewById(R.id.button_mode));
        assertTrue(selector.findViewWithTag(ActivityMain.MODE_NAME).isShown());
        assertFalse(mHome.mLightButton.isShown() || mHome.mRecordButton.isShown());
        main.onBackPressed();
        assertEquals(0, selector.getChildCount());
        assertTrue(mHome.mLightButton.isShown() && mHome.mRecordButton.isShown());

        // Picking this mode closes it.
        click(main.findViewById(R.id.button_mode));
        click(selector.findViewWithTag(ActivityMain.MODE_NAME));
        assertEquals(0, selector.getChildCount());
        assertTrue(mHome.mLightButton.isShown() && main.findViewById(R.id.button_mode).isShown());
        assertFalse(main.isFinishing());

        // Picking another mode leaves for it.
        click(main.findViewById(R.id.button_mode));
        click(selector.findViewWithTag(CapturingModeSelector.OTHER_MODE_NAME));
        assertTrue(main.isFinishing());
    }
}
