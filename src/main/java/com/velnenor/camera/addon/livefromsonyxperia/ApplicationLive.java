package com.velnenor.camera.addon.livefromsonyxperia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnenor.camera.addon.livefromsonyxperia.model.AccountModel;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastHistoryModel;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminderModel;
import com.velnenor.camera.addon.livefromsonyxperia.model.Model;

import java.util.ArrayList;

/**
 * The application: keeps the context and the data model for the static accessors every class
 * uses.
 */
public class ApplicationLive extends Application {

    private static final String[] MINIMUM_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private static final String[] REMINDER_FEATURE_PERMISSIONS = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS,
    };

    private static Context sContext;

    private static Model sModel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the model is built: the models read the context while they are created.
        sContext = getApplicationContext();
        sModel = new Model(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    public static AccountModel getAccountModel() {
        return sModel.getAccountModel();
    }

    public static BroadcastReminderModel getNotificationModel() {
        return (BroadcastReminderModel) sModel.getDatabaseManager()
                .getModel(BroadcastReminderModel.TABLE_NAME);
    }

    public static BroadcastHistoryModel getBroadcastHistoryModel() {
        return (BroadcastHistoryModel) sModel.getDatabaseManager()
                .getModel(BroadcastHistoryModel.TABLE_NAME);
    }

    /**
     * Decrypts data encrypted by the account model.
     */
    public static String getPlainData(String encriptedData) {
        return getAccountModel().getPlainData(encriptedData);
    }

    /**
     * Clears the user's account information and broadcast history.
     */
    public static void logout() {
        Model.resetUser();
    }

    public static void deleteAccountInformation() {
        getAccountModel().deleteAccountInformation();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The permissions the camera, microphone and storage need that are not granted yet.
     */
    public static ArrayList<String> checkMinimumPermission() {
        return getMissingPermissions(MINIMUM_PERMISSIONS);
    }

    /**
     * The permissions the SMS and contact reminders need that are not granted yet.
     */
    public static ArrayList<String> checkReminderFeaturePermission() {
        return getMissingPermissions(REMINDER_FEATURE_PERMISSIONS);
    }

    private static ArrayList<String> getMissingPermissions(String[] permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (sContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
