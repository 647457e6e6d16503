/*
 * Opens the trips database and reads one column of one row by id. Callers list the ids, then fetch
 * each row's JSON or its fallback text separately.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of saved trips: one row per trip with its JSON record and a plain-text fallback.
 */
public class HistoryDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "history.db";
    public static final String TABLE_NAME = "history";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_JSON = "JSON";
    public static final String COLUMN_FALLBACK = "FALLBACK";

    public HistoryDbHelper(Context context) {
        // The schema is at version 1. Raising the version runs onUpgrade, which drops the table
        // and with it every saved trip.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising without reusing a deleted row's id, so ascending id order
        // is also insertion order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_JSON + " TEXT, " + COLUMN_FALLBACK + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /** Ids in insertion order, oldest first. */
    public Cursor getAllIds() {
        // The returned cursor stays open, and the caller must close it.
        return getReadableDatabase().query(TABLE_NAME, new String[]{COLUMN_ID}, null, null, null, null, COLUMN_ID + " ASC");
    }

    public String getJsonById(String id) {
        return readColumn(COLUMN_JSON, id);
    }

    public String getFallbackData(String id) {
        return readColumn(COLUMN_FALLBACK, id);
    }

    private String readColumn(String column, String id) {
        // Try-with-resources closes the cursor before returning. The id is bound as a query
        // argument rather than spliced into the SQL. The method returns null when no row has that
        // id.
        try (Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{column},
                COLUMN_ID + " = ?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
