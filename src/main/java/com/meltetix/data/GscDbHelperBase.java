/*
 * Opens the app's local SQLite database, building its schema and seed rows on first use and
 * migrating version-1 databases to version 2. On a fresh database onCreate runs four CREATE
 * statements read from string resources, then inserts two global settings rows and one works row
 * per JSON asset file. onUpgrade handles only version 1: it adds a category column to works and
 * rewrites each stored work's JSON with a derived category. Data-access subclasses inherit
 * getReadableDatabase and getWritableDatabase from here.
 */
package com.meltetix.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltetix.R;
import com.meltetix.data.entity.Work;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Interacts with Android SQLite and sets-up the structure of the database.
 */
public abstract class GscDbHelperBase extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper along with VERSION; raising VERSION makes existing databases go
     * through onUpgrade.
     */
    private static final String DATABASE_NAME = "MelteTixDb";
    // Database Version
    private static final int VERSION = 2;
    /**
     * Used to read the CREATE statements from string resources and the seed files from assets.
     */
    Context mContext;

    public GscDbHelperBase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four tables are created in one transaction. An SQLiteException is logged, rolls
        // back every table and is thrown on, so the database is not marked as created.
        db.beginTransaction();

        try {
            db.execSQL(mContext.getString(R.string.create_settings_table));
            db.execSQL(mContext.getString(R.string.create_challenges_table));
            db.execSQL(mContext.getString(R.string.create_works_table));
            db.execSQL(mContext.getString(R.string.create_progress_log_table));

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

        // Seeding runs only after the tables exist; each seed step uses its own transaction block
        // and logs its own SQLException instead of throwing it.
        populateSettingTableDefaults(db);
        populateWorksTableDefaults(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 database is migrated; any other oldVersion leaves the schema unchanged.
        if (oldVersion == 1) {
            upgradeToVersionTwo(db);
        }
    }

    /**
     * Insert user settings defaults in the database
     */
    private void populateSettingTableDefaults(SQLiteDatabase db) {
        SQLiteStatement sqlStatementUsage = null;
        SQLiteStatement sqlStatementLastUpdated = null;

        db.beginTransaction();

        try {
            // Two statements are compiled from the same SQL so that each keeps its own bound
            // values.
            sqlStatementUsage = db.compileStatement(String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                    "settings", "user_id", "setting_name", "setting_value"));
            sqlStatementUsage.bindLong(1, -1); // these are not user specific settings, so there is no user id
            sqlStatementUsage.bindString(2, "allow_usage_sharing");
            sqlStatementUsage.bindString(3, Boolean.toString(true));

            sqlStatementLastUpdated = db.compileStatement(String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                    "settings", "user_id", "setting_name", "setting_value"));
            sqlStatementLastUpdated.bindLong(1, -1);
            sqlStatementLastUpdated.bindString(2, "works_last_updated");
            // The fixed number is bound as its decimal string because setting_value is written as
            // text.
            sqlStatementLastUpdated.bindString(3, String.valueOf(1427734041000l));

            // Both inserts share one transaction, so either both rows are kept or neither is.
            sqlStatementUsage.execute();
            sqlStatementLastUpdated.execute();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();

            // Closed after the transaction ends; the null checks cover a failure while compiling.
            if (sqlStatementLastUpdated != null)
                sqlStatementLastUpdated.close();

            if (sqlStatementUsage != null)
                sqlStatementUsage.close();
        }
    }

    /**
     * Insert default works into the database from files in the assets folder.
     */
    private void populateWorksTableDefaults(SQLiteDatabase db) {
        SQLiteStatement sqlStatement = null;

        db.beginTransaction();

        try {
            AssetManager am = mContext.getAssets();
            // list("") returns the top level of the assets folder; only names containing ".json"
            // are loaded.
            String[] files = am.list("");
            BufferedReader reader;
            JsonParser parser = new JsonParser();

            for (String fileName : files) {
                if (fileName.contains(".json")) {
                    String json = "";

                    try {
                        reader = new BufferedReader(new InputStreamReader(am.open(fileName)));
                        // Only the first line is read, so each work's JSON must sit on a single
                        // line.
                        json = reader.readLine();
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A file that fails to read leaves json empty and is skipped.
                    if (!TextUtils.isEmpty(json)) {
                        JsonObject work = parser.parse(json).getAsJsonObject();
                        // name, sortOrder and category are required fields; the full JSON line is
                        // also stored in the json column.
                        String workName = work.get("name").getAsString();
                        int order = work.get("sortOrder").getAsInt();
                        String category = work.get("category").getAsString();

                        if (!TextUtils.isEmpty(workName)) {
                            // A fresh statement is compiled for each file and closed once its row
                            // is inserted.
                            sqlStatement = db.compileStatement(String.format("INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                                    "works", "work_name", "sort_order", "category", "json"));
                            sqlStatement.bindString(1, workName);
                            sqlStatement.bindLong(2, order);
                            sqlStatement.bindString(3, category);
                            sqlStatement.bindString(4, json);
                            sqlStatement.execute();
                            sqlStatement.clearBindings();
                            sqlStatement.close();
                        }
                    }
                }
            }

            // Success is marked only after every file is inserted; an IOException from listing or
            // an SQLException rolls back all work rows.
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();

            if (sqlStatement != null)
                sqlStatement.close();
        }
    }

    private void upgradeToVersionTwo(SQLiteDatabase db) {
        // Existing rows take the column default until the loop below writes each row's derived
        // category.
        String addWorksCategoryColumn = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT %s", "works", "category", "Uncategorized");
        db.execSQL(addWorksCategoryColumn);

        String[] columns = {"work_name", "json"};

        // get all the existing works
        Cursor cursor = db.query("works", columns, null, null, null, null, null);

        if (cursor != null) {
            Gson gson = new Gson();
            Work work;
            String category;
            String updateStr = String.format(Locale.US, "UPDATE %s set %s = ?, %s = ? WHERE %s = ?;", "works", "category", "json", "work_name");
            // Compiled once and reused for each row, with bindings cleared after every update.
            SQLiteStatement stmt = db.compileStatement(updateStr);

            db.beginTransaction();
            cursor.moveToFirst();

            // loop over them, adding the correct category to each one
            while (!cursor.isAfterLast()) {
                work = gson.fromJson(cursor.getString(1), Work.class);
                category = "";

                // figure out what category this work is in
                if (!TextUtils.isEmpty(work.getCategory()))
                    category = work.getCategory();

                // Category order: a non-empty category in the stored JSON wins, then a name
                // containing the fixed conference phrase, then one of five exact names for
                // "Standard Works", else "Uncategorized". Example: a work named "Old Testament"
                // with no category in its JSON becomes "Standard Works".
                if (TextUtils.isEmpty(category)) {
                    if (work.getName().contains("General Conference")) {
                        category = "General Conference";
                    } else if (work.getName().equals("Book Of Mormon") || work.getName().equals("Doctrine And Covenants") || work.getName().equals("New Testament") || work.getName().equals("Old Testament") || work.getName().equals("Pearl Of Great Price")) {
                        category = "Standard Works";
                    }
                }

                if (TextUtils.isEmpty(category))
                    category = "Uncategorized";

                work.setCategory(category);

                stmt.bindString(1, category);
                // The JSON is rewritten with the category so the json column and the category
                // column agree.
                stmt.bindString(2, gson.toJson(work));
                // Rows are matched by the work_name read from cursor column 0.
                stmt.bindString(3, cursor.getString(0));

                // A failing row is logged and the loop moves on to the next work.
                try {
                    stmt.executeUpdateDelete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                stmt.clearBindings();

                cursor.moveToNext();
            }

            cursor.close();
            if (stmt != null)
                stmt.close();

            // reset the works last-updated setting
            String updateUserSettings = String.format("UPDATE %s SET %s=? WHERE %s=? AND %s=?", "settings", "setting_value", "user_id", "setting_name");
            SQLiteStatement sqlStatementLastUpdated = db.compileStatement(updateUserSettings);
            // Resets the global works_last_updated row (user_id -1) to a fixed value.
            sqlStatementLastUpdated.bindString(1, String.valueOf(1426688583000l));
            sqlStatementLastUpdated.bindLong(2, -1);
            sqlStatementLastUpdated.bindString(3, "works_last_updated");
            sqlStatementLastUpdated.execute();
            sqlStatementLastUpdated.close();

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
