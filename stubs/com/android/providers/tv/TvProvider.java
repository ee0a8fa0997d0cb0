/*
 * Stand-in for the TV system's own provider (authority android.media.tv), which belongs to the TV
 * and not to this app. It keeps channels and preview programs in SQLite and channel logos in files,
 * for the calls that Recommend and ChannelLogoUtils make. Tests and the start register it with
 * Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is held in memory, so each provider starts empty, unlike the system's
        // provider, which keeps its rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                + " display_name TEXT, app_link_intent_uri TEXT)");
        db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " channel_id INTEGER, type INTEGER, title TEXT, short_description TEXT,"
                + " poster_art_uri TEXT, intent_uri TEXT)");
        return true;
    }

    // The first path segment names the table: "channel" or "preview_program".
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // TvContract.buildPreviewProgramsUriForChannel names the channel in the "channel" parameter.
        String channel = uri.getQueryParameter("channel");
        if (channel != null) {
            selection = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + " = ?";
            selectionArgs = new String[] {channel};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), TvContract.PreviewPrograms._ID + " = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the system's provider, which updates matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // A channel's logo, content://android.media.tv/channel/<id>/logo, is kept as a file of its own.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logo = new File(getContext().getFilesDir(), "channel_logo_" + uri.getPathSegments().get(1));
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
