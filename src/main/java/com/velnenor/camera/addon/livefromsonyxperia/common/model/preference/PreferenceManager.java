package com.velnenor.camera.addon.livefromsonyxperia.common.model.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns one shared preferences file and the preference models stored in it, looked up by their
 * model names.
 */
public class PreferenceManager {

    private final SharedPreferences mPreferences;

    private final Map<String, PreferenceModel> mModels = new HashMap<String, PreferenceModel>();

    /**
     * @param version version of the stored layout; only version 1 exists, so there is nothing to
     *                upgrade yet.
     */
    public PreferenceManager(Context context, String name, int version) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void addModel(PreferenceModel model) {
        mModels.put(model.getModelName(), model);
    }

    /**
     * Returns null when no model is registered under the name.
     */
    public PreferenceModel getModel(String modelName) {
        return mModels.get(modelName);
    }

    SharedPreferences getPreferences() {
        return mPreferences;
    }
}
