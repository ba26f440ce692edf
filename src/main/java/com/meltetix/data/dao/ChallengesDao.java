/*
 * Keeps challenges in a local table, each stored as Gson JSON beside the two columns that queries
 * filter on: the owning user id and the end date. Saving inserts a row and gives the challenge
 * that row's id as its serverId, and update and delete find the row by that id. Both page queries
 * go through getChallenges, which splits challenges at the current time into ended and not ended
 * and reports a total for paging. Every method opens and closes its own database.
 */
package com.meltetix.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.meltetix.data.GscDbHelper;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ChallengesList;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each Challenge as JSON, keyed by its row id, which is the challenge's serverId.
 */
public class ChallengesDao extends GscDbHelper {
    private final String TABLE_NAME = "challenges";
    private final String COLUMN_ID = "_id";
    private final String COLUMN_USER_ID = "user_id";
    private final String COLUMN_END_DATE = "end_date";
    private final String COLUMN_JSON = "json";

    public ChallengesDao(Context context) {
        super(context);
    }

    /**
     * Stores the challenge under its creator's user id (-1 without one) and sets its serverId from
     * the new row.
     */
    public boolean saveNewChallenge(Challenge challenge) {
        long userId = -1;
        if (challenge.getCreator() != null && challenge.getCreator().getUserId() != null) {
            userId = challenge.getCreator().getUserId();
        }
        // The JSON is built before the insert, so the stored copy holds whatever serverId the
        // challenge had before saving. Readers take the id from the row instead.
        ContentValues values = toValues(challenge);
        values.put(COLUMN_USER_ID, userId);
        SQLiteDatabase database = getWritableDatabase();
        try {
            long rowId = database.insert(TABLE_NAME, null, values);
            // insert reports failure as -1 rather than throwing, and the challenge's serverId is
            // then left unchanged.
            if (rowId == -1) {
                return false;
            }
            challenge.setServerId(rowId);
            return true;
        } finally {
            database.close();
        }
    }

    public boolean updateChallenge(Challenge challenge) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // toValues has no user id, so an update keeps the row's owner and rewrites only the
            // end date and JSON. The result is true only when a row with that id exists.
            return database.update(TABLE_NAME, toValues(challenge), COLUMN_ID + "=?",
                    new String[]{String.valueOf(challenge.getServerId())}) > 0;
        } finally {
            database.close();
        }
    }

    public boolean deleteChallenge(Challenge challenge) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            return database.delete(TABLE_NAME, COLUMN_ID + "=?",
                    new String[]{String.valueOf(challenge.getServerId())}) > 0;
        } finally {
            database.close();
        }
    }

    /**
     * One page of the user's challenges that have not ended, soonest end first, plus their total.
     */
    public ChallengesList getCurrentChallengesForUser(long userId, long startRow, int numRows) {
        return getChallenges(COLUMN_END_DATE + ">=?", COLUMN_END_DATE + " ASC", userId, startRow, numRows);
    }

    /**
     * One page of the user's ended challenges, latest end first, plus their total.
     */
    public ChallengesList getPastChallengesForUser(long userId, long startRow, int numRows) {
        return getChallenges(COLUMN_END_DATE + "<?", COLUMN_END_DATE + " DESC", userId, startRow, numRows);
    }

    private ChallengesList getChallenges(String endDateClause, String orderBy, long userId, long startRow, int numRows) {
        String where = COLUMN_USER_ID + "=? AND " + endDateClause;
        // Each endDateClause variant holds exactly one placeholder, for the current time, after
        // the user id one. A challenge ending at this very millisecond counts as current.
        String[] whereArgs = {String.valueOf(userId), String.valueOf(System.currentTimeMillis())};
        List<Challenge> challenges = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase database = getReadableDatabase();
        // The limit text is SQLite's offset, count form, so startRow 20 and numRows 10 give rows
        // 21 to 30. Adding _id to the order keeps pages stable when end dates tie.
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_JSON}, where, whereArgs,
                null, null, orderBy + ", " + COLUMN_ID, startRow + ", " + numRows);
        try {
            while (cursor.moveToNext()) {
                Challenge challenge = gson.fromJson(cursor.getString(1), Challenge.class);
                // The row id overrides whatever serverId the JSON held.
                challenge.setServerId(cursor.getLong(0));
                challenges.add(challenge);
            }
        } finally {
            cursor.close();
        }
        // Counted with the same where clause and arguments, so the total matches the rows the
        // pages step through.
        long total = DatabaseUtils.queryNumEntries(database, TABLE_NAME, where, whereArgs);
        database.close();

        ChallengesList list = new ChallengesList();
        list.setSuccess(true);
        list.setTotal(total);
        list.setChallenges(challenges);
        return list;
    }

    private ContentValues toValues(Challenge challenge) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_END_DATE, challenge.getEndDate());
        values.put(COLUMN_JSON, new Gson().toJson(challenge));
        return values;
    }
}
