/*
 * Stores the account's broadcast, stream, camera, user, category, analytics and app-data objects
 * as encrypted JSON strings in shared preferences, plus one plain boolean flag. Each setter
 * serialises with Gson, encrypts and Base64-encodes through setData, then commits. Each getter
 * reverses this through getData and falls back to a new default object when nothing usable is
 * stored. getData and setData rebuild the same AES key from the package name and the application
 * name's hash, so values can only be read back while both stay the same.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.preference.PreferenceManager;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.preference.PreferenceModel;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data model which handles account preferences.
 */
public class AccountModel extends PreferenceModel {

    /**
     * Name under which PreferenceManager registers this model; Model.getAccountModel looks the
     * instance up by this value.
     */
    public static final String MODEL_NAME = "account";

    /**
     * Each of these names goes through getKey before use, giving one preference entry per stored
     * object.
     */
    private static final String BROADCAST = "broadcast";

    private static final String CAMERA = "camera";

    private static final String USER = "user";

    private static final String BROADCAST_CATEGORIES = "broadcastCategories";

    private static final String STREAM = "stream";

    private static final String GOOGLE_ANALYTICS = "googleAnalytics";

    private static final String APP_DATA = "appData";

    /**
     * Used both to turn the password and JSON into bytes and to rebuild the decrypted string, so
     * encryption and decryption see the same bytes.
     */
    private static final String CHAR_CODE = "UTF-8";

    /**
     * Stored as a plain boolean, unlike the other entries, which hold encrypted JSON.
     */
    private static final String CLOSING_DOWN_REACHED = "closingDownReached";

    /**
     * Constructor.
     * @param context the context.
     * @param manager the model manager.
     */
    public AccountModel(Context context, PreferenceManager manager) {
        super(context, manager);
    }

