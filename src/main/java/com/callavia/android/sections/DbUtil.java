/*
 * Keeps bookmarks in one SQLite table keyed by id, opened through a helper that init builds from
 * the application context; every other method needs init to have run, or it fails on the null
 * helper. Writes turn a Bookmark into a row with values, and reads turn rows back into new
 * Bookmark objects with query. saveBookmark and deleteBookmark also pass the change to APIService
 * when sync is true, while updateBookmark and setBookmarkSynced change only the local row.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks on the device, in SQLite. A change made with sync true is also sent to the
 * server; false keeps it local, as for changes that came from the server.
 */
public class DbUtil {
    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // onCreate runs only when the database file does not exist yet, and the file is opened on
        // the first getReadableDatabase or getWritableDatabase call.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "callavia.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT,"
                        + " preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static List<Bookmark> getBookmarks() {
        return query(null, null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        // synced holds 1 or 0, as values writes it, so this picks the rows the server has not yet
        // confirmed.
        return query("synced = ?", new String[]{"0"});
    }

    public static boolean isBookmarked(String id) {
        return !query("id = ?", new String[]{id}).isEmpty();
    }

    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // insert returns -1 instead of throwing when the id is already in the table, so the stored
        // row is left as it was while the server call below still goes out.
        helper.getWritableDatabase().insert("bookmarks", null, values(bookmark));
        if (sync) {
            APIService.addBookmark(bookmark, null);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        // Every column is rewritten from the object, synced included, so a Bookmark whose synced
        // is false marks the row unsynced again.
        helper.getWritableDatabase().update("bookmarks", values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update("bookmarks", values, "id = ?", new String[]{bookmark.id});
    }

    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        helper.getWritableDatabase().delete("bookmarks", "id = ?", new String[]{bookmark.id});
        if (sync) {
            APIService.removeBookmark(bookmark);
        }
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        values.put("synced", bookmark.synced ? 1 : 0);
        return values;
    }

    private static List<Bookmark> query(String selection, String[] selectionArgs) {
        List<Bookmark> bookmarks = new ArrayList<>();
        // Rows come back in rowid order, the order they were inserted; try-with-resources closes
        // the cursor even when a column lookup throws.
        try (Cursor cursor = helper.getReadableDatabase().query("bookmarks", null, selection, selectionArgs, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                // Any stored value other than 1 reads as false.
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }
}
