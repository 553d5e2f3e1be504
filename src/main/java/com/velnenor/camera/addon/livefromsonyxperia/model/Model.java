/*
 * Builds the app's two storage backends and registers the data models on them. One is a preference
 * store holding AccountModel; the other is a versioned database holding the reminder and history
 * tables. Callers reach the account model by name lookup and the database through its manager. The
 * static resetUser clears account data and history through ApplicationLive.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import android.content.Context;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.database.DatabaseManager;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.preference.PreferenceManager;

public class Model {

    private final DatabaseManager mDatabaseManager;

    private final PreferenceManager mPreferenceManager;

    private static final String PREFERENCES_NAME = "youtube_live";

    /**
     * Both version numbers are passed to their managers as given.
     */
    private static final int PREFERENCE_MODEL_VERSION = 1;

    private static final int DATABASE_MODEL_VERSION = 2;

    private static final String FILE_PATH = "youtube_live";

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public Model(Context context) {
        mPreferenceManager = new PreferenceManager(context,PREFERENCES_NAME,PREFERENCE_MODEL_VERSION);
        // The AccountModel must be added before getAccountModel is called, because that method
        // looks it up by MODEL_NAME.
        mPreferenceManager.addModel(new AccountModel(context,mPreferenceManager));

        mDatabaseManager = new DatabaseManager(context,FILE_PATH,DATABASE_MODEL_VERSION);
        mDatabaseManager.addModel(new BroadcastReminderModel(context,mDatabaseManager));
        mDatabaseManager.addModel(new BroadcastHistoryModel(context, mDatabaseManager));
    }

    public AccountModel getAccountModel() {
        // The cast holds because the only model registered under AccountModel.MODEL_NAME is the
        // AccountModel added in the constructor.
        return (AccountModel) mPreferenceManager.getModel(AccountModel.MODEL_NAME);
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    /**
     * Clear all informations about user from database and account.
     */
    public static void resetUser() {
        ApplicationLive.deleteAccountInformation();
        ApplicationLive.getBroadcastHistoryModel().deleteAll();
    }
}
