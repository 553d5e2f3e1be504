/*
 * Keeps a SQLite table of finished or pending broadcasts, one row per video id with title, end
 * date and a finished flag. The insert and update methods turn a YTBroadcastHistory into
 * ContentValues. The select and query methods turn cursor rows back through convert, and deletes
 * go by video id or remove every row. Model registers this table with the shared DatabaseManager,
 * which runs onCreateModel to create the table.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.velnenor.camera.addon.livefromsonyxperia.common.model.database.DatabaseManager;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast history database model.
 */
public class BroadcastHistoryModel extends DatabaseTable {

    public static final String TABLE_NAME = "broadcast_history";

    public static final String COLUMN_VIDEO_ID = "video_id";

    public static final String COLUMN_END_DATE = "end_date";

    public static final String COLUMN_FINISHED = "finished";

    public static final String COLUMN_TITLE = "title";

    private static final String TEXT_TYPE = " TEXT";

    private static final String INT_TYPE = " INTEGER";

    private static final String COMMA_SEP = ",";

    /**
     * _id is the integer primary key; video_id has no unique constraint, so inserting the same id
     * twice leaves two rows.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    BaseColumns._ID + INT_TYPE + " PRIMARY KEY," +
                    COLUMN_VIDEO_ID + TEXT_TYPE + COMMA_SEP +
                    COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_END_DATE + INT_TYPE + COMMA_SEP +
                    COLUMN_FINISHED + INT_TYPE +
                    " )";

    /**
     * Includes every column convert reads, so getColumnIndex never has to look up a column the
     * cursor lacks.
     */
    private static final String[] DEFAULT_PROJECTION = {
            BaseColumns._ID,
            COLUMN_VIDEO_ID,
            COLUMN_TITLE,
            COLUMN_END_DATE,
            COLUMN_FINISHED
    };

    /**
     * Constructor.
     *
     * @param context
     */
    public BroadcastHistoryModel(Context context, DatabaseManager databaseManager) {
        super(context, databaseManager);
    }

    @Override
    public void onCreateModel() {
        execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    @Override
    public boolean delete(String where, String[] selectionArgs) {
        return super.delete(where, selectionArgs);
    }

    /**
     * Delete all broadcast history records.
     *
     * @return true on success.
     */
    public boolean deleteAll() {
        // Passes no where clause or arguments, relying on a null condition to match every row.
        return super.delete(null, null);
    }

    /**
     * Update YTBroadcastHistory item.
     *
     * @param item YTBroadcastHistory
     * @return true on success.
     */
    public boolean update(YTBroadcastHistory item) {
        // The finished flag is written as 1 or 0 so that convert's "!= 0" check reads it back.
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, item.getId());
        values.put(COLUMN_TITLE, item.getTitle());
        values.put(COLUMN_END_DATE, item.getEndDate());
        values.put(COLUMN_FINISHED, item.isFinished() ? 1 : 0);
        // Matches rows by video id, not by _id, so every row sharing that video id is updated.
        return update(values, COLUMN_VIDEO_ID + " = ?",
                new String[]{item.getId()});
    }

    /**
     * Delete record with given video id.
     *
     * @param videoId of video which will be deleted.
     * @return true on success.
     */
    public boolean delete(String videoId) {
        return super.delete(COLUMN_VIDEO_ID + " = ?", new String[]{videoId});
    }

    @Override
    public boolean update(ContentValues contentValues, String where, String[] selectionArgs) {
        return super.update(contentValues, where, selectionArgs);
    }

    @Override
    protected boolean insert(ContentValues contentValues) {
        return super.insert(contentValues);
    }

    /**
     * Get YTBroadcastHistory by video id. Returns null if none.
     *
     * @param videoId String
     * @return YTBroadcastHistory.
     */
    public YTBroadcastHistory selectById(String videoId) {
        YTBroadcastHistory item = null;
        // Only the first matching row is converted; further rows with the same video id are
        // ignored.
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                COLUMN_VIDEO_ID + " = ?",
                new String[]{videoId},
                null
        );
        if (cursor.moveToFirst()) {
            item = convert(cursor);
        }
        // The cursor is closed before returning, on both the found and not-found paths.
        cursor.close();
        return item;
    }

    /**
     * Insert BroadcastHistoryItem.
     *
     * @param item YTBroadcastHistory.
     * @return true on success.
     */
    public boolean insert(YTBroadcastHistory item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, item.getId());
        values.put(COLUMN_TITLE, item.getTitle());
        values.put(COLUMN_END_DATE, item.getEndDate());
        // The boolean goes straight into ContentValues; SQLite keeps it as an integer, which
        // convert reads as non-zero for true.
        values.put(COLUMN_FINISHED, item.isFinished());

        return insert(values);
    }

    /**
     * Get all YTBroadcastHistory items.
     *
     * @return List of YTBroadcastHistory.
     */
    public List<YTBroadcastHistory> queryAll() {
        List<YTBroadcastHistory> list = new ArrayList<>();
        // Newest end date first, because of the DESC sort on end_date.
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                null,
                null,
                COLUMN_END_DATE + " DESC"
        );
        while (cursor.moveToNext()) {
            list.add(convert(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Reads the current cursor row only; the caller must have moved the cursor onto a row first.
     * _id is projected but not copied into the item.
     */
    private YTBroadcastHistory convert(Cursor cursor) {
        YTBroadcastHistory item = new YTBroadcastHistory();
        item.setId(cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_ID)));
        item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        item.setEndDate(cursor.getLong(cursor.getColumnIndex(COLUMN_END_DATE)));
        item.setFinished(cursor.getInt(cursor.getColumnIndex(COLUMN_FINISHED)) != 0);
        return item;
    }
}
