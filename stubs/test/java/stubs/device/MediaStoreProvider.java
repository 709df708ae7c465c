/*
 * Device stand-in for the phone's media store (test class path only): a ContentProvider for the
 * authority "media" over an in-memory SQLite table with the columns that MediaModule reads.
 * Images and videos are told apart by the URI they were inserted under
 * (content://media/external/images/media or content://media/external/video/media).
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row vanishes with the provider, unlike the
        // device's lasting media store.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
                + " _display_name TEXT, _data TEXT, _size INTEGER, duration INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, mime_type TEXT)");
        return true;
    }

    /** "images" or "video": the segment after "external". */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** A row's URI ends in its id: external/images/media/12. */
    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder where = new StringBuilder("kind = ?");
        List<String> args = new ArrayList<>();
        args.add(kind(uri));
        if (isRow(uri)) {
            where.append(" AND _id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("files", projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return isRow(uri) && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!isRow(uri) || !cursor.moveToFirst()) {
                throw new FileNotFoundException("no media row: " + uri);
            }
            // The mode argument is ignored and the file always opens read-only, whereas the real
            // media store also grants write modes such as "w".
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike the real media store, rows can't be updated or deleted here; both this call and
        // delete throw.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
