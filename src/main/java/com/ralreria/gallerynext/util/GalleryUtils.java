package com.ralreria.gallerynext.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.ralreria.gallerynext.common.AllHelper;
import com.ralreria.gallerynext.common.DeleteService;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.data.ProviderWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared by the screens, the loaders and the sources.
 */
public class GalleryUtils {
    private static final String TAG = GalleryUtils.class.getSimpleName();

    /**
     * Query parameters getItemUri adds to an item uri (read back by BaseLoader.getBestImage) and
     * stripUri removes again.
     */
    private static final String PARAM_THUMBNAIL = "thumbnail";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_TYPE = "type";

    /** Extras FullscreenViewer and FullscreenAdapter read from their intent. */
    private static final String EXTRA_URI = ".uri";
    private static final String EXTRA_IMAGE_WIDTH = ".imageWidth";
    private static final String EXTRA_IMAGE_HEIGHT = ".imageHeight";
    private static final String EXTRA_TOP = ".top";
    private static final String EXTRA_LEFT = ".left";
    private static final String EXTRA_VIEW_WIDTH = ".viewWidth";
    private static final String EXTRA_VIEW_HEIGHT = ".viewHeight";

    private static final String TEMPORARY_SHARING_FOLDER = "share";

    /** Mean radius of the earth, in metres. */
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private GalleryUtils() {
    }

    /**
     * Removes the size query parameters (thumbnail, width, height) that getItemUri adds, keeping
     * every other part of the uri exactly as it was. An item's DATA value and the uri built from
     * it therefore strip to the same string.
     */
    public static String stripUri(String uri) {
        if (uri == null) {
            return null;
        }
        int queryStart = uri.indexOf('?');
        if (queryStart < 0) {
            return uri;
        }
        int fragmentStart = uri.indexOf('#', queryStart);
        String fragment = fragmentStart < 0 ? "" : uri.substring(fragmentStart);
        String query = fragmentStart < 0 ? uri.substring(queryStart + 1)
                : uri.substring(queryStart + 1, fragmentStart);

        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = Uri.decode(equals < 0 ? pair : pair.substring(0, equals));
            if (PARAM_THUMBNAIL.equals(name) || PARAM_WIDTH.equals(name)
                    || PARAM_HEIGHT.equals(name)) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(pair);
        }

