/*
 * Syncs the signed-in user's Facebook albums, album photos, tagged photos, uploaded videos and
 * tagged videos into local media rows through the Graph API. sync reads the stored token, sets
 * mAccountId and runs syncPhotos, then syncVideos. Each list is fetched page by page through
 * retrieveAndParseJsonUtil, which inserts every item and reports failures through the shared
 * mPageFailed flag. Callers reset that flag before a run of pages and read it afterwards to decide
 * whether to keep their saved progress. Progress is kept as album-table rows (per-album update
 * times and per-list since values) and as per-album before cursors in settings. After the inserts,
 * removed items are found by comparing local ids with each list's full remote id set.
 */
package com.ralreria.gallerynext.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.picasa.PicasaSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the user's Facebook photos, albums and videos into the local media database.
 */
public class FacebookSyncService extends ProviderWrapper {
    private static final String TAG = FacebookSyncService.class.getSimpleName();

    /**
     * Also the prefix of the per-album photo URLs built in syncYourAlbumPhotos.
     */
    public static final String GRAPH_URL_BASE = "https://graph.facebook.com/";
    /**
     * These three names become the bucket_display_name of the rows their lists insert and the
     * title of the matching timestamp row. The deletion checks look local rows up by the same
     * name.
     */
    private static final String PHOTO_TAGGED_YOU = "Photos of You";
    private static final String VIDEO_TAGGED_YOU = "Videos of You";
    private static final String VIDEO_UPLOADED = "Uploaded Videos";
    /**
     * Asks for pages of up to 200 items. The access token must be appended right after this text,
     * and every URL built from it does so.
     */
    private static final String LIMIT_ACCESS_TOKEN = "limit=200&access_token=";
    /**
     * These keys are written as _id values in the album table, next to numeric album ids, so one
     * table holds both per-album update times and per-list since values.
     */
    private static final String VIDEO_UPLOADED_TIMESTAMP = "videos_uploaded";
    private static final String VIDEO_TAGGED_TIMESTAMP = "videos_tagged";
    private static final String PHOTOS_OF_YOU_TIMESTAMP = "photos_tagged";
    /**
     * Set by sync from ensureAccount before any other step runs. A value of -1 stops the sync, and
     * album, settings and media rows written here carry it.
     */
    private int mAccountId;
    /** Set when a page of photos or videos could not be fetched or read. */
    private boolean mPageFailed;
    /**
     * The list URLs end with the token key, so the token is added when each request URL is built.
     */
    private final String GRAPH_URL_PHOTOS_OF_YOU = GRAPH_URL_BASE
            + "me/photos?"
            + LIMIT_ACCESS_TOKEN;
    private final String GRAPH_URL_YOUR_ALBUMS = GRAPH_URL_BASE
            + "me/albums?fields=id,updated_time,name&"
            + LIMIT_ACCESS_TOKEN;
    private final String GRAPH_URL_VIDEOS_UPLOADED = GRAPH_URL_BASE
            + "me/videos?type=uploaded&"
            + LIMIT_ACCESS_TOKEN;
    private final String GRAPH_URL_VIDEOS_TAGGED = GRAPH_URL_BASE
            + "me/videos?"
            + LIMIT_ACCESS_TOKEN;
    /**
     * Appended, with the stored value, only when that value is nonzero, so a first run lists
     * everything.
     */
    private final String TIMESTAMP_IN_URL = "&since=";


    /**
     * Shared by the album-list parse and the media-item parse. The Z pattern letter accepts
     * numeric offsets such as +0000.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Pairs each paging direction's key inside paging.cursors with the key of its ready-made page
     * URL inside paging: after goes with next, and before goes with previous.
     */
    enum FacebookPagingCursor {
        AFTER_CURSOR("after", "next"),
        BEFORE_CURSOR("before", "previous");

        private String cursorStringKey;
        private String urlStringKey;

        private FacebookPagingCursor(String cursorStringArg, String urlStringArg) {
            cursorStringKey = cursorStringArg;
            urlStringKey = urlStringArg;
        }

        public String getCursorStringKey() {
            return cursorStringKey;
        }

        public String getUrlStringKey() {
            return urlStringKey;
        }
    }

