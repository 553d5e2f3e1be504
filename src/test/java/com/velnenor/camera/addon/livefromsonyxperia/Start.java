package com.velnenor.camera.addon.livefromsonyxperia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTAnalytics;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCategoryList;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The start (README, "Start"): does the host's part only. It sets up what the device gives (two
 * cameras, the "BC" provider, a Google account and Play services, the granted permissions),
 * starts the stand-ins of stubs/ with the server settings pointed at this machine (StandIns),
 * then creates ActivityMain as the camera app does, prints the texts on screen and writes a
 * screenshot next to the build's resources.ap_. Once with no stored user, once with one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLive.class, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String ACCOUNT = "host@example.com";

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
        device();
    }

    /**
     * EventBus keeps its default instance across tests, with the subscribers of earlier tests and a
     * main-thread poster waiting on what Robolectric dropped from their main looper: each test
     * gets a new bus.
     */
    public static void newBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** What the device gives; also used by ScreensTest. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        newBus();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // A back and a front camera, filming the sizes a phone's camera does, with zoom.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            Camera camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters(); // kept for this camera id
            parameters.set("video-size-values", "1920x1080,1280x720,640x480,640x360,320x240");
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480,640x360,320x240");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            camera.release();
        }
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = app.getResources().getInteger(R.integer.google_play_services_version);
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS);
        // The models cache statically; this run's store is new.
        YTUser.updateCache();
        YTAppData.updateCache();
        YTBroadcast.updateCache();
        YTLiveStream.updateCache();
        YTCamera.updateCache();
        YTAnalytics.updateCache();
        YTCategoryList.updateCache();
    }

    @Test
    public void withoutUser() throws Exception {
        start("start-without-user");
    }

    @Test
    public void withUser() throws Exception {
        storeUser();
        start("start-with-user");
    }

    /** Signed in earlier: the stored user, and the account Play services keep for the app. */
    public static void storeUser() {
        YTUser user = YTUser.load();
        user.mAccountName = ACCOUNT;
        user.mToken = "gms-" + ACCOUNT;
        user.save();
        RuntimeEnvironment.getApplication().getSharedPreferences("gms_sign_in", 0).edit()
                .putString("default_account", ACCOUNT).commit();
    }

    /**
     * Creates ActivityMain, lets the stand-ins answer, prints the screen and writes name.png (with
     * the dialogs over it) and name-screen.png (without), then closes the activity.
     */
    private static void start(String name) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                ActivityMain.class);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        settle();
        View screen = controller.get().getWindow().getDecorView();
        System.out.println("== " + name + ": screen");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        write(bitmap, name + "-screen");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("== " + name + ": dialog");
                printTexts(window);
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        write(bitmap, name);
        controller.pause().stop().destroy();
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        File png = new File(buildDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    /** Runs the main looper while the stand-ins answer on their threads. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 30 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    public static List<String> printTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        for (String text : texts) {
            System.out.println("   " + text.replace("\n", "\n   "));
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.isClickable() && view.getId() != View.NO_ID) {
            texts.add("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The build directory: where test_config.properties puts the resource package. */
    private static File buildDir() throws IOException {
        Properties config = new Properties();
        try (InputStream in = Start.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
