/*
 * Serves the phone's audio media library on the host: add appends a row to a static list that
 * every query of the external audio URI returns, and gives ShadowMediaPlayer the same duration for
 * that path, so the list and the player agree. start must run before add in each test, because the
 * list outlives a test and the provider must be registered for the activity's queries.
 */
package com.gallevio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the phone's media library: a provider under "media" that answers
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI with one row per song, and the player that knows
 * each song's duration.
 */
public class MediaLibrary extends ContentProvider {

    /**
     * Rows follow query's column order: _ID, DISPLAY_NAME, TITLE, DURATION, ALBUM_ID, DATA.
     */
    private static final List<Object[]> songs = new ArrayList<>();

    /** Registers the provider with no songs; "" is an empty media of duration 0, as on a phone. */
    static void start() {
        songs.clear();
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(""), new ShadowMediaPlayer.MediaInfo(0, 0));
    }

    static void add(String path, String title, int duration) {
        // IDs count from 1 in adding order and every album id is 1; "/music/a.mp3" gives display
        // name "a.mp3".
        songs.add(new Object[]{songs.size() + 1, new File(path).getName(), title, duration, 1, path});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA});
        // Other URIs give the columns with no rows; projection, selection and sort order are
        // ignored.
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            for (Object[] song : songs) {
                cursor.addRow(song);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
