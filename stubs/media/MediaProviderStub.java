/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does not
 * have. The tests and the start register it; it then answers the app's MediaStore calls:
 *
 *   MediaProviderStub media = MediaProviderStub.install();  // registers it for authority "media"
 *   Uri uri = media.addVideo(file, 253000);                 // a video the device holds, 4:13 long
 *
 * It keeps video rows (_id, title, _data, duration, _size, date_added, date_modified) in an
 * in-memory SQLite database, so queries take the app's projection, selection and sort order as
 * the device's provider does. content://media/external/video/media (and .../media/<id>) are the
 * videos; delete removes rows by the selection given. The scan (MediaStore.scanFile, which
 * MediaScannerConnection calls as "scan_file") adds the file, or updates its row, and returns its
 * URI. A row takes title, length and dates from the file itself; its duration is what the media
 * framework reports for the file (Robolectric's MediaMetadataRetriever: addVideo registers
 * durationMs there; 0 registers none, as for an encrypted DRM file the framework cannot read).
 * content://media/external/video/thumbnails has a row only for a thumbnail the provider made:
 * MediaStore.Video.Thumbnails.getThumbnail makes one from the framework's frame of the video at
 * time 0 (ShadowMediaMetadataRetriever.addFrame(path, 0, bitmap)); with no frame there is none.
 * getThumbnail itself returns null (the app only asks it to make the thumbnail).
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MediaProviderStub extends ContentProvider {
    private static final int VIDEOS = 1;
    private static final int VIDEO = 2;
    private static final int THUMBNAILS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEOS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/thumbnails", THUMBNAILS);
    }

    private SQLiteDatabase db;

    /** Creates the provider and registers it in Robolectric for MediaStore's authority. */
    public static MediaProviderStub install() {
        return Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
    }

    /**
     * Puts a video file on the device: the framework reports durationMs for it (none when 0) and
     * the provider scans it. Returns its content URI.
     */
    public Uri addVideo(File file, long durationMs) {
        if (durationMs > 0)
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationMs));
        return scan(file);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT UNIQUE,"
                + " duration INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, _data TEXT,"
                + " kind INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case VIDEOS:
                return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
            case VIDEO:
                // Drops the caller's selection and sort order; the real provider applies the
                // selection together with the id.
                return db.query("video", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
            case THUMBNAILS:
                return db.query("thumbnails", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the whole video table; an item URI deletes nothing here, where the real provider
        // removes that row.
        return MATCHER.match(uri) == VIDEOS ? db.delete("video", selection, selectionArgs) : 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method))
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    /** The row of a video file, added or brought up to date from the file; null for no file. */
    private synchronized Uri scan(File file) {
        if (!file.isFile())
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String duration = null;
        try {
            retriever.setDataSource(file.getPath());
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            // The framework cannot read it: no duration.
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("_data", file.getPath());
        values.put("duration", duration == null ? 0 : Long.parseLong(duration));
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        if (db.update("video", values, "_data = ?", new String[] {file.getPath()}) == 0)
            db.insert("video", null, values);
        try (Cursor c = db.query("video", new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null, null, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    /** Makes the thumbnail of a video when getThumbnail asks for it, from the framework's frame. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
            throws FileNotFoundException {
        String path = null;
        if (MATCHER.match(uri) == VIDEO) {
            try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                if (c.moveToFirst())
                    path = c.getString(0);
            }
        }
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            // No video, or the framework cannot read it.
        }
        if (frame == null)
            throw new FileNotFoundException("no thumbnail for " + uri);
        File thumb = new File(getContext().getCacheDir(), "media-thumbs/" + uri.getLastPathSegment() + ".jpg");
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues values = new ContentValues();
        values.put("video_id", Long.parseLong(uri.getLastPathSegment()));
        values.put("_data", thumb.getPath());
        values.put("kind", MediaStore.Video.Thumbnails.MINI_KIND);
        db.delete("thumbnails", "video_id = ?", new String[] {uri.getLastPathSegment()});
        db.insert("thumbnails", null, values);
        // The bitmap itself is not handed back: Robolectric's ImageDecoder cannot close a file
        // descriptor on JDK 17; the app reads the thumbnail's path from the thumbnails table.
        throw new FileNotFoundException("thumbnail of " + uri + " is " + thumb);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI; the real provider gives a MIME type for its media URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds no row, where the real provider inserts one and returns its URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the real provider.
        return 0;
    }
}
