/*
 * Stores and pages through progress log entries for challenges in the progress_logs table, keeping
 * each entry as Gson-serialized ProgressLog JSON along with its challenge id and insertion time.
 * logProgress inserts one row; getProgressUpdates returns a newest-first page plus the total row
 * count for that challenge. Each method opens the database itself and closes it before returning.
 */
package com.meltetix.data;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltetix.data.entity.ProgressLog;
import com.meltetix.data.entity.ProgressLogList;

import java.util.ArrayList;
import java.util.List;

public class ProgressUpdatesDao extends GscDbHelper {
    private final String TABLE_NAME = "progress_logs";
    private final String COLUMN_CHALLENGE_ID = "challenge_id";
    private final String COLUMN_LOG_TIME = "log_date";
    private final String COLUMN_JSON = "json";

    public ProgressUpdatesDao(Context context) {
        super(context);
    }

    /**
     * Returns false only if the insert throws SQLException; the row's time is taken from
     * System.currentTimeMillis at call time and drives the newest-first order when reading.
     */
    public boolean logProgress(long challengeId, ProgressLog update) {
        boolean retVal = true;
        String json = new Gson().toJson(update);

        SQLiteDatabase database = getWritableDatabase();
        SQLiteStatement sqlStatement;

        sqlStatement = database.compileStatement(String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                TABLE_NAME, COLUMN_CHALLENGE_ID, COLUMN_LOG_TIME, COLUMN_JSON));

        sqlStatement.bindLong(1, challengeId);
        sqlStatement.bindLong(2, System.currentTimeMillis());
        sqlStatement.bindString(3, json);

        database.beginTransaction();

        try {
            sqlStatement.execute();
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            retVal = false;
        } finally {
            database.endTransaction();
            sqlStatement.close();
            // The database is closed after every insert, whether it succeeded or not.
            database.close();
        }

        return retVal;
    }

    public ProgressLogList getProgressUpdates(long challengeId, long startRow, int numRows) {
        ProgressLogList responseObject = new ProgressLogList();
        List<ProgressLog> updates = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();

        String where = COLUMN_CHALLENGE_ID + "=?";
        String[] whereArgs = {String.valueOf(challengeId)};
        // SQLite's "offset, count" limit form. Example: startRow 20, numRows 10 gives "20, 10",
        // the 21st to 30th newest rows.
        String limit = startRow + ", " + numRows;

        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_JSON}, where, whereArgs, null, null, COLUMN_LOG_TIME + " DESC", limit);

        if (cursor != null) {
            try {
                ProgressLog update;
                String jsonStr;

                while (cursor.moveToNext()) {
                    jsonStr = cursor.getString(0);

                    // Rows with empty JSON are skipped, so a page can hold fewer than numRows
                    // entries.
                    if (!TextUtils.isEmpty(jsonStr)) {
                        update = new Gson().fromJson(jsonStr, ProgressLog.class);
                        updates.add(update);
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        String[] columns = {"count(*)"};
        long count = 0;
        // Counts with the same filter but no limit, giving the challenge's total rows across all
        // pages.
        cursor = database.query(TABLE_NAME, columns, where, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();

                count = cursor.getLong(0);
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        database.close();

        responseObject.setUpdates(updates);
        responseObject.setSuccess(true);
        // count is the size of this page and total is the full row count; success is set to true
        // even when a query error was caught and logged.
        responseObject.setCount(updates.size());
        responseObject.setTotal(count);

        return responseObject;
    }
}
