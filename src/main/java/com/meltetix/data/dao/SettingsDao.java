/*
 * Stores every setting as text in one table, keyed by user id and setting name. The public getters
 * and setters convert between that text and a boolean or long, and all of them go through
 * getSetting and setSetting, each of which opens and closes its own database. The works update
 * time is shared by all users and so is kept under NO_USER.
 */
package com.meltetix.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltetix.data.GscDbHelper;

/**
 * Reads and writes the settings table: one row per user and setting name, user -1 holding the
 * settings that belong to no user.
 */
public class SettingsDao extends GscDbHelper {
    private final String TABLE_NAME = "settings";
    private final String COLUMN_USER_ID = "user_id";
    private final String COLUMN_NAME = "setting_name";
    private final String COLUMN_VALUE = "setting_value";
    private final String ALLOW_USAGE_SHARING = "allow_usage_sharing";
    private final String WORKS_LAST_UPDATED = "works_last_updated";
    private final long NO_USER = -1L;

    public SettingsDao(Context context) {
        super(context);
    }

    /**
     * A null id reads user -1's row. A user with no row of their own gets the default, true, as
     * seeded for user -1.
     */
    public boolean getAllowUsageSharing(Long userId) {
        String value = getSetting(userId != null ? userId : NO_USER, ALLOW_USAGE_SHARING);
        // parseBoolean treats any text other than true, in any case, as false.
        return value == null || Boolean.parseBoolean(value);
    }

    /**
     * Written under the given user's own id, so it overrides the default for that user alone.
     */
    public void setAllowUsageSharing(long userId, boolean allow) {
        setSetting(userId, ALLOW_USAGE_SHARING, Boolean.toString(allow));
    }

    /**
     * Epoch milliseconds of the last complete works update, or 0 when none is stored.
     */
    public long getWorksLastUpdated() {
        String value = getSetting(NO_USER, WORKS_LAST_UPDATED);
        // Stored as the decimal text of the number. Text that is not a whole number makes
        // parseLong throw.
        return value != null ? Long.parseLong(value) : 0L;
    }

    public void setWorksLastUpdated(long lastUpdated) {
        setSetting(NO_USER, WORKS_LAST_UPDATED, String.valueOf(lastUpdated));
    }

    private String getSetting(long userId, String name) {
        String value = null;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_VALUE},
                COLUMN_USER_ID + "=? AND " + COLUMN_NAME + "=?",
                new String[]{String.valueOf(userId), name}, null, null, null);
        try {
            // Only the first matching row is read. With no row the result stays null, which the
            // callers turn into their default.
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } finally {
            cursor.close();
            database.close();
        }
        return value;
    }

    /**
     * Replaces the row of that user and name, or inserts it.
     */
    private void setSetting(long userId, String name, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_VALUE, value);
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            database.close();
        }
    }
}
