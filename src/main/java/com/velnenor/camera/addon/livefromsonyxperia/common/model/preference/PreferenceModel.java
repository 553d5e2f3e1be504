package com.velnenor.camera.addon.livefromsonyxperia.common.model.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A model kept in the preferences file of its manager. Its keys are prefixed with the model name,
 * so models sharing the file do not collide.
 */
public abstract class PreferenceModel {

    private final PreferenceManager mManager;

    public PreferenceModel(Context context, PreferenceManager manager) {
        mManager = manager;
    }

    public SharedPreferences getPreferences() {
        return mManager.getPreferences();
    }

    public SharedPreferences.Editor getPreferencesEditor() {
        return mManager.getPreferences().edit();
    }

    /**
     * Key "user" of model "account" gives "account.user".
     */
    public String getKey(String key) {
        return getModelName() + "." + key;
    }

    public abstract String getModelName();
}
