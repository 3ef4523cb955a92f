/*
 * Stores the app's key-value properties and its download records in one SQLite database whose
 * three tables onCreate makes on first open. A property is a single row keyed by name, and
 * compareAndSetProperty lets a caller change a value only if it still holds what it expects. A
 * download record's files sit in a second table linked by download_info_id, so persist, update and
 * delete each touch both tables inside one transaction, and find reads the records before their
 * files. The id that AUTOINCREMENT gives a record in persist is the key that update and delete go
 * by.
 */
package tv.getsee.mobilf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobilf.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobilf.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobilf.download.jlibtorrent.DownloadState;

/**
 * The app database: key-value properties, and the download records with their files. Each
 * instance opens the same database file; every value goes in as a parameter.
 */
public class DBDownloadInfoHelper extends SQLiteOpenHelper {
    private static final Logger log = LoggerFactory.getLogger(DBDownloadInfoHelper.class);

    private static final String DATABASE_NAME = "getsee.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the file does not exist yet, and onUpgrade when
     * this number rises; onUpgrade here only logs, so table changes in onCreate reach new installs
     * alone.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PROPERTY = "property";
    private static final String TABLE_DOWNLOAD_INFO = "download_info";
    private static final String TABLE_DOWNLOAD_INFO_FILE = "download_info_file";

    /**
     * find reads cursor columns by position, 0 for id through 8 for download_state, so adding or
     * moving a name here shifts every read after it.
     */
    private static final String[] DOWNLOAD_INFO_COLUMNS = {"id", "infohash", "total_length", "share_id",
            "attrs", "content_type", "location", "create_time", "download_state"};
    /**
     * Also read by position, 0 for file_index through 5 for episode; neither download_info_id nor
     * the row's own id is selected.
     */
    private static final String[] DOWNLOAD_INFO_FILE_COLUMNS = {"file_index", "priority", "total_length",
            "length", "file_name", "episode"};

