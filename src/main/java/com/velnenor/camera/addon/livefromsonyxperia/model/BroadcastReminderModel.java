/*
 * Keeps broadcast reminders in a SQLite table: each row holds a comma-joined contact list, a
 * message and a message type. Insert and update join contact names into one string with
 * arrayToString. Reads split that string back into a list with convertContacts and build
 * BroadcastReminder objects through convertNotification. Type queries use LIKE on the message_type
 * column. queryAllNotifications narrows to SMS rows when the stored user is using web login.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.velnenor.camera.addon.livefromsonyxperia.common.model.database.DatabaseManager;
import com.velnenor.camera.addon.livefromsonyxperia.common.model.database.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data model for database which keeps reminders of future youtube broadcasts.
 */

public class BroadcastReminderModel extends DatabaseTable {
    public static final String TABLE_NAME = "broadcast_notification";

    /**
     * Holds all contact names of a reminder in one TEXT value, separated by COMMA_SEP.
     */
    public static final String COLUMN_CONTACTS = "contacts";

    public static final String COLUMN_MESSAGE = "message";

    public static final String COLUMN_TYPE = "message_type";

    private static final String TEXT_TYPE = " TEXT";

    private static final String COMMA_SEP = ",";

    /**
     * Table and column creation run through onCreateModel when DatabaseManager creates the model.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    COLUMN_CONTACTS + TEXT_TYPE + COMMA_SEP +
                    COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_TYPE + TEXT_TYPE +
                    " )";

    private static final String[] DEFAULT_PROJECTION = {
            BaseColumns._ID,
            COLUMN_CONTACTS,
            COLUMN_MESSAGE,
            COLUMN_TYPE,
    };

    /**
     * Constructor.
     *
     * @param context
     */
    public BroadcastReminderModel(Context context, DatabaseManager databaseManager) {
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
     * Delete all reminders from database.
     */
    public boolean deleteAll() {
        // Passes no where clause or arguments, relying on a null condition to remove every
        // reminder.
        return super.delete(null, null);
    }

    /**
     * Update selected reminder.
     *
     * @param notification notification object.
     * @return status of result.
     */
    public boolean updateReminder(BroadcastReminder notification) {
        // Writes only contacts and message; the stored message type is left as it was.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTACTS, arrayToString(notification.getNames()));
        values.put(COLUMN_MESSAGE, notification.getMessage());
        // SQLite column names are case-insensitive, so "_ID" matches BaseColumns._ID ("_id").
        return update(values, "_ID = ?",
                new String[]{String.valueOf(notification.getId())});
    }

    /**
     * Delete reminder.
     *
     * @param notificationId neded notification to delete.
     * @return status of result.
     */
    public boolean deleteReminder(long notificationId) {
        // Removes at most one row, because _id is the primary key.
        return super.delete("_ID = ?", new String[]{String.valueOf(notificationId)});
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
     * Get reminder for selected id.
     *
     * @param id id of the neded notification.
     * @return reminder, or null if none.
     */
    public BroadcastReminder selectById(int id) {
        BroadcastReminder notification = null;
        // _id is the primary key, so there is at most one row; an unknown id returns null.
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                "_ID = ?",
                new String[]{String.valueOf(id)},
                null
        );
        if (cursor.moveToFirst()) {
            notification = convertNotification(cursor);
        }
        cursor.close();
        return notification;
    }

    /**
     * Add new notification to database.
     *
     * @param notification notification.
     * @return result.
     */
    public boolean insertNotification(BroadcastReminder notification) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTACTS, arrayToString(notification.getNames()));
        values.put(COLUMN_MESSAGE, notification.getMessage());
        // Type is set only on insert, so a reminder's type is fixed from then on.
        values.put(COLUMN_TYPE, notification.getType());

        return insert(values);
    }

    /**
     * Get all notifications from database.
     *
     * @return list of notifications.
     */
    public List<BroadcastReminder> queryAllNotifications() {
        // With web login, only SMS-typed reminders are returned; otherwise every row is returned
        // regardless of type.
        if (YTUser.load().mIsUsingWebLogin) {
            return querySMSNotifications();
        }

        List<BroadcastReminder> list = new ArrayList<>();
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            list.add(convertNotification(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Get email notification types from database.
     *
     * @return list of notifications.
     */
    public List<BroadcastReminder> queryEmailNotifications() {
        // LIKE with no wildcard works as an equality test that ignores ASCII case in SQLite, so
        // "email" rows match too.
        String where = COLUMN_TYPE + " like ?";

        List<BroadcastReminder> list = new ArrayList<>();
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                where,
                new String[]{
                        "EMAIL",
                },
                null
        );
        while (cursor.moveToNext()) {
            list.add(convertNotification(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Get sms notification types from database.
     *
     * @return list of notifications.
     */
    public List<BroadcastReminder> querySMSNotifications() {
        // Same case-insensitive LIKE match as the email query, here on "SMS".
        String where = COLUMN_TYPE + " like ?";

        List<BroadcastReminder> list = new ArrayList<>();
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                where,
                new String[]{
                        "SMS",
                },
                null
        );
        while (cursor.moveToNext()) {
            list.add(convertNotification(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Check if there are SMS reminders.
     * @return has reminders or no.
     */
    public boolean hasSMSNotifications() {
        String where = COLUMN_TYPE + " like ?";

        boolean hasElements;
        Cursor cursor = query(
                DEFAULT_PROJECTION,
                where,
                new String[]{
                        "SMS",
                },
                null
        );
        // A fresh cursor starts before the first row, so moveToNext is true exactly when at least
        // one SMS row exists.
        hasElements = cursor.moveToNext();
        cursor.close();
        return hasElements;
    }

    private BroadcastReminder convertNotification(Cursor cursor) {
        BroadcastReminder notification = new BroadcastReminder();
        // _id is read here, unlike in the history table's converter, so updateReminder and
        // deleteReminder can target the row later.
        notification.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        notification.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE)));
        notification.setNames(convertContacts(cursor.getString(cursor.getColumnIndex(
                COLUMN_CONTACTS))));
        notification.setType(cursor.getString(cursor.getColumnIndex(
                COLUMN_TYPE)));
        return notification;
    }

    /**
     * Splits on commas to undo arrayToString. Names round-trip only if none contains a comma. A
     * null column gives an empty list, while an empty string gives a list holding one empty name,
     * because "".split(",") returns one empty element.
     */
    private List<String> convertContacts(String contacts) {
        List<String> contactsList = new ArrayList<>();
        if (contacts != null) {
            String[] elements = contacts.split(COMMA_SEP);
            for (int i = 0; i < elements.length; i++) {
                contactsList.add(elements[i]);
            }
        }
        return contactsList;
    }

    /**
     * Joins names with commas; e.g. {"Ann","Bo"} becomes "Ann,Bo". A separator is added only once
     * the builder already has text, so an empty first name adds no comma before the next one.
     */
    private String arrayToString(String[] names) {
        String result = "";
        if (names.length > 0) {
            StringBuilder nameBuilder = new StringBuilder();
            for (String n : names) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append(COMMA_SEP);
                }
                nameBuilder.append(n);
            }
            result = nameBuilder.toString();
        }
        return result;
    }

    /**
     * Null or empty lists give "". Otherwise the Object array is copied into a String[] so that
     * the array overload can join it.
     */
    private String arrayToString(List<String> names) {
        String result = "";
        if (names != null && names.size() > 0) {
            Object[] array = names.toArray();
            result = arrayToString(Arrays.copyOf(array, array.length, String[].class));
        }
        return result;
    }
}
