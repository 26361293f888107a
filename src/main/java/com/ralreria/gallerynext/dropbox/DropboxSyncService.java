package com.ralreria.gallerynext.dropbox;

import android.content.ContentValues;
import android.graphics.Point;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the configured Dropbox folders into the provider database using delta cursors stored for
 * each folder.
 */
public class DropboxSyncService extends ProviderWrapper {
    private static final String TAG = DropboxSyncService.class.getSimpleName();

    /**
     * Format of the dates Dropbox gives us.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.ENGLISH);

    /**
     * Sizes to create for each thumbnail
     */
    static final ArrayList<Pair<String, Point>> thumbnailSizes = new ArrayList<Pair<String, Point>>() {
        {
            add(new Pair<String, Point>("xs", new Point(32, 32)));
            add(new Pair<String, Point>("s", new Point(64, 64)));
            add(new Pair<String, Point>("m", new Point(128, 128)));
            add(new Pair<String, Point>("l", new Point(640, 480)));
            add(new Pair<String, Point>("xl", new Point(1024, 768)));
        }
    };

    /**
     * The rows of the files under a folder: all rows sharing the _id of an original whose url
     * starts with the folder's "/files/%s/folder/".
     */
    private static final String UNDER_FOLDER =
            "authority=? AND _id IN (SELECT _id FROM images WHERE instr(content_url, ?)=1)";

    private DropboxAPI<AndroidAuthSession> mDBApi;

