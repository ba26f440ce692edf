/*
 * Keeps works in a local table as Gson JSON, with name, sort order and category also in their own
 * columns. LauncherBase calls saveWork for each work fetched from the server, and getAllWorks
 * reads them back decoded. Each call opens and closes its own database.
 */
package com.meltetix.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltetix.data.GscDbHelper;
import com.meltetix.data.entity.Work;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each Work as JSON, one row per work name.
 */
public class WorksDao extends GscDbHelper {
    private final String TABLE_NAME = "works";
    private final String COLUMN_NAME = "work_name";
    private final String COLUMN_SORT_ORDER = "sort_order";
    private final String COLUMN_CATEGORY = "category";
    private final String COLUMN_JSON = "json";

    public WorksDao(Context context) {
        super(context);
    }

    /**
     * Inserts the work, or replaces the row holding a work of the same name. Returns false if the
     * write fails.
     */
    public boolean saveWork(Work work) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, work.getName());
        values.put(COLUMN_SORT_ORDER, work.getSortOrder());
        values.put(COLUMN_CATEGORY, work.getCategory());
        // Gson writes the whole work, including the fields also held in their own columns, and
        // getAllWorks rebuilds works from this JSON alone.
        values.put(COLUMN_JSON, new Gson().toJson(work));
        SQLiteDatabase database = getWritableDatabase();
        try {
            return database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } finally {
            database.close();
        }
    }

    /**
     * Every stored work, in sort order.
     */
    public List<Work> getAllWorks() {
        List<Work> works = new ArrayList<>();
        Gson gson = new Gson();
        SQLiteDatabase database = getReadableDatabase();
        // The name breaks ties between equal sort orders, so the order is the same on every call.
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_JSON}, null, null, null, null,
                COLUMN_SORT_ORDER + ", " + COLUMN_NAME);
        try {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                // Rows with null or empty JSON are skipped, so the list can be shorter than the
                // table.
                if (!TextUtils.isEmpty(json)) {
                    works.add(gson.fromJson(json, Work.class));
                }
            }
        } finally {
            cursor.close();
            database.close();
        }
        return works;
    }
}
