package com.velnenor.camera.addon.livefromsonyxperia.common.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * One table of a DatabaseManager's database, named by its model name.
 */
public abstract class DatabaseTable {

    private final DatabaseManager mDatabaseManager;

    public DatabaseTable(Context context, DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Creates the table, through execSQL.
     */
    public abstract void onCreateModel();

    /**
     * The table name.
     */
    public abstract String getModelName();

    protected void execSQL(String sql) {
        mDatabaseManager.getDatabase().execSQL(sql);
    }

    /**
     * @return true when the row was added.
     */
    protected boolean insert(ContentValues contentValues) {
        return mDatabaseManager.getDatabase().insert(getModelName(), null, contentValues) != -1;
    }

    /**
     * @return true when at least one row changed.
     */
    protected boolean update(ContentValues contentValues, String where, String[] selectionArgs) {
        return mDatabaseManager.getDatabase().update(getModelName(), contentValues, where,
                selectionArgs) > 0;
    }

    /**
     * A null where clause removes every row.
     *
     * @return true when at least one row was removed.
     */
    protected boolean delete(String where, String[] selectionArgs) {
        return mDatabaseManager.getDatabase().delete(getModelName(), where, selectionArgs) > 0;
    }

    /**
     * The caller closes the cursor.
     */
    protected Cursor query(String[] projection, String where, String[] selectionArgs,
            String orderBy) {
        return mDatabaseManager.getDatabase().query(getModelName(), projection, where,
                selectionArgs, null, null, orderBy);
    }
}