        StringBuilder result = new StringBuilder(uri.substring(0, queryStart));
        if (kept.length() > 0) {
            result.append('?').append(kept);
        }
        return result.append(fragment).toString();
    }

    /**
     * Builds the uri Ion loads for an item: its uri with thumbnail=1|0, width and height set (any
     * earlier values replaced). A video whose uri has no type gets type=video, so the loaders
     * treat it as one.
     */
    public static String getItemUri(String uri, boolean thumbnail, boolean isVideo, int width,
            int height) {
        if (uri == null) {
            return null;
        }
        String stripped = stripUri(uri);
        int fragmentStart = stripped.indexOf('#');
        String fragment = fragmentStart < 0 ? "" : stripped.substring(fragmentStart);
        String base = fragmentStart < 0 ? stripped : stripped.substring(0, fragmentStart);

        StringBuilder result = new StringBuilder(base);
        char separator = base.indexOf('?') < 0 ? '?' : '&';
        if (isVideo && Uri.parse(base).getQueryParameter(PARAM_TYPE) == null) {
            result.append(separator).append(PARAM_TYPE).append("=video");
            separator = '&';
        }
        result.append(separator).append(PARAM_THUMBNAIL).append('=').append(thumbnail ? "1" : "0");
        result.append('&').append(PARAM_WIDTH).append('=').append(width);
        result.append('&').append(PARAM_HEIGHT).append('=').append(height);
        return result.append(fragment).toString();
    }

    /**
     * File extension (without the dot) for a MIME type. Unknown or missing types fall back on the
     * media type: mp4 for videos, jpg for everything else.
     */
    public static String getExtensionFromMime(String mimeType, Integer mediaType) {
        String extension = null;
        if (!TextUtils.isEmpty(mimeType)) {
            String mime = mimeType.toLowerCase(Locale.US).trim();
            int parameters = mime.indexOf(';');
            if (parameters >= 0) {
                mime = mime.substring(0, parameters).trim();
            }
            extension = getKnownExtension(mime);
            if (extension == null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            }
        }
        if (TextUtils.isEmpty(extension)) {
            boolean isVideo = mediaType != null
                    && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            if (!isVideo && mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/")) {
                isVideo = true;
            }
            extension = isVideo ? "mp4" : "jpg";
        }
        return extension;
    }

    private static String getKnownExtension(String mime) {
        switch (mime) {
            case "image/jpeg":
            case "image/jpg":
            case "image/pjpeg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
            case "image/bmp":
            case "image/x-ms-bmp":
                return "bmp";
            case "image/webp":
                return "webp";
            case "image/heic":
                return "heic";
            case "video/mp4":
            case "video/mpeg4":
                return "mp4";
            case "video/3gpp":
                return "3gp";
            case "video/3gpp2":
                return "3g2";
            case "video/webm":
                return "webm";
            case "video/quicktime":
                return "mov";
            case "video/x-matroska":
                return "mkv";
            case "video/mpeg":
                return "mpg";
            case "video/avi":
            case "video/x-msvideo":
                return "avi";
            default:
                return null;
        }
    }

    /**
     * Opens the camera app for a still picture.
     */
    public static void startCameraActivity(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No camera activity", e);
        }
    }

    /**
     * Opens FullscreenViewer on the item uri. The extras are those of displayParameters, plus
     * ".uri", the thumbnail size the grid requested (".imageWidth", ".imageHeight") and, when a
     * thumbnail view is given, its place on screen (".top", ".left", ".viewWidth",
     * ".viewHeight"), from which the viewer zooms in.
     */
    public static void startFullScreenActivity(Activity activity, ImageView thumbnail, String uri,
            Bundle displayParameters, ViewHolder viewHolder) {
        Intent intent = new Intent(activity, FullscreenViewer.class);
        Bundle extras = displayParameters != null ? new Bundle(displayParameters) : new Bundle();
        extras.putString(EXTRA_URI, uri);

        // The thumbnail size the grid asked for, so the viewer asks for the same (cached) one.
        Integer imageWidth = null;
        Integer imageHeight = null;
        if (viewHolder != null) {
            ContentValues values = viewHolder.getContentValues();
            imageWidth = values.getAsInteger("width");
            imageHeight = values.getAsInteger("height");
        }
        if (uri != null && (imageWidth == null || imageHeight == null)
                && (!extras.containsKey(EXTRA_IMAGE_WIDTH) || !extras.containsKey(EXTRA_IMAGE_HEIGHT))) {
            Uri parsed = Uri.parse(uri);
            imageWidth = parseInteger(parsed.getQueryParameter(PARAM_WIDTH));
            imageHeight = parseInteger(parsed.getQueryParameter(PARAM_HEIGHT));
        }
        if (imageWidth != null && imageHeight != null) {
            extras.putInt(EXTRA_IMAGE_WIDTH, imageWidth);
            extras.putInt(EXTRA_IMAGE_HEIGHT, imageHeight);
        }

        if (thumbnail != null) {
            int[] location = new int[2];
            thumbnail.getLocationOnScreen(location);
            extras.putInt(EXTRA_LEFT, location[0]);
            extras.putInt(EXTRA_TOP, location[1]);
            extras.putInt(EXTRA_VIEW_WIDTH, thumbnail.getWidth());
            extras.putInt(EXTRA_VIEW_HEIGHT, thumbnail.getHeight());
        }

        intent.putExtras(extras);
        activity.startActivity(intent);
        // The viewer runs its own zoom from the thumbnail.
        activity.overridePendingTransition(0, 0);
    }

    private static Integer parseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Marks the items hidden (hidden=1) at once, so every view drops them, and notifies
     * notifyUri. Then runs onHidden and, when startDeleteService is set, starts DeleteService,
     * which deletes the hidden rows at their source; otherwise they stay pending (undoable with
     * undoPendingDelete) until someone starts it. onDone runs last. Both runnables run on the main
     * thread; either may be null.
     *
     * @param uris the items' uris (their DATA values, ion://authority/id?...)
     */
    public static void deleteMediaItem(Uri notifyUri, boolean startDeleteService, Context context,
            final Runnable onHidden, final Runnable onDone, String... uris) {
        setHidden(context, notifyUri, true, uris);
        runOnMainThread(onHidden);
        if (startDeleteService) {
            startDeleteService(context);
        }
        runOnMainThread(onDone);
    }

    /**
     * Shows an item deleteMediaItem hid (hidden=0) again and notifies notifyUri.
     */
    public static void undoPendingDelete(Uri notifyUri, Context context, String uri) {
        setHidden(context, notifyUri, false, uri);
    }

    private static void setHidden(Context context, Uri notifyUri, boolean hidden, String... uris) {
        if (uris == null || uris.length == 0) {
            return;
        }
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ProviderDatabase.COLUMN_HIDDEN, hidden ? 1 : 0);
        int updated = 0;
        db.beginTransaction();
        try {
            for (String uri : uris) {
                List<String> args = new ArrayList<String>();
                String selection = getItemSelection(context, uri, args);
                if (selection == null) {
                    Log.w(TAG, "Not a gallery item: " + uri);
                    continue;
                }
                updated += db.update(ProviderDatabase.IMAGES_TABLE, values, selection,
                        args.toArray(new String[args.size()]));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (updated > 0 && notifyUri != null) {
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Selection over the images table for an item uri, ion://authority/id. Under the "all"
     * authority the id is the normalized id, limited to the current source when one is selected;
     * under a source's authority it is that source's _id.
     */
    private static String getItemSelection(Context context, String uri, List<String> args) {
        if (uri == null) {
            return null;
        }
        Uri parsed = Uri.parse(uri);
        String authority = parsed.getAuthority();
        String id = parsed.getLastPathSegment();
        if (authority == null || id == null) {
            return null;
        }
        if (AllHelper.AUTHORITY.equals(authority)) {
            args.add(id);
            DataSourceType current = getCurrentDataSourceType(context);
            if (current != null && current.isProvider()) {
                args.add(current.getAuthority());
                return ProviderDatabase.NORMALIZED_ID + "=? AND " + ProviderDatabase.AUTHORITY + "=?";
            }
            return ProviderDatabase.NORMALIZED_ID + "=?";
        }
        if (DataSourceTypeManager.getProviderForAuthority(authority) == null) {
            return null;
        }
        args.add(id);
        args.add(authority);
        return ProviderDatabase.ALBUM_ID_COLUMN + "=? AND " + ProviderDatabase.AUTHORITY + "=?";
    }

    private static DataSourceType getCurrentDataSourceType(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GalleryApp) {
            return ((GalleryApp) app).mDataSourceType;
        }
        return null;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Starts DeleteService, which deletes every hidden item at its source and from provider.db.
     */
    public static void startDeleteService(Context context) {
        context.startService(new Intent(context, DeleteService.class));
    }

    /**
     * Folder that files handed to other apps are downloaded into: the app's folder on external
     * storage, or its cache folder when there is no external storage.
     */
    public static File getFolderForTemporarySharing(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File folder = new File(base, TEMPORARY_SHARING_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "Cannot create " + folder);
        }
        folder.setReadable(true, false);
        folder.setExecutable(true, false);
        return folder;
    }

    /**
     * A chooser for the intent that leaves out the activities of the given packages. With nothing
     * to exclude it is the plain chooser.
     */
    public static Intent createFilteredChooser(Context context, String title, Intent intent,
            String... excludedPackages) {
        if (excludedPackages == null || excludedPackages.length == 0) {
            return Intent.createChooser(intent, title);
        }
        Set<String> excluded = new HashSet<String>();
        for (String packageName : excludedPackages) {
            excluded.add(packageName);
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        List<Intent> targets = new ArrayList<Intent>();
        ArrayList<ComponentName> excludedComponents = new ArrayList<ComponentName>();
        if (activities != null) {
            for (ResolveInfo info : activities) {
                if (info.activityInfo == null) {
                    continue;
                }
                ComponentName component = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                if (excluded.contains(info.activityInfo.packageName)) {
                    excludedComponents.add(component);
                    continue;
                }
                Intent target = new Intent(intent);
                target.setComponent(component);
                targets.add(target);
            }
        }

        if (targets.isEmpty()) {
            // Nothing else handles it: the chooser shows the intent minus the excluded ones.
            Intent chooser = Intent.createChooser(intent, title);
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    excludedComponents.toArray(new ComponentName[excludedComponents.size()]));
            return chooser;
        }
        Intent chooser = Intent.createChooser(targets.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targets.toArray(new Parcelable[targets.size()]));
        return chooser;
    }

    /**
     * Opens a map app at the location. Nothing happens without a valid location.
     */
    public static void showOnMap(Context context, Double latitude, Double longitude) {
        if (latitude == null || longitude == null || !isValidLocation(latitude, longitude)) {
            Log.w(TAG, "No location to show: " + latitude + "," + longitude);
            return;
        }
        String position = String.format(Locale.US, "%f,%f", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No map activity", e);
        }
    }

    /**
     * "IMG_0001.jpg" gives "IMG_0001". Names without an extension, or whose only dot leads, are
     * returned unchanged.
     */
    public static String stripFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    public static void addAccount(Context context, String authority) {
        addAccount(context, authority, null);
    }

    /**
     * Adds the accounts row of a source (and account name, which may be null) unless it exists.
     */
    public static void addAccount(Context context, String authority, String accountName) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> args = new ArrayList<String>();
            String selection = getAccountSelection(authority, accountName, args);
            Cursor cursor = db.query(ProviderDatabase.ACCOUNTS_TABLE,
                    new String[] { ProviderDatabase.ACCOUNT_ID }, selection,
                    args.toArray(new String[args.size()]), null, null, null);
            boolean exists;
            try {
                exists = cursor != null && cursor.getCount() > 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!exists) {
                ContentValues values = new ContentValues();
                values.put(ProviderDatabase.AUTHORITY, authority);
                if (accountName != null) {
                    values.put(ProviderDatabase.ACCOUNT_NAME, accountName);
                } else {
                    values.putNull(ProviderDatabase.ACCOUNT_NAME);
                }
                db.insert(ProviderDatabase.ACCOUNTS_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every account of the source.
     */
    public static void deleteAccount(Context context, String authority) {
        deleteAccount(context, authority, null);
    }

    /**
     * Removes the account (every account of the source when accountName is null) together with
     * its images, settings and albums, and tells the views.
     */
    public static void deleteAccount(Context context, String authority, String accountName) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        DataSourceType type = DataSourceTypeManager.getProviderForAuthority(authority);
        int deleted = 0;
        db.beginTransaction();
        try {
            String selection;
            String[] args;
            if (accountName == null) {
                selection = ProviderDatabase.AUTHORITY + "=?";
                args = new String[] { authority };
            } else {
                selection = ProviderDatabase.AUTHORITY + "=? AND "
                        + ProviderDatabase.ACCOUNT_NAME + "=?";
                args = new String[] { authority, accountName };
            }

            List<String> accountIds = new ArrayList<String>();
            Cursor cursor = db.query(ProviderDatabase.ACCOUNTS_TABLE,
                    new String[] { ProviderDatabase.ACCOUNT_ID }, selection, args,
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        accountIds.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }

            // The tables reference the account with ON DELETE CASCADE; the rows are removed here
            // as well, so nothing depends on foreign keys being enabled.
            for (String accountId : accountIds) {
                String[] idArg = new String[] { accountId };
                deleted += db.delete(ProviderDatabase.IMAGES_TABLE,
                        ProviderDatabase.ACCOUNT_ID + "=?", idArg);
                db.delete(ProviderDatabase.SETTINGS_TABLE, ProviderDatabase.ACCOUNT_ID + "=?", idArg);
                if (type != null && type.isProvider()) {
                    db.delete(type.getAlbumTableName(), ProviderDatabase.ACCOUNT_ID + "=?", idArg);
                }
                deleted += db.delete(ProviderDatabase.ACCOUNTS_TABLE,
                        ProviderDatabase.ACCOUNT_ID + "=?", idArg);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (deleted > 0) {
            context.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        }
    }

    private static String getAccountSelection(String authority, String accountName,
            List<String> args) {
        args.add(authority);
        if (accountName == null) {
            return ProviderDatabase.AUTHORITY + "=? AND " + ProviderDatabase.ACCOUNT_NAME + " IS NULL";
        }
        args.add(accountName);
        return ProviderDatabase.AUTHORITY + "=? AND " + ProviderDatabase.ACCOUNT_NAME + "=?";
    }

    /**
     * False for (0, 0), which is what a missing location is stored as, and for values outside the
     * ranges of latitude and longitude.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude == 0.0 && longitude == 0.0) {
            return false;
        }
        return latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * Distance in metres between two points given in radians, by the equirectangular
     * approximation: good for the short distances clustering compares.
     */
    public static double fastDistanceMeters(double latRad1, double lngRad1, double latRad2,
            double lngRad2) {
        double dLng = lngRad2 - lngRad1;
        // Take the short way round across the 180th meridian.
        if (dLng > Math.PI) {
            dLng -= 2 * Math.PI;
        } else if (dLng < -Math.PI) {
            dLng += 2 * Math.PI;
        }
        double x = dLng * Math.cos((latRad1 + latRad2) / 2);
        double y = latRad2 - latRad1;
        return EARTH_RADIUS_METERS * Math.sqrt(x * x + y * y);
    }
}