    @Override
    public void sync() {
        // Initialize APIs
        mDBApi = DropboxHelper.getApi(this);

        // Make sure we are actually ready to sync
        if (mDBApi.getSession().isLinked()) {
            // An unlinked session, meaning no stored tokens, skips syncing entirely.
            syncPhotoList();
        }
    }

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_DROPBOX;
    }

    /**
     * Media item data taken from a Dropbox entry.
     */
    private static class Photo {
        String mime;
        String id;
        String url;
        Date lastUpdate;
        Date dateTaken;
        String title;
    }

    /**
     * Converts a Dropbox File into a Photo object.
     * @param item - A Dropbox File
     * @return - null if the item is null, otherwise a Photo
     * object representation of the item
     */
    private Photo getPhotoFromDropboxFile(DropboxAPI.Entry item) {
        Photo p = null;
        if (item != null) {
            p = new Photo();
            Date modified = null;
            Date created = null;
            try {
                // Both dates are parsed before either is assigned, so a failure in either one
                // leaves both unset.
                modified = DATE_FORMAT.parse(item.modified);
                created = DATE_FORMAT.parse(item.clientMtime);
                p.lastUpdate = modified;
                p.dateTaken = created;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The id comes from the lowercased path so that delete entries, which carry lcPath,
            // resolve to the same id.
            p.id = makeContentId(item.path.toLowerCase(Locale.US));
            p.title = item.fileName();
            // The "%s" is kept literally here. It is filled in by fixupContentUrl and stripped by
            // deleteRemoteMedia.
            p.url = "/files/%s" + item.path.toLowerCase(Locale.US);
            p.mime = item.mimeType;
        }

        return p;
    }

    /**
     * @return The list of sync folders this service will check
     */
    JSONObject getSyncFolders() {
        String jsonData = getSettingsValue(DropboxHelper.PREF_SYNC_FOLDERS,
                getAccountId(getProvider().getAuthority()));
        // Falls back to the default folders when no value is stored or the stored JSON fails to
        // parse.
        JSONObject folders = DropboxHelper.DEFAULT_FOLDERS;
        // Convert json string back into JSONObject; the defaults are copied the same way, as the
        // sync writes its cursors into the object it gets.
        try {
            folders = new JSONObject(TextUtils.isEmpty(jsonData) ? folders.toString() : jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return folders;
    }

    /**
     * Walks the delta pages of each sync folder and stores the image and video
     * entries, with their thumbnails, in the provider database.
     */
    private void syncPhotoList() {
        final int accountId = ensureAccount(getAccountId(getProvider().getAuthority()));
        if (accountId == -1) {
            return;
        }
        JSONObject folders = getSyncFolders();
        Iterator<String> folderIter = folders.keys();
        while (folderIter.hasNext()) {
            String folder = folderIter.next();
            // A missing token stays null, which requests the folder's delta from the start.
            String token = null;
            try {
                token = folders.getString(folder);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                boolean hasMore = true;

                while (hasMore) {
                    DropboxAPI.DeltaPage<DropboxAPI.Entry> page = mDBApi.delta(token, "/" + folder);

                    if (page.reset && !TextUtils.isEmpty(token)) {
                        // If we receive a reset signal and the token isn't empty then remove this
                        // set of files as we weren't able to sync from the very beginning

                        //remove the files that are associated with this folder
                        getWriteableDatabase().delete("images", UNDER_FOLDER,
                                new String[]{getProvider().getAuthority(), "/files/%s/" + folder + "/"});
                    }
                    if (!page.entries.isEmpty()) {
                        // The token advances only on pages that have entries. An empty page ends
                        // this folder without storing its cursor.
                        token = page.cursor;
                        hasMore = page.hasMore;
                        try {
                            folders.put(folder, token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (DropboxAPI.DeltaEntry<DropboxAPI.Entry> entryBase : page.entries) {
                            if (entryBase != null) {
                                // Handle any deleted entries here
                                if (entryBase.metadata == null) {
                                    // Null metadata marks a deleted path; a deleted folder
                                    // comes alone, so the files under it go with it.
                                    deleteMediaItem(makeContentId(entryBase.lcPath));
                                    getWriteableDatabase().delete("images", UNDER_FOLDER, new String[]{
                                            getProvider().getAuthority(), "/files/%s" + entryBase.lcPath + "/"});
                                    continue;
                                }

                                String mime = entryBase.metadata.mimeType;

                                if (!entryBase.metadata.isDir
                                        && (mime.contains("image")
                                        || mime.contains("video"))) {
                                    Photo p = getPhotoFromDropboxFile(entryBase.metadata);
                                    ContentValues mediaValues = getValuesForPhoto(p);
                                    mediaValues.put("account_id",
                                            accountId);
                                    insertMediaItem(mediaValues);

                                    // Thumbnail rows are written for every video, and for images
                                    // only when Dropbox reports a thumbnail.
                                    if (entryBase.metadata.thumbExists || p.mime.contains("video")) {
                                        // Generate all thumbnails that we want
                                        for (Pair<String, Point> size : thumbnailSizes) {
                                            // The same values are reused, so only the overwritten
                                            // columns differ from the original row.
                                            mediaValues.put("is_original", 0);
                                            mediaValues.put("width", size.second.x);
                                            mediaValues.put("height", size.second.y);
                                            mediaValues.put("content_url",
                                                    "/thumbnails/%s" + entryBase.metadata.path + "?size=" + size.first);
                                            mediaValues.put("account_id", accountId);
                                            insertMediaItem(mediaValues);
                                        }
                                    }
                                }
                            }
                        }
                        // Commits once per delta page.
                        commitTransaction();
                    } else {
                        hasMore = false;
                    }
                }
            } catch (DropboxException e) {
                e.printStackTrace();
                // A Dropbox error aborts the whole sync before any tokens are saved, so the next
                // run resumes from the previously stored tokens.
                return;
            }
        }
        // Write the token for future calls
        DropboxHelper.setSyncFolders(this, folders);
    }

    /**
     * Converts a photo object to content values for the images table.
     * @param p - The Photo object of the file you want to insert
     * @return - the content values for the photo
     */
    private ContentValues getValuesForPhoto(Photo p) {
        ContentValues mediaValues = new ContentValues();
        mediaValues.put("_id", p.id);

        // date_modified is stored in seconds while datetaken stays in milliseconds. For example,
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        mediaValues.put("date_modified", p.lastUpdate.getTime() / 1000);
        mediaValues.put("datetaken", p.dateTaken.getTime());
        mediaValues.put("content_url", p.url);
        mediaValues.put("mime_type", p.mime);
        mediaValues.put("title", p.title);
        mediaValues.put("is_original", 1);
        mediaValues.put("media_type", p.mime.contains("video")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mediaValues.put("width", 0);
        mediaValues.put("height", 0);
        // Create a virtual folder for the provider
        File parent = new File(p.url).getParentFile();
        String bucket_name = "Dropbox";
        if (parent != null && !TextUtils.isEmpty(parent.getName())) {
            bucket_name = parent.getName();
        }
        mediaValues.put("bucket_display_name", bucket_name);

        return mediaValues;
    }

}