    public DBDownloadInfoHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so a key holds at most one row, which lets setProperty replace a
        // value instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE_PROPERTY + " (key TEXT PRIMARY KEY, value TEXT)");
        // download_state holds the enum's name, not its ordinal; share_id, create_time and
        // download_state may be null.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD_INFO + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " infohash TEXT, total_length INTEGER, share_id INTEGER, attrs TEXT, content_type INTEGER,"
                + " location TEXT, create_time INTEGER, download_state TEXT)");
        // download_info_id refers to download_info.id without a foreign key, so delete removes
        // these rows itself.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD_INFO_FILE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " download_info_id INTEGER, file_index INTEGER, priority TEXT, total_length INTEGER,"
                + " length INTEGER, file_name TEXT, episode INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.info("database upgrade from {} to {}", oldVersion, newVersion);
    }

    /**
     * The stored value, or null when the key is absent.
     */
    public String getProperty(String key) {
        Cursor cursor = getReadableDatabase().query(TABLE_PROPERTY, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void setProperty(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // When the key exists, CONFLICT_REPLACE drops the old row and inserts the new one, so the
        // latest value wins.
        getWritableDatabase().insertWithOnConflict(TABLE_PROPERTY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeProperty(String key) {
        getWritableDatabase().delete(TABLE_PROPERTY, "key = ?", new String[]{key});
    }

    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().query(TABLE_PROPERTY, new String[]{"key", "value"}, null, null,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Stores value only while the stored value still equals expected, in one statement, so it
     * holds across helper instances and threads. Returns whether the value was stored.
     */
    public boolean compareAndSetProperty(String key, String expected, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // The update only changes an existing row: for an absent key nothing matches, nothing is
        // inserted and false comes back. Example: stored "a", expected "a", value "b" changes one
        // row and returns true; repeating the same call finds "b" and returns false.
        return getWritableDatabase().update(TABLE_PROPERTY, values, "key = ? AND value = ?",
                new String[]{key, expected}) == 1;
    }

    public DownloadInfo findByInfohas(String infohash) {
        // find orders by id, so when several records share an infohash the earliest persisted one
        // is returned; none gives null.
        List<DownloadInfo> found = find("infohash = ?", new String[]{infohash});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<DownloadInfo> findAll() {
        return find(null, null);
    }

    /**
     * Works in two passes: all matching records first, closing that cursor, then one files query
     * per record, ordered by file_index, so n records cost n + 1 queries.
     */
    private List<DownloadInfo> find(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        List<DownloadInfo> result = new ArrayList<DownloadInfo>();
        Cursor cursor = db.query(TABLE_DOWNLOAD_INFO, DOWNLOAD_INFO_COLUMNS, selection, selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo(cursor.getString(1), cursor.getLong(2));
                info.setId(cursor.getLong(0));
                // isNull is checked because getLong would give 0 for a null column, turning a
                // missing value into 0 instead of null.
                info.setShareId(cursor.isNull(3) ? null : cursor.getLong(3));
                info.setAttrs(cursor.getString(4));
                info.setContentType(cursor.getInt(5));
                info.setLocation(cursor.getString(6));
                info.setCreateTime(cursor.isNull(7) ? null : cursor.getLong(7));
                // valueOf turns the stored name back into the enum; a name that is no
                // DownloadState constant throws IllegalArgumentException and ends the whole read.
                info.setDownloadState(cursor.isNull(8) ? null : DownloadState.valueOf(cursor.getString(8)));
                result.add(info);
            }
        } finally {
            cursor.close();
        }
        for (DownloadInfo info : result) {
            Cursor files = db.query(TABLE_DOWNLOAD_INFO_FILE, DOWNLOAD_INFO_FILE_COLUMNS, "download_info_id = ?",
                    new String[]{String.valueOf(info.getId())}, null, null, "file_index");
            try {
                while (files.moveToNext()) {
                    DownloadInfoFile file = new DownloadInfoFile();
                    file.setIndex(files.getInt(0));
                    file.setPriority(files.getString(1));
                    file.setTotalLength(files.getLong(2));
                    file.setLength(files.getLong(3));
                    file.setFileName(files.getString(4));
                    file.setEpisode(files.isNull(5) ? null : files.getInt(5));
                    info.addFile(file);
                }
            } finally {
                files.close();
            }
        }
        return result;
    }

    /**
     * Inserts the record and its files, and sets the record's id.
     */
    public void persist(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("infohash", info.getInfohash());
            values.put("total_length", info.getTotalLength());
            values.put("share_id", info.getShareId());
            values.put("attrs", info.getAttrs());
            values.put("content_type", info.getContentType());
            values.put("location", info.getLocation());
            values.put("create_time", info.getCreateTime());
            values.put("download_state", info.getDownloadState() == null ? null : info.getDownloadState().name());
            // insertOrThrow throws on failure, so endTransaction runs without success and the
            // record and any file rows already inserted are rolled back.
            long id = db.insertOrThrow(TABLE_DOWNLOAD_INFO, null, values);
            for (DownloadInfoFile file : info.getFiles()) {
                ContentValues fileValues = new ContentValues();
                fileValues.put("download_info_id", id);
                fileValues.put("file_index", file.getIndex());
                fileValues.put("priority", file.getPriority());
                fileValues.put("total_length", file.getTotalLength());
                fileValues.put("length", file.getLength());
                fileValues.put("file_name", file.getFileName());
                fileValues.put("episode", file.getEpisode());
                db.insertOrThrow(TABLE_DOWNLOAD_INFO_FILE, null, fileValues);
            }
            db.setTransactionSuccessful();
            // The id is set only after every insert succeeded; on an exception the record keeps
            // its previous id.
            info.setId(id);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the record's state and its files' priority, episode and length.
     */
    public void update(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        String id = String.valueOf(info.getId());
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("download_state", info.getDownloadState() == null ? null : info.getDownloadState().name());
            // Of the record's columns only download_state changes; infohash, location, attrs and
            // the rest keep their stored values.
            db.update(TABLE_DOWNLOAD_INFO, values, "id = ?", new String[]{id});
            for (DownloadInfoFile file : info.getFiles()) {
                ContentValues fileValues = new ContentValues();
                fileValues.put("priority", file.getPriority());
                fileValues.put("episode", file.getEpisode());
                fileValues.put("length", file.getLength());
                // Rows match by record id and file index; a file added to info after persist has
                // no row, so nothing is changed for it, as update inserts nothing.
                db.update(TABLE_DOWNLOAD_INFO_FILE, fileValues, "download_info_id = ? AND file_index = ?",
                        new String[]{id, String.valueOf(file.getIndex())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(info.getId())};
        db.beginTransaction();
        try {
            // Both deletes share one transaction, so a failure leaves the record and all its files
            // in place.
            db.delete(TABLE_DOWNLOAD_INFO_FILE, "download_info_id = ?", id);
            db.delete(TABLE_DOWNLOAD_INFO, "id = ?", id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
