/*
 * Host stand-in: the device's MediaStore (content authority "media"), for the start and the
 * tests. It indexes a folder of media files as the media scanner would (title, mime type, dates
 * from the file's time, size, pixel size, GPS position from the EXIF tags, bucket from the folder)
 * into a table of its own, answers queries on external/file, external/images/media and
 * external/video/media, deletes rows together with their files, and notifies observers.
 */
package com.ralreria.gallerynext.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase mDb;
    private File mFolder;

    /**
     * Registers the provider for authority "media" over the given folder and indexes it.
     */
    public static DeviceMediaStore install(File folder) {
        DeviceMediaStore store = Robolectric.buildContentProvider(DeviceMediaStore.class)
                .create(MediaStore.AUTHORITY).get();
        store.mFolder = folder;
        store.scan();
        return store;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT, mime_type TEXT, latitude DOUBLE, longitude DOUBLE, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, orientation INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                + " media_type INTEGER)");
        return true;
    }

    /**
     * Indexes new and changed files, drops rows whose file is gone, then notifies observers.
     */
    public void scan() {
        List<File> files = new ArrayList<File>();
        collect(mFolder, files);
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            String mime = mimeOf(file.getName());
            if (mime == null) {
                continue;
            }
            paths.add(file.getAbsolutePath());
            long modified = file.lastModified() / 1000;
            Cursor c = mDb.rawQuery("SELECT date_modified FROM files WHERE _data=?",
                    new String[] {file.getAbsolutePath()});
            boolean same = c.moveToFirst() && c.getLong(0) == modified;
            c.close();
            if (same) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
            values.put("mime_type", mime);
            values.put("datetaken", file.lastModified());
            values.put("date_added", modified);
            values.put("date_modified", modified);
            // Orientation is always stored as 0 here, while the device's media scanner takes it
            // from the image's EXIF orientation tag.
            values.put("orientation", 0);
            values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().hashCode()));
            values.put("bucket_display_name", file.getParentFile().getName());
            values.put("_size", file.length());
            boolean image = mime.startsWith("image/");
            values.put("media_type", image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            if (image) {
                readImage(file, values);
            }
            mDb.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        Cursor c = mDb.rawQuery("SELECT _data FROM files", null);
        while (c.moveToNext()) {
            if (!paths.contains(c.getString(0))) {
                mDb.delete("files", "_data=?", new String[] {c.getString(0)});
            }
        }
        c.close();
        notifyChanged();
    }

    private static void collect(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Only .jpg, .jpeg, .png and .mp4 names get a type; other files are skipped by scan(), whereas
     * the device's scanner also indexes formats such as GIF, WebP and 3GP.
     */
    private static String mimeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return null;
    }

    private static void readImage(File file, ContentValues values) {
        try {
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                values.put("width", image.getWidth());
                values.put("height", image.getHeight());
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
        } catch (IOException e) {
            // Unreadable images are indexed without size or position, as the scanner does.
        }
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }

    /**
     * Narrows a query to the uri's media type and row id.
     */
    private static String where(Uri uri, String selection, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) {
            where.append(" AND media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (segments.contains("video")) {
            where.append(" AND media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND _id=?");
            args.add(0, last);
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        String where = where(uri, selection, args);
        return mDb.query("files", projection, where, args.toArray(new String[args.size()]),
                null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        String where = where(uri, selection, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        Cursor c = mDb.query("files", new String[] {"_data"}, where, whereArgs, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        int count = mDb.delete("files", where, whereArgs);
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the device's MediaStore, which reports a MIME type for
        // its media URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting always throws in this stub, while the device's MediaStore accepts new rows in
        // its media tables.
        throw new UnsupportedOperationException("the device's camera adds media, not the gallery");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws in this stub, while the device's MediaStore lets rows such as
        // title or orientation be changed.
        throw new UnsupportedOperationException("the gallery does not edit media rows");
    }
}
