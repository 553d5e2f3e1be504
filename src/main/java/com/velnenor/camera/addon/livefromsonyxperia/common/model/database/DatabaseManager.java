package com.velnenor.camera.addon.livefromsonyxperia.common.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns one database file and the tables stored in it, looked up by their model names. Each table
 * creates itself through onCreateModel() when the file is created, or when an upgrade finds it
 * missing.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private final Map<String, DatabaseTable> mModels = new LinkedHashMap<String, DatabaseTable>();

    /**
     * The database being created or upgraded. While the helper opens it, getWritableDatabase()
     * must not be called again, so the tables' statements run on this one.
     */
    private SQLiteDatabase mOpeningDatabase = null;

    public DatabaseManager(Context context, String file, int version) {
        super(context, file, null, version);
    }

    public void addModel(DatabaseTable model) {
        mModels.put(model.getModelName(), model);
    }

    /**
     * Returns null when no table is registered under the name.
     */
    public DatabaseTable getModel(String modelName) {
        return mModels.get(modelName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.get().method();
        mOpeningDatabase = db;
        try {
            for (DatabaseTable model : mModels.values()) {
                model.onCreateModel();
            }
        } finally {
            mOpeningDatabase = null;
        }
    }

    /**
     * Version 1 held fewer tables: the tables that are missing are created, the existing ones
     * keep their rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.get().d("Upgrade database from " + oldVersion + " to " + newVersion);
        mOpeningDatabase = db;
        try {
            for (DatabaseTable model : mModels.values()) {
                Cursor cursor = db.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                        new String[]{model.getModelName()});
                boolean exists = cursor.moveToFirst();
                cursor.close();
                if (!exists) {
                    model.onCreateModel();
                }
            }
        } finally {
            mOpeningDatabase = null;
        }
    }

    synchronized SQLiteDatabase getDatabase() {
        if (mOpeningDatabase != null) {
            return mOpeningDatabase;
        }
        return getWritableDatabase();
    }
}