    /**
     * Serialise to JSON, encrypt through setData, then commit synchronously; setCategoryList,
     * setStream, setCamera, setUser, setAnalytics and setAppData follow the same steps under their
     * own keys.
     */
    public void setBroadcast(YTBroadcast broadcast) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(broadcast);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(BROADCAST), setData(jsonObject));
        editor.commit();
    }

    public void deleteBroadcast() {
        Log.get().method();

        // The analytics object is loaded, flagged and saved before the broadcast entry is removed,
        // so removing the broadcast always sets mNeverShare as well.
        YTAnalytics analytics = YTAnalytics.load();
        analytics.mNeverShare = true;
        analytics.save();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(getKey(BROADCAST));
        editor.commit();
    }

    /**
     * Never returns null. Missing title and category are filled in on the returned object only;
     * nothing is written back unless the caller calls setBroadcast.
     */
    public YTBroadcast getBroadcast() {
        Log.get().method();

        YTBroadcast broadcast;
        Gson gson = new Gson();
        // getData returns null when the key is absent or decryption fails, and Gson returns null
        // for null input, so both cases end in a fresh YTBroadcast.
        String json = getData(getPreferences().getString(getKey(BROADCAST), null));
        broadcast = gson.fromJson(json, YTBroadcast.class);
        if (broadcast == null) {
            broadcast = new YTBroadcast();
        }

        if (broadcast.mTitle == null) {
            String userName = YTUser.load().mUserName;

            if (userName == null) {
                userName = YTBroadcast.UNKNOWN_USER_NAME;
            }

            // Example: user "Ann" and suffix text "S" give "Ann S " followed by the first ten
            // characters of the formatted current time. This needs formatDate to return at least
            // ten characters, or substring throws.
            String broadCastTitle = userName + " "
                    + ApplicationLive.getContext().getResources().getString(
                            R.string.BROADCAST_TITLE_SUFFIX) + " "
                    + BroadcastClient.formatDate(Calendar.getInstance().getTimeInMillis())
                    .substring(0, 10);

            broadcast.mTitle = broadCastTitle;
        }

        // The first cached category wins. The fallback below is used only when the cached list is
        // empty.
        if (broadcast.mCategory == null) {
            broadcast.mCategory = new YTCategoryList.YTCategory();
            List<YTCategoryList.YTCategory> categories = YTCategoryList.load().getCategoryList();
            if (categories.size() > 0) {
                broadcast.mCategory =
                        categories.get(0);
            } else {
                // Fixed category id with an empty title, used when no category list has been
                // stored.
                broadcast.mCategory.mId = "24";
                broadcast.mCategory.mTitle = "";
            }
        }

        return broadcast;
    }

    public void setCategoryList(YTCategoryList categoryList) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(categoryList);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(BROADCAST_CATEGORIES), setData(jsonObject));
        editor.commit();
    }

    /**
     * Same read path as getBroadcast, but without extra defaults: a missing or unreadable entry
     * gives an empty YTCategoryList.
     */
    public YTCategoryList getCategoryList() {
        Log.get().method();

        YTCategoryList categoryList;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(BROADCAST_CATEGORIES),
                null));
        categoryList = gson.fromJson(json, YTCategoryList.class);
        if (categoryList == null) {
            categoryList = new YTCategoryList();
        }

        return categoryList;
    }

    public void deleteCategoryList() {
        Log.get().method();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(getKey(BROADCAST_CATEGORIES));
        editor.commit();
    }

    public void setStream(YTLiveStream stream) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(stream);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(STREAM), setData(jsonObject));
        editor.commit();
    }

    /**
     * Set closing down reached state.
     */
    public void setClosingDownReached() {
        // Uses apply, which writes to disk asynchronously, while every other write here uses the
        // blocking commit; later reads in this process still see the new value at once.
        Log.get().method();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putBoolean(getKey(CLOSING_DOWN_REACHED),true);
        editor.apply();
    }

    /**
     * Checks if closing down is reached.
     */
    public boolean isClosingDownReached() {
        Log.get().method();
        // Stays false until setClosingDownReached is called. deleteAccountInformation does not
        // reset this flag.
        return getPreferences().getBoolean(getKey(CLOSING_DOWN_REACHED),false);
    }

    /**
     * Missing or undecryptable data yields a new YTLiveStream, never null.
     */
    public YTLiveStream getStream() {
        Log.get().method();

        YTLiveStream stream;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(STREAM), null));
        stream = gson.fromJson(json, YTLiveStream.class);
        if (stream == null) {
            stream = new YTLiveStream();
        }

        return stream;
    }

    public void deleteStream() {
        Log.get().method();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(getKey(STREAM));
        editor.commit();
    }

    public void setCamera(YTCamera camera) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(camera);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(CAMERA), setData(jsonObject));
        editor.commit();
    }

    public void deleteCamera() {
        Log.get().method();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(getKey(CAMERA));
        editor.commit();
    }

    /**
     * Missing or undecryptable data yields a new YTCamera, never null.
     */
    public YTCamera getCamera() {
        Log.get().method();

        YTCamera camera;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(CAMERA), null));
        camera = gson.fromJson(json, YTCamera.class);
        if (camera == null) {
            camera = new YTCamera();
        }

        return camera;
    }

    public void setUser(YTUser user) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(user);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(USER), setData(jsonObject));
        editor.commit();
    }

    /**
     * Missing or undecryptable data yields a new YTUser, never null.
     */
    public YTUser getUser() {
        Log.get().method();

        YTUser user;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(USER), null));
        user = gson.fromJson(json, YTUser.class);
        if (user == null) {
            user = new YTUser();
        }

        return user;
    }

    public void deleteUser() {
        Log.get().method();

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(getKey(USER));
        editor.commit();
    }

    public void setAnalytics(YTAnalytics analytics) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(analytics);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(GOOGLE_ANALYTICS), setData(jsonObject));
        editor.commit();
    }

    /**
     * Missing or undecryptable data yields a new YTAnalytics, never null.
     */
    public YTAnalytics getAnalytics() {
        Log.get().method();

        YTAnalytics analytics;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(GOOGLE_ANALYTICS), null));
        analytics = gson.fromJson(json, YTAnalytics.class);
        if (analytics == null) {
            analytics = new YTAnalytics();
        }

        return analytics;
    }

    public void setAppData(YTAppData appData) {
        Log.get().method();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(appData);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(getKey(APP_DATA), setData(jsonObject));
        editor.commit();
    }

    /**
     * Missing or undecryptable data yields a new YTAppData, never null.
     */
    public YTAppData getAppData() {
        Log.get().method();

        YTAppData appData;
        Gson gson = new Gson();
        String json = getData(getPreferences().getString(getKey(APP_DATA),null));
        appData = gson.fromJson(json,YTAppData.class);
        if (appData == null) {
            appData = new YTAppData();
        }

        return appData;
    }

    /**
     * Deletes user, stream, categories and broadcast first. Camera, analytics and app data are
     * then loaded, reset field by field and saved, not removed.
     */
    public void deleteAccountInformation() {
        Log.get().method();

        YTUser.delete();
        YTLiveStream.delete();
        YTCategoryList.delete();
        YTBroadcast.delete();

        // The camera entry survives; only its current index goes back to 0.
        YTCamera camera = YTCamera.load();
        camera.mCurrentCamera = 0;
        camera.save();

        YTAnalytics analytics = YTAnalytics.load();
        analytics.mCancelDisclaimer = false;
        analytics.mNeverStream = true;
        analytics.save();

        YTAppData appData = YTAppData.load();
        appData.mIsPublic = false;
        appData.mIsMute = false;
        appData.mEnabledInternalStorage = true;
        appData.save();
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Reverses setData: Base64-decode, AES-decrypt with the same derived key, then decode as
     * UTF-8. Any exception is logged and null is returned, which the getters treat like a missing
     * entry.
     */
    private String getData(String encryptedData) {
        if (encryptedData == null) {
            return null;
        }

        String result = null;
        // The string concatenation turns the int hash into decimal digits. For example, package
        // "a.b" with an application-name hash of 123 gives "a.b123".
        String password = ApplicationLive.getContext().getPackageName()
                + ApplicationLive.getContext().getResources().getString(
                R.string.APPLICATION_NAME_TXT).hashCode();
        Cipher cipher = null;
        try {
            // Asks for the provider registered as "BC". If it is absent, getInstance throws and
            // the catch below returns null.
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
            Key key = getSecretKeySpec(password);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The same flag setData encodes with.
            byte[] encrypted = Base64.decode(encryptedData, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(encrypted);
            result = new String(decrypted,CHAR_CODE);
        } catch (Exception e) {
            Log.get().e(e);
        }

        return result;
    }

    /**
     * Encrypts UTF-8 bytes with AES, then Base64-encodes them for storage as a string. On any
     * exception it logs and returns null, so the setter then stores null in place of the JSON.
     */
    private String setData(String plainData) {
        if (plainData == null) {
            return null;
        }

        // Password built exactly as in getData; if the two ever differ, stored values stop
        // decrypting.
        String result = null;
        String password = ApplicationLive.getContext().getPackageName()
                + ApplicationLive.getContext().getResources().getString(
                R.string.APPLICATION_NAME_TXT).hashCode();
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
            Key key = getSecretKeySpec(password);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(plainData.getBytes(CHAR_CODE));
            result = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Log.get().e(e);
        }

        return result;
    }

    /**
     * A SHA-256 digest is always 32 bytes, so any password yields a 256-bit AES key. The same
     * password always gives the same key.
     */
    private Key getSecretKeySpec(String password) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes(CHAR_CODE));
        return new SecretKeySpec(digest.digest(), "AES");
    }

    /**
     * Decrypts stored preference data.
     */
    public String getPlainData(String encryptedData) {
        // Public access to getData, so callers outside this class can decrypt a stored string;
        // null or failing input gives null.
        return getData(encryptedData);
    }
}
