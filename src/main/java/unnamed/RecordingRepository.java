/*
 * Keeps the saved recordings in one SQLite table and mirrors them in an in-memory list, read once
 * in id order when the shared instance is built. save writes the row and then puts the very object
 * passed in into that list, matched by id. deleteRecord touches only the table, so
 * RefreshFilesTask removes the same objects from the list itself.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The saved recordings, one row each (path, bookmarks). getRecords is a cached list whose objects
 * the list screen shows; save keeps it in step with the table.
 */
public class RecordingRepository extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "recordings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "records";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_BOOKMARKS = "bookmarks";

    /**
     * Shared by all callers. It is rebuilt, with a fresh list read from the table, when a
     * different application context arrives, and lists taken from the old instance are not updated
     * after that.
     */
    private static RecordingRepository instance;
    private final Context appContext;
    private final ArrayList<RecordedFile> records = new ArrayList<>();

    private RecordingRepository(Context appContext)
    {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
        // Calls getReadableDatabase while constructing, which creates the table on first open; a
        // new database leaves the list empty.
        loadRecords();
    }

    // One repository for the application
    public static synchronized RecordingRepository getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext)
        {
            instance = new RecordingRepository(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps ids increasing and never reuses a deleted one, and ids start at 1,
        // so the -1 of an unsaved record never matches a row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PATH + " TEXT NOT NULL, " + COLUMN_BOOKMARKS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private void loadRecords()
    {
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_ID);
        try
        {
            while (cursor.moveToNext())
            {
                RecordedFile record = new RecordedFile(new File(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH))));
                record.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                record.setBookmarks(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKMARKS)));
                records.add(record);
            }
        } finally
        {
            cursor.close();
        }
    }

    public ArrayList<RecordedFile> getRecords()
    {
        // The live list, not a copy: what callers add or remove here changes the cache that save
        // searches.
        return records;
    }

    /**
     * Inserts a new record or updates the saved one. The cached list then holds this object in
     * the record's place.
     */
    public void save(RecordedFile record)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, record.getPath());
        values.put(COLUMN_BOOKMARKS, record.getBookmarks());
        // A negative id, -1 by default, marks a record never inserted; insert returns the new row
        // id, or -1 if the insert fails.
        if (record.getId() < 0)
        {
            record.setId(getWritableDatabase().insert(TABLE, null, values));
            records.add(record);
            return;
        }
        getWritableDatabase().update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(record.getId())});
        // Matches by id, not by the path that equals uses, so a copy of a saved record that came
        // back through an intent replaces the cached object.
        for (int i = 0; i < records.size(); i++)
        {
            if (records.get(i).getId() == record.getId())
            {
                records.set(i, record);
                return;
            }
        }
        records.add(record);
    }

    public void deleteRecord(RecordedFile record)
    {
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(record.getId())});
    }
}