    /**
     * Without a stored token nothing is synced. Photos are synced before videos, and both run only
     * when ensureAccount returned an id other than -1.
     */
    @Override
    public void sync() {
        SharedPreferences prefs = getSharedPreferences(
                FacebookConfigurationActivity.FACEBOOK_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String accessToken = prefs.getString(FacebookConfigurationActivity.FACEBOOK_KEY_ACCESS_TOKEN,
                null);
        if (accessToken == null){
            Log.e(TAG, "the access token is null, haven't login to facebook yet");
        } else {
            mAccountId = ensureAccount(getAccountId(getProvider().getAuthority()));
            if (mAccountId != -1) {
                syncPhotos(accessToken);
                syncVideos(accessToken);
            }
        }
    }

    /**
     * Syncs uploaded videos and then tagged videos, each from its own stored since value, and only
     * then runs the deletion checks. Example: a stored uploaded value of 1500 adds &since=1500 to
     * the URL, while a stored 0 adds nothing.
     */
    private void syncVideos(final String accessToken) {
        long videosYouUploadedTimestamp =
                    getLastUpdatedTimeFromDatabase(VIDEO_UPLOADED_TIMESTAMP);
        String sinceStringForVideosUploaded = (videosYouUploadedTimestamp == 0) ? ""
                : TIMESTAMP_IN_URL + videosYouUploadedTimestamp;
        String urlVideosUploaded = GRAPH_URL_VIDEOS_UPLOADED + accessToken
                + sinceStringForVideosUploaded;
        syncPhotosOrVideosWithTimestampPaging(VIDEO_UPLOADED, urlVideosUploaded,
                videosYouUploadedTimestamp, VIDEO_UPLOADED_TIMESTAMP,
                PicasaSyncService.MediaType.MEDIA_TYPE_VIDEO);

        long videosTaggedYouTimestamp =
                getLastUpdatedTimeFromDatabase(VIDEO_TAGGED_TIMESTAMP);
        String sinceStringForVideosTagged =
                videosTaggedYouTimestamp == 0 ? "" :
                        TIMESTAMP_IN_URL + videosTaggedYouTimestamp;
        String urlVideosTagged = GRAPH_URL_VIDEOS_TAGGED + accessToken
                + sinceStringForVideosTagged;
        syncPhotosOrVideosWithTimestampPaging(VIDEO_TAGGED_YOU, urlVideosTagged,
                videosTaggedYouTimestamp, VIDEO_TAGGED_TIMESTAMP,
                PicasaSyncService.MediaType.MEDIA_TYPE_VIDEO);

        // The id lists for deletion carry no since parameter, because the comparison needs the
        // whole remote list.
        String urlVideoUploadedForDeletion = GRAPH_URL_VIDEOS_UPLOADED + accessToken + "&field=id";
        syncToSeeDeletionNeeded(VIDEO_UPLOADED, urlVideoUploadedForDeletion);

        String urlVideoOfYouForDeletion = GRAPH_URL_VIDEOS_TAGGED + accessToken + "&field=id";
        syncToSeeDeletionNeeded(VIDEO_TAGGED_YOU, urlVideoOfYouForDeletion);
    }

    /**
     * Fetches the first page and records a newer since value taken from its previous link, then
     * walks the older pages. Precondition: lastUpdateTime is the value stored under timestampKey.
     */
    private void syncPhotosOrVideosWithTimestampPaging(String album, final String url,
           final long lastUpdateTime, String timestampKey,
           final PicasaSyncService.MediaType type) {
        // Reset here because retrieveAndParseJsonUtil only ever sets the flag, and the flag must
        // cover just this list's pages.
        mPageFailed = false;
        JsonObject pagingObject = retrieveAndParseJsonUtil(url, type, album);
        if (pagingObject != null) {
            if (pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()) != null) {
                String previousPageUrl = pagingObject
                        .get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()).getAsString();
                Uri previousPage = Uri.parse(previousPageUrl);
                // The previous link's since parameter becomes the next run's lower bound. Example:
                // with 1000 stored, a link with since=1200 stores 1200, while since=900 leaves
                // 1000.
                String sinceString = previousPage.getQueryParameter("since");
                if (sinceString != null) {
                    final long sinceTimestamp = Long.parseLong(sinceString);
                    boolean needToSetTimeStamp = (lastUpdateTime == 0) || lastUpdateTime
                            < sinceTimestamp;
                    if (needToSetTimeStamp) {
                        insertAlbumItem(getValuesForAlbum(timestampKey, sinceTimestamp, album),
                                mAccountId);
                    }
                }
            }

            if (pagingObject.get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()) != null) {
                String nextPageUrl = pagingObject
                        .get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()).getAsString();
                // Passing lastUpdateTime lets syncNextPage stop at pages older than what was
                // already synced.
                syncNextPage(nextPageUrl, lastUpdateTime, type, album);
                // After a failed page the stored time goes back, so the next run reads it again.
                if (mPageFailed) {
                    insertAlbumItem(getValuesForAlbum(timestampKey, lastUpdateTime, album), mAccountId);
                }
            }
        }
    }

    /**
     * Lists all albums, syncs album photos with the most recently updated albums first, then syncs
     * tagged photos, then runs the deletion checks. Album deletion runs after all inserts, and
     * only when syncYourAlbums read every page of the album list.
     */
    private void syncPhotos(final String accessToken) {
        long photosOfYouTimestamp =
                getLastUpdatedTimeFromDatabase(PHOTOS_OF_YOU_TIMESTAMP);
        String sinceString = photosOfYouTimestamp == 0 ? ""
                : TIMESTAMP_IN_URL + photosOfYouTimestamp;
        String urlPhotosOfYou = GRAPH_URL_PHOTOS_OF_YOU + accessToken + sinceString;
        String urlYourAlbums = GRAPH_URL_YOUR_ALBUMS + accessToken;
        Map<Long, Long> albumsAndUpdatedTime = new HashMap<Long, Long>();
        Map<Long, String> albumsAndNames = new HashMap<Long, String>();
        // Both maps are filled in place and may hold a partial list when false is returned.
        boolean albumsListed = syncYourAlbums(albumsAndUpdatedTime, albumsAndNames, urlYourAlbums);
        List<Map.Entry<Long, Long>> albumList =
                new LinkedList<Map.Entry<Long, Long>>(albumsAndUpdatedTime.entrySet());
        // most recently updated albums first
        Collections.sort(albumList, new Comparator<Map.Entry<Long, Long>>() {
            @Override
            public int compare(Map.Entry<Long, Long> lhs, Map.Entry<Long, Long> rhs) {
                // The arguments are reversed to sort in descending order: an album updated at 300
                // sorts before one updated at 100.
                return Long.compare(rhs.getValue(), lhs.getValue());
            }
        });

        syncYourAlbumPhotos(albumList, albumsAndNames, accessToken);
        syncPhotosOrVideosWithTimestampPaging(PHOTO_TAGGED_YOU, urlPhotosOfYou,
                photosOfYouTimestamp, PHOTOS_OF_YOU_TIMESTAMP,
                PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE);

        String urlPhotoOfYouForDeletion = GRAPH_URL_PHOTOS_OF_YOU + accessToken + "&field=id";
        syncToSeeDeletionNeeded(PHOTO_TAGGED_YOU, urlPhotoOfYouForDeletion);
        // The album name map's keys serve as the set of album ids present in the cloud, once the
        // whole list was read.
        if (albumsListed) {
            syncToSeeAlbumDeletionNeeded(albumsAndNames.keySet());
        }
    }

    /**
     * Reads every row of the album table and keeps those whose _id parses as a number. For each id
     * absent from albumIdsFromCloud, it deletes the album row and that album's images, matching
     * the images by the stored title as bucket name and by authority. Example: local albums 10 and
     * 20 plus timestamp rows, with the cloud holding {10}, remove album 20 and its images.
     */
    private void syncToSeeAlbumDeletionNeeded(Set<Long> albumIdsFromCloud) {
        Cursor c = getReadableDatabase().query(
                getProvider().getAlbumTableName(), null, null, null, null, null, null);
        Set<Long> albumsFromLocal = new HashSet<Long>();
        Map<Long, String> albumInfoFromLocal = new HashMap<Long, String>();
        if (c != null) {
            int idsNumInLocal = c.getCount();
            // Besides the albums, the table holds up to three timestamp rows (fewer when a list
            // was empty), so any row beyond the cloud's albums may be a removed album.
            if (idsNumInLocal > albumIdsFromCloud.size()) {
                while (c.moveToNext()) {
                    try {
                        String albumId = c.getString(c.getColumnIndex("_id"));
                        // Timestamp rows have non-numeric ids such as videos_uploaded, so the
                        // parse throws and the catch skips them.
                        Long id = Long.parseLong(albumId);
                        String albumName = c.getString(c.getColumnIndex("title"));
                        albumInfoFromLocal.put(id, albumName);
                    } catch (Exception e) {
                        Log.e(TAG, "parse Long exception ", e);
                    }
                }
                albumsFromLocal.addAll(albumInfoFromLocal.keySet());
                albumsFromLocal.removeAll(albumIdsFromCloud);
                for (Long albumId : albumsFromLocal) {
                    getWriteableDatabase()
                            .delete("images",
                                    "bucket_display_name=? AND authority=?",
                                    new String[]{albumInfoFromLocal.get(albumId), getProvider().getAuthority()});
                    getWriteableDatabase()
                            .delete(getProvider().getAlbumTableName(), "_id=?",
                                    new String[]{String.valueOf(albumId)});
                }
            }
            c.close();
        }
    }

    /**
     * Removes local rows in the named bucket whose ids are missing from the remote id list at url.
     * Returns whether any row was deleted, and also returns false when the remote list failed.
     * Local ids are gathered under this provider's authority, but each delete matches on id and
     * bucket name only.
     */
    private boolean syncToSeeDeletionNeeded(final String albumName, final String url) {
        Set<Long> photoIdsFromLocal = new HashSet<Long>();
        getPhotoIdsFromLocal(albumName, photoIdsFromLocal);
        Set<Long> photoIdsFromCloud = new HashSet<Long>();
        // A list that could not be read whole deletes nothing.
        if (!getPhotoIdsFromCloud(url, photoIdsFromCloud)) {
            return false;
        }
        // Example: local {1,2,3} and cloud {1,3} leave {2}, so id 2 is deleted and the method
        // returns true.
        photoIdsFromLocal.removeAll(photoIdsFromCloud);
        for (Long id : photoIdsFromLocal) {
            getWriteableDatabase().delete("images", "_id=? AND bucket_display_name=?",
                    new String[]{String.valueOf(id), albumName});
        }
        return photoIdsFromLocal.size() > 0;
    }

    /**
     * Precondition: entries map an album id to its updated time in milliseconds, as syncYourAlbums
     * stores them, and that value is compared in the same unit with the stored last_update.
     */
    private void syncYourAlbumPhotos(List<Map.Entry<Long, Long>> idAndUpdatedTime,
                                     Map<Long, String> idAndNames, final String accessToken) {
        for (Map.Entry<Long, Long> entry : idAndUpdatedTime) {
            long lastUpdatedTime = getLastUpdatedTimeFromDatabase(entry.getKey().toString());
            // Example: with 5000 stored, a cloud time of 5000 skips the album, while 6000 or a
            // stored 0 resyncs it.
            if (lastUpdatedTime == 0 || lastUpdatedTime < entry.getValue()) {
                final String urlToGetAllIds = GRAPH_URL_BASE + String.valueOf(entry.getKey())
                        + "/photos?fields=id" + "&" + LIMIT_ACCESS_TOKEN + accessToken;
                final String albumName = idAndNames.get(entry.getKey());
                // Deletion runs first because its result picks the paging mode below.
                boolean isDeletion = syncToSeeDeletionNeeded(albumName, urlToGetAllIds);
                String paging = "";
                FacebookPagingCursor cursor = FacebookPagingCursor.AFTER_CURSOR;
                String cursorForBefore =
                        getSettingsValue(entry.getKey().toString(), mAccountId);
                // A saved before cursor resumes from the newest position the last run saw, so only
                // pages ahead of it are read. When photos were deleted, or no cursor exists, the
                // whole album is read from its first page instead.
                if (cursorForBefore != null && !isDeletion) {
                    paging = "&before=" + cursorForBefore;
                    cursor = FacebookPagingCursor.BEFORE_CURSOR;
                }
                final String url = GRAPH_URL_BASE + String.valueOf(entry.getKey())
                        + "/photos?" + LIMIT_ACCESS_TOKEN + accessToken + paging;
                // Reset so the check below reflects only this album's pages.
                mPageFailed = false;
                syncAlbumPhotos(entry.getKey(), idAndNames.get(entry.getKey()), url, cursor);
                // The album's updated_time is recorded only after all its photos are synced. Next
                // run, an album whose time has not changed is skipped.
                if (!mPageFailed) {
                    insertAlbumItem(getValuesForAlbum(entry.getKey().toString(),
                            entry.getValue(), idAndNames.get(entry.getKey())), mAccountId);
                } else {
                    // Its cursor goes too, so the next run reads the album from its first page.
                    insertSettingsItem(entry.getKey().toString(), null, mAccountId);
                }
            }
        }
    }

    /**
     * Adds the _id of every images row in the named bucket under this provider's authority. Rows
     * from another authority with the same bucket name are not counted.
     */
    private void getPhotoIdsFromLocal(String albumName, Set<Long> allIds) {
        Cursor c = getReadableDatabase().query("images", null,
                "bucket_display_name=? AND authority=?",
                new String[]{albumName, getProvider().getAuthority()}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                allIds.add(c.getLong(c.getColumnIndex("_id")));
            }
            c.close();
        }
    }

    /**
     * Collects ids from every page into allIds and returns true only when the last page was read.
     */
    private boolean getPhotoIdsFromCloud(String urlToGetAllIds, Set<Long> allIds) {
        String url = urlToGetAllIds;
        try {
            // Follows "next" links until none remain. A failed or non-200 page ends the loop,
            // keeping the ids collected so far, and returns false.
            while (true) {
                JsonObject idsPhotos = retrieveObjectUsingIon(url);
                if (idsPhotos != null) {
                    // A page without a data array or an item without an id throws, and the catch
                    // returns false.
                    JsonArray array = idsPhotos.getAsJsonArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject item = array.get(i).getAsJsonObject();
                        allIds.add(item.get("id").getAsLong());
                    }
                } else {
                    return false;
                }
                // A page with no paging object is the whole list.
                JsonObject pagingObject = idsPhotos.getAsJsonObject("paging");
                if (pagingObject == null) {
                    return true;
                }
                JsonElement jsonElement;
                if ((jsonElement = pagingObject.get("next")) == null) {
                    break;
                }
                url = jsonElement.getAsString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in retrieveJsonUsingIon", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the last_update stored under this id for the current account, or 0 when no row
     * exists, which callers treat as never synced. The id is either an album id or one of the
     * timestamp keys.
     */
    private long getLastUpdatedTimeFromDatabase(String albumId) {
        Cursor c = getReadableDatabase().query(
                getProvider().getAlbumTableName(), null, "_id=? and account_id=?",
                new String[]{albumId, String.valueOf(mAccountId)}, null, null, null);
        long lastUpdate = 0;
        if (c != null) {
            if (c.moveToNext()) {
                lastUpdate = c.getLong(c.getColumnIndex("last_update"));
            }
            c.close();
        }
        return lastUpdate;
    }

    /**
     * Follows next links from url, inserting each page's images into bucket name. It stops at a
     * page with no next link or when retrieveAndParseJsonUtil returns null.
     */
    private void syncAlbumPhotosForward(final String name, final String url) {
        String nextPageUrl = url;
        while (true) {
            // The album name is used as the bucket name for the inserted rows.
            JsonObject pagingObject = retrieveAndParseJsonUtil(nextPageUrl,
                    PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE, name);
            if (pagingObject == null) {
                return;
            }
            JsonElement jsonElement;
            if ((jsonElement = pagingObject.get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()))
                    == null) {
                break;
            }
            nextPageUrl = jsonElement.getAsString();
        }
    }

    /**
     * Fetches one page, inserts each item of its data array with the given type and bucket, and
     * returns the page's paging object. A null return means either a failure or a successful page
     * with no paging. Only a failure sets mPageFailed, which stays set until a caller resets it.
     */
    private JsonObject retrieveAndParseJsonUtil(final String url,
                                                final PicasaSyncService.MediaType type, String album) {
        JsonObject pagingObject = null;
        try {
            JsonObject mediaObject = retrieveObjectUsingIon(url);
            mPageFailed |= mediaObject == null;
            if (mediaObject != null) {
                JsonArray array = mediaObject.getAsJsonArray("data");
                for (int i = 0; i < array.size(); i++) {
                    JsonObject item = array.get(i).getAsJsonObject();
                    // An exception from any item stops the rest of that page and marks the page
                    // failed, while an item whose times fail to parse is skipped without failing
                    // the page.
                    insertOrUpdatePhotoInContentProvider(item, type, album);
                }
                pagingObject = mediaObject.getAsJsonObject("paging");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in retrieveJsonUsingIon", e);
            mPageFailed = true;
        }
        return pagingObject;
    }

    /**
     * Every fetch in this class goes through here, so commitTransaction is called before each
     * blocking request.
     */
    private JsonObject retrieveObjectUsingIon(String url) throws Exception {
        commitTransaction();
        return retrieveObjectUsingIonUtil(getBaseContext(), url);
    }

    /**
     * Blocks on the Ion request and returns the parsed body only for HTTP 200, with any other code
     * giving null. A 400 also logs the body and opens FacebookConfigurationActivity. Exceptions
     * from the request propagate to the caller.
     */
    public static JsonObject retrieveObjectUsingIonUtil(final Context ctx, final String url) throws Exception{
        Response<JsonObject> response = Ion.with(ctx, url)
                .asJsonObject()
                .withResponse()
                .get();
        int responseCode = response.getHeaders().getResponseCode();
        final JsonObject result;
        if (responseCode == HttpURLConnection.HTTP_OK) {
            result = response.getResult();
        } else {
            result = null;
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.e(TAG, "retrieveObjectUsingIon with bad request. responseCode: " + responseCode
                        + " response.getResult: " + response.getResult());
                final Intent facebookConfiguration = new Intent(ctx, FacebookConfigurationActivity.class);
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                facebookConfiguration.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(facebookConfiguration);
            }
        }
        return result;
    }

    /**
     * Follows previous links until a page has none, then saves that last page's before cursor as
     * the album's resume point. A failed page returns early and does not save a new cursor.
     */
    private void syncAlbumPhotosBackward(final long id, String name, final String urlString) {
        JsonObject pagingObject;
        String url = urlString;
        while (true) {
            pagingObject = retrieveAndParseJsonUtil(url,
                    PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE, name);
            if (pagingObject == null) {
                return;
            }
            if (pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()) == null) {
                break;
            }
            url = pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey())
                    .getAsString();
        }
        // pagingObject now belongs to the last page fetched, the furthest one in the previous
        // direction.
        JsonObject cursorsObject = pagingObject.getAsJsonObject("cursors");
        if (cursorsObject != null) {
            String beforeString = cursorsObject.get(FacebookPagingCursor.BEFORE_CURSOR
                    .getCursorStringKey()).getAsString();
            insertSettingsItem(String.valueOf(id), beforeString, mAccountId);
        }
    }

    /**
     * Fetches the first page at urlString. For a fresh read (after), that page's before cursor is
     * saved at once and the remaining pages are read forward. For a resumed read (before),
     * previous links are followed and syncAlbumPhotosBackward saves the cursor at the end.
     */
    private void syncAlbumPhotos(final long id, final String name, final String urlString,
                                 final FacebookPagingCursor cursor) {
        JsonObject pagingObject = retrieveAndParseJsonUtil(urlString,
                PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE, name);
        if (pagingObject != null) {
            if (cursor == FacebookPagingCursor.AFTER_CURSOR) {
                JsonObject cursorsObject = pagingObject.getAsJsonObject("cursors");
                if (cursorsObject != null) {
                    String beforeString = cursorsObject.get(FacebookPagingCursor.BEFORE_CURSOR
                            .getCursorStringKey()).getAsString();
                    // Saved before the forward walk, so if a later page fails, syncYourAlbumPhotos
                    // clears it again.
                    insertSettingsItem(String.valueOf(id), beforeString, mAccountId);
                }

                if (pagingObject.get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()) != null) {
                    final String nextPageUrl = pagingObject
                            .get(FacebookPagingCursor.AFTER_CURSOR.getUrlStringKey()).getAsString();
                    syncAlbumPhotosForward(name, nextPageUrl);
                }
            } else {
                // A resumed page without a previous link keeps the cursor that was used to fetch
                // it.
                if (pagingObject.get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()) != null) {
                    final String previousPageUrl = pagingObject
                            .get(FacebookPagingCursor.BEFORE_CURSOR.getUrlStringKey()).getAsString();
                    syncAlbumPhotosBackward(id, name, previousPageUrl);
                }
            }
        }
    }

    /**
     * Builds one album-table row. For albums, _id is the album id and last_update is milliseconds.
     * For timestamp keys, last_update is a since value from a paging link.
     */
    private ContentValues getValuesForAlbum(String id, long lastUpdateTime, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("last_update", lastUpdateTime);
        values.put("title", title);
        return values;
    }

    /**
     * Reads every page of the album list into the two maps keyed by album id. Returns true only
     * when the last page was reached, and false on a failed page or an exception, keeping what was
     * already read.
     */
    private boolean syncYourAlbums(Map<Long, Long> albumIdAndUpdatedTime, Map<Long, String> idAndNames,
                                String urlToGetAlbumsInfo) {
        String url = urlToGetAlbumsInfo;
        try {
            while (true) {
                JsonObject albumObject = retrieveObjectUsingIon(url);
                if (albumObject == null) {
                    return false;
                }
                JsonArray albums = albumObject.getAsJsonArray("data");

                for (int i = 0; i < albums.size(); i++) {
                    JsonObject album = albums.get(i).getAsJsonObject();
                    long id = album.get("id").getAsLong();
                    String name = album.get("name").getAsString();
                    String updated_time = album.get("updated_time").getAsString();
                    // This is a parse failure or a missing field that aborts the listing. Albums
                    // already read stay in the maps, and false is returned.
                    long updated_time_long = simpleDateFormat.parse(updated_time).getTime();
                    // Stored in milliseconds, unlike media rows, whose times are divided by 1000.
                    albumIdAndUpdatedTime.put(id, updated_time_long);
                    idAndNames.put(id, name);
                }
                JsonObject pagingObject = albumObject.getAsJsonObject("paging");
                // No paging object means this page was the whole list.
                if (pagingObject == null) {
                    return true;
                }
                JsonElement jsonElement;
                if ((jsonElement = pagingObject.get("next")) == null) {
                    break;
                }
                url = jsonElement.getAsString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in syncYourAlbums", e);
            return false;
        }
        return true;
    }

    /**
     * Follows next links from nextPageUrl and stops before fetching any page whose until parameter
     * is below lastStoredTimestamp, because those items predate the stored since value. Example:
     * with 1000 stored, a link with until=900 stops the walk, and with 0 stored every page is
     * read.
     */
    private void syncNextPage(final String nextPageUrl, final long lastStoredTimestamp,
                              final PicasaSyncService.MediaType type, String album) {
        String url = nextPageUrl;
        JsonObject pagingObject;
        while (true) {
            Uri nextPage = Uri.parse(url);
            String untilString = nextPage.getQueryParameter("until");
            final long untilTimestamp = Long.parseLong(untilString);
            if (untilTimestamp < lastStoredTimestamp) {
                return;
            }
            pagingObject = retrieveAndParseJsonUtil(url, type, album);
            if (pagingObject == null) {
                return;
            }
            JsonElement jsonElement;
            if ((jsonElement = pagingObject.get("next")) == null) {
                break;
            }
            url = jsonElement.getAsString();
        }
    }

    /**
     * Writes one original row, then one row for each rendition whose size differs, through
     * insertMediaItem. values arrives already holding the type, bucket, mime and times from
     * insertOrUpdatePhotoInContentProvider.
     */
    private void populateContentValues(JsonObject photo, ContentValues values) {
        Long photoId = photo.get("id").getAsLong();
        String contentUrl = photo.get("source").getAsString();
        final String title;
        if (photo.get("name") == null) {
            // Without a name, the title is taken from the content URL through
            // getImageNameFromContentUrl.
            title = getImageNameFromContentUrl(contentUrl);
        } else {
            title = photo.get("name").getAsString();
        }

        int width = (photo.get("width") == null) ? 0 : photo.get("width").getAsInt();
        int height = (photo.get("height") == null) ? 0 : photo.get("height").getAsInt();
        // A missing size falls back to the format entry whose filter is native. Example: with
        // width absent and format holding a 130x130 entry and a native 1280x720 entry, the size
        // becomes 1280x720.
        if (width == 0 || height == 0) {
            JsonArray format = photo.getAsJsonArray("format");
            if (format != null) {
                for (int i = 0; i < format.size(); i++) {
                    JsonObject f = format.get(i).getAsJsonObject();
                    if (f != null && TextUtils.equals(f.get("filter").getAsString(), "native")) {
                        width = f.get("width").getAsInt();
                        height = f.get("height").getAsInt();
                        break;
                    }
                }
            }
        }
        JsonObject place = photo.getAsJsonObject("place");
        // Coordinates are set only when place holds a location.
        if (place != null) {
            JsonObject location = place.getAsJsonObject("location");
            if (location != null) {
                double latitude = location.get("latitude").getAsDouble();
                values.put("longitude",
                        location.get("longitude").getAsDouble());
                values.put("latitude", latitude);
            }
        }
        values.put("_id", photoId);
        values.put("title", title);
        values.put("width", width);
        values.put("height", height);
        // is_original 1 marks the full-size row. The rendition rows below reuse values and
        // overwrite only is_original, content_url, width, height and account_id, so they keep the
        // same _id, title, bucket and times.
        values.put("is_original", 1);
        values.put("content_url", contentUrl);
        values.put("account_id", mAccountId);
        insertMediaItem(values);
        JsonArray images = photo.getAsJsonArray("images");
        // Items with no images array use their format list as the renditions.
        if (images == null) {
            images = photo.getAsJsonArray("format");
        }

        // store every non-native rendition as an additional, non-original entry
        for (int i = 0; i < images.size(); i++) {
            JsonObject rendition = images.get(i).getAsJsonObject();
            if (rendition.has("filter")) {
                String filter = rendition.get("filter").getAsString();
                if (TextUtils.equals(filter, "native")) {
                    continue;
                }
            }
            String url;
            if (rendition.has("source")) {
                url = rendition.get("source").getAsString();
            } else {
                url = rendition.get("picture").getAsString();
            }
            values.put("is_original", 0);
            values.put("content_url", url);
            int tw = rendition.get("width").getAsInt();
            int th = rendition.get("height").getAsInt();
            // A rendition the same size as the original is not inserted. Example: with a 1280x720
            // original and renditions of 1280x720 and 320x180, only the 320x180 row is added.
            if (tw != width || th != height) {
                values.put("width", tw);
                values.put("height", th);
                values.put("account_id", mAccountId);
                insertMediaItem(values);
            }
        }
    }

    /**
     * Turns one Graph item into media values by parsing updated_time and created_time and setting
     * type, bucket and mime, then hands off to populateContentValues. An item whose times fail to
     * parse is logged and skipped.
     */
    private void insertOrUpdatePhotoInContentProvider(JsonObject photo,
                                                      PicasaSyncService.MediaType type, String album) {
        String lastUpdate = photo.get("updated_time").getAsString();
        String createdTime = photo.get("created_time").getAsString();
        final long lastUpdateInSeconds;
        final long createdTimeInSeconds;
        // SimpleDateFormat keeps mutable state while parsing, so the shared instance is locked for
        // both parses.
        synchronized (simpleDateFormat) {
            try {
                lastUpdateInSeconds = simpleDateFormat.parse(lastUpdate).getTime() / 1000;
                createdTimeInSeconds = simpleDateFormat.parse(createdTime).getTime() / 1000;
            } catch (Exception e) {
                Log.e(TAG, "simple data format parsing error in insertOrUpdatePhotoInContentProvider", e);
                return;
            }
        }
        ContentValues valuesForFacebookService = new ContentValues();
        valuesForFacebookService.put("media_type", type.getType());
        valuesForFacebookService.put("bucket_display_name", album);
        if (PicasaSyncService.MediaType.MEDIA_TYPE_IMAGE == type) {
            valuesForFacebookService.put("mime_type", "image/jpeg");
        } else {
            valuesForFacebookService.put("mime_type", "video/mp4");
        }

        // date_modified and date_added are in seconds, while datetaken is in milliseconds: a
        // created time of 1,400,000,000 s gives a datetaken of 1,400,000,000,000.
        valuesForFacebookService.put("date_modified", lastUpdateInSeconds);
        valuesForFacebookService.put("date_added", createdTimeInSeconds);
        valuesForFacebookService.put("datetaken", createdTimeInSeconds * 1000);
        populateContentValues(photo, valuesForFacebookService);
    }

    /**
     * Its authority and album table name feed the account lookup, the album-table queries and the
     * authority filters above.
     */
    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_FACEBOOK;
    }
}
