/*
 * Mirrors photo and video metadata from the Picasa Web Albums JSON feed into local album and image
 * tables, once for each configured account. sync loads the accounts and calls performSync for each
 * one. performSync pages through the album list to get each album's server update time. It then
 * compares that time with the stored last_update to choose which albums to refetch.
 * syncAlbumPhotos pages through each chosen album and writes one original row plus thumbnail rows
 * per item before the album row is written, and local albums and photos that the server no longer
 * lists are then deleted. Both paging loops fetch through retrieveObjectUsingIon and share the
 * instance timestamp formatter.
 */
package com.ralreria.gallerynext.picasa;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds on ProviderWrapper for database access, account ids and row insertion. getProvider
 * returns TYPE_PICASA, so the authority and album table name used below come from that type.
 */
public class PicasaSyncService extends ProviderWrapper {

    private static final String TAG = PicasaSyncService.class.getSimpleName();

    public static final String DEFAULT_BASE_URL = "https://picasaweb.google.com/data/feed/api/";
    /**
     * Used both as the page size sent in max-results and as the end-of-list test. A page with
     * fewer entries is the last one, and a full page moves start-index forward by its size.
     */
    private static final int MAX_RESULTS = 5000;

    /**
     * Static formatters built with the default locale, so month names in the long pattern and in
     * the pretty output follow that locale.
     */
    private static final SimpleDateFormat POST_SHORT_DATE_FORMATTER = new SimpleDateFormat(
            "MM/dd/yy");

    private static final SimpleDateFormat POST_YEAR_FIRST_DATE_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd");

    // Used to recognize album names written as long dates.
    private static final SimpleDateFormat POST_LONG_DATE_FORMATTER = new SimpleDateFormat(
            "MMMM dd, yyyy");

    // Used to format the dates of the post albums into pretty strings.
    private static final SimpleDateFormat PRETTY_POST_DATE_FORMATTER = new SimpleDateFormat(
            "MMM yyyy");

    /**
     * Ends with "&", so callers append "start-index=...&kind=..." directly after it.
     */
    private static final String BASE_QUERY_STRING;

    /**
     * Maps the feed's "medium" string to the matching MediaStore media type constant.
     */
    public static enum MediaType {
        MEDIA_TYPE_IMAGE("image", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
        MEDIA_TYPE_VIDEO("video", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

        private final String typeInString;
        private final int type;
        /**
         * Filled by the static block below, which runs after both constants exist, so values()
         * already returns them.
         */
        private static final Map<String, Integer> lookup = new HashMap<String, Integer>();
        static {
            for (MediaType t : MediaType.values()) {
                lookup.put(t.getTypeInString(), t.getType());
            }
        }

        /**
         * For example, get("video") returns MediaStore's MEDIA_TYPE_VIDEO value. Any other string
         * has no entry, and unboxing the null result throws NullPointerException.
         */
        public static int get(String typeInString) {
            return lookup.get(typeInString);
        }

        MediaType(String typeInString, int type) {
            this.typeInString = typeInString;
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        public String getTypeInString() {
            return typeInString;
        }
    }

    static {
        // Produces
        // "?imgmax=d&max-results=5000&thumbsize=320,400,512,640,720,800,912,1024&access=all&alt=json&prettyprint=true&".
        StringBuilder baseQueryBuilder = new StringBuilder();

        baseQueryBuilder.append("?imgmax=d");
        baseQueryBuilder.append("&max-results=" + MAX_RESULTS);
        baseQueryBuilder.append("&thumbsize=");

        String[] thumbSizes = {
                "320", "400", "512", "640", "720", "800", "912", "1024"
        };
        StringBuilder thumbSizeSB = new StringBuilder();
        for (String size : thumbSizes) {
            thumbSizeSB.append(size).append(",");
        }
        // Drops the comma left after the last size, so "...,1024," becomes "...,1024".
        thumbSizeSB.setLength(thumbSizeSB.length() - 1);

        baseQueryBuilder.append(thumbSizeSB.toString());
        baseQueryBuilder.append("&access=all&alt=json&prettyprint=true&");

        BASE_QUERY_STRING = baseQueryBuilder.toString();
    }

    /**
     * Parses feed timestamps such as 2013-02-06T17:06:29.000Z, where X accepts the trailing Z as
     * UTC. It is used by syncAlbums and by insertOrUpdatePhotoInContentProvider, which locks on
     * it.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX");

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_PICASA;
    }

    @Override
    public void sync() {
        try {
            // Loads accounts with a blocking call only when none are cached yet. An exception here
            // or while reading configured accounts ends the whole sync and is logged.
            if (PicasaConfiguration.getPicasaAccounts().length == 0) {
                PicasaConfiguration.blockingLoadPicasaAccounts(getBaseContext());
            }
            List<Account> accounts = PicasaConfiguration.getConfiguredAccounts(getBaseContext());
            // performSync catches its own exceptions, so a failure for one account does not stop
            // the others.
            for (Account account : accounts) {
                performSync(account);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in loading Picasa accounts", e);
        }
    }

    private void performSync(Account account) {
        try {
            // An id of -1 means no local account row could be found or created, and the account is
            // skipped.
            int accountId = ensureAccount(getAccountId(getProvider().getAuthority(), account.name));
            if (accountId != -1) {
                Map<Long /* album_id */, Long /* last updated time for the album */> albumsAndLastUpdatedTime = new HashMap<Long , Long>();
                // A false result means some page failed, so the map may hold only part of the
                // albums.
                boolean albumsListed = syncAlbums(account, albumsAndLastUpdatedTime);
                // Sorted by server update time, newest first, so recently changed albums are
                // synced before older ones.
                List<Map.Entry<Long, Long>> albumList = new LinkedList<Map.Entry<Long, Long>>(
                        albumsAndLastUpdatedTime.entrySet());
                // descending sort
                Collections.sort(albumList, new Comparator<Map.Entry<Long, Long>>() {
                    @Override
                    public int compare(Map.Entry<Long, Long> lhs, Map.Entry<Long, Long> rhs) {
                        // Swapping rhs and lhs reverses the natural order: update times 100 and
                        // 200 come out as 200, then 100.
                        return Long.compare(rhs.getValue(), lhs.getValue());
                    }
                });

                ArrayList<Long> albumsNeedingSync = new ArrayList<Long>();
                Set<Long> albumsFromCloud = new HashSet<Long>();

                for (Map.Entry<Long, Long> entry : albumList) {
                    long albumId = entry.getKey();
                    // Stays -1 when this account has no local row for the album.
                    long lastUpdate = -1;
                    Cursor c = getReadableDatabase().query(
                            getProvider().getAlbumTableName(), null,
                            "_id=? and account_id=?",
                            new String[] {
                                    String.valueOf(albumId), String.valueOf(accountId)
                            },
                            null, null, null);
                    if (c != null) {
                        if (c.moveToNext()) {
                            lastUpdate = c.getLong(c.getColumnIndex("last_update"));
                        }
                        c.close();
                    }
                    // Refetch when the album is new locally or when its stored time is older than
                    // the server's. For example, stored 1000 against server 2000 syncs, while
                    // equal times skip the album.
                    if (lastUpdate == -1) {
                        albumsNeedingSync.add(albumId);
                    } else if (lastUpdate < entry.getValue()) {
                        albumsNeedingSync.add(albumId);
                    }
                    // Every listed album is recorded, changed or not, so the deletion check keeps
                    // unchanged albums.
                    albumsFromCloud.add(albumId);
                }

                // Photos are written before the album row. When syncAlbumPhotos returns null after
                // a failed fetch, no album row is written, so an album new to this account has no
                // stored time and is fetched again on the next run.
                for (long albumId : albumsNeedingSync) {
                    // insert all images and videos inside the album
                    String albumTitle = syncAlbumPhotos(account, albumId, accountId);
                    // insert album
                    if (albumTitle != null) {
                        // The stored last_update is the server time in milliseconds, which the
                        // next run compares against.
                        insertAlbumItem(
                                getValuesForAlbum(
                                        albumId, albumsAndLastUpdatedTime.get(albumId),
                                        albumTitle), accountId);
                    }
                }

                // check to see Albums deletion needed, once the whole list was read
                if (albumsListed) {
                    // Runs only after the whole album list was read. A partial list would
                    // otherwise drop albums that were simply not fetched.
                    syncAlbumsToSeeDeletionNeeded(accountId, albumsFromCloud);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in performSync", e);
        }
    }

    /**
     * Computes local album ids for the account minus the ids the server listed, and deletes each
     * leftover album's images and then its album row.
     */
    private void syncAlbumsToSeeDeletionNeeded(int accountId, Set<Long> albumsFromCloud) {
        Set<Long> albumsFromLocal = new HashSet<Long>();
        Cursor c = getReadableDatabase().query(
                getProvider().getAlbumTableName(), null,
                "account_id=?",
                new String[] {
                        String.valueOf(accountId)
                },
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Read as a string and parsed to long so it compares equal to the Long ids in the
                // set fetched from the server.
                String albumId = c.getString(c.getColumnIndex("_id"));
                albumsFromLocal.add(Long.parseLong(albumId));
            }
            c.close();
        }

        // For example, local {1, 2, 3} minus server {2, 3} leaves album 1 to delete.
        albumsFromLocal.removeAll(albumsFromCloud);
        for (long albumId : albumsFromLocal) {
            // Deletes by bucket_id, which original and thumbnail rows both carry.
            getWriteableDatabase().delete("images",
                    "bucket_id=?", new String[] {
                        String.valueOf(albumId)
                    });
            getWriteableDatabase()
                    .delete(getProvider().getAlbumTableName(),
                            "_id=? and account_id=?",
                            new String[] {
                                    String.valueOf(albumId), String.valueOf(accountId)
                            });
        }
    }

    /**
     * Returns the album title, or null when any page fails to load or has no feed. A page without
     * entries ends the album.
     */
    private String syncAlbumPhotos(Account account, long albumId, int accountId) throws Exception {
        // Gathers the id of every entry across all pages for the deletion check at the end.
        Set<String> photoIdSet = new HashSet<String>();
        String albumName = null;
        // The feed's start-index is 1-based and advances by the number of entries read.
        int startIndex = 1;
        while (true) {
            // The canonical username is URI-encoded; kind=photo limits the feed to media entries.
            String url = DEFAULT_BASE_URL + "user/" + Uri.encode(canonicalizeUsername(account.name)) + "/albumid/" + albumId
                    + BASE_QUERY_STRING + "start-index=" + startIndex + "&" + "kind=photo";
            JsonObject imageObject = retrieveObjectUsingIon(url, account);
            // A failed fetch returns before the deletion check, so already stored photos are not
            // removed on the basis of a partial read.
            if (imageObject == null) {
                return null;
            }
            JsonObject feed = imageObject.getAsJsonObject("feed");
            if (feed == null) {
                return null;
            }
            // Read from every page, so the title of the last page fetched is the one returned.
            albumName = feed.getAsJsonObject("title").get("$t").getAsString();
            JsonArray imagesArray = feed.getAsJsonArray("entry");
            // A feed without entries ends paging but still runs the deletion check. For an empty
            // album, this removes every local original.
            if (imagesArray == null) {
                break;
            }
            for (int i = 0; i < imagesArray.size(); i++) {
                JsonObject imageObj = imagesArray.get(i).getAsJsonObject();
                String photoId = String.valueOf(imageObj.getAsJsonObject("gphoto$id")
                        .get("$t").getAsLong());
                photoIdSet.add(photoId);
                insertOrUpdatePhotoInContentProvider(imageObj, albumId, albumName, accountId);
            }

            // For example, 12000 photos are fetched at start-index 1, 5001 and 10001. The third
            // page holds 2000 entries, so paging stops.
            if (imagesArray.size() < MAX_RESULTS) {
                break;
            } else {
                startIndex += imagesArray.size();
            }
        }
        checkToSeeDeletionNeeded(accountId, albumId, photoIdSet);
        return albumName;
    }

    /**
     * Collects this account's original rows for the album, removes the ids the server returned,
     * and deletes what is left. Deleting by _id alone also removes that photo's thumbnail rows,
     * which reuse the same _id.
     */
    private void checkToSeeDeletionNeeded(int accountId, long albumId, Set<String> photoIdSet) {
        Set<String> photoIdsFromLocal = new HashSet<String>();
        Cursor c = getReadableDatabase().query("images", null,
                "account_id=? AND bucket_id =? AND is_original=1",
                new String[] {
                        String.valueOf(accountId), String.valueOf(albumId)
                },
                null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                String photoId = c.getString(c.getColumnIndex("_id"));
                photoIdsFromLocal.add(photoId);
            }
            c.close();
        }

        photoIdsFromLocal.removeAll(photoIdSet);

        for (String photoId : photoIdsFromLocal) {
            getWriteableDatabase().delete("images",
                    "_id=?",
                    new String[] {
                        photoId
                    });
        }
    }

    /**
     * Builds the album and date fields shared by a photo's original and thumbnail rows, then hands
     * them to populateContentValues. If either timestamp fails to parse, the whole item is
     * skipped.
     */
    private void insertOrUpdatePhotoInContentProvider(JsonObject photoObj, long albumId,
            String albumName, int accountId) {
        // 2013-02-06T17:06:29.000Z
        String publish_time = photoObj.getAsJsonObject("published").get("$t").getAsString();

        // 2013-02-06T17:06:29.000Z
        String updated_time = photoObj.getAsJsonObject("updated").get("$t").getAsString();

        // milliseconds; 0 when unknown
        long date_taken = photoObj.getAsJsonObject("gphoto$timestamp").get("$t").getAsLong();
        // Row dates are stored in seconds, while datetaken stays in milliseconds.
        long updated_timeInSeconds = 0;
        long publish_timeInSeconds = 0;
        // SimpleDateFormat keeps parse state inside the instance, so parsing holds its lock.
        synchronized (simpleDateFormat) {
            try {
                updated_timeInSeconds = simpleDateFormat.parse(updated_time).getTime() / 1000;
                publish_timeInSeconds = simpleDateFormat.parse(publish_time).getTime() / 1000;
            } catch (Exception e) {
                Log.e(TAG, "simple data format parsing error in insertOrUpdatePhotoInContentProvider", e);
                return;
            }
        }

        ContentValues valuesForPicasaService = new ContentValues();
        valuesForPicasaService.put("bucket_id", albumId);
        // Album names that parse as dates are shown as "posts - month year".
        valuesForPicasaService.put("bucket_display_name", makePostAlbumIfDate(albumName));
        valuesForPicasaService.put("date_added", publish_timeInSeconds);
        valuesForPicasaService.put("date_modified", updated_timeInSeconds);
        // When gphoto$timestamp is 0, datetaken falls back to the publish time. For example,
        // 1360170389 seconds becomes 1360170389000.
        valuesForPicasaService.put("datetaken",
                date_taken == 0 ? publish_timeInSeconds * 1000 : date_taken);

        populateContentValues(photoObj, valuesForPicasaService, accountId);
    }

    /**
     * Writes the original row first and then one row per thumbnail, all from one values object.
     * Any exception is logged and ends this photo's remaining rows, so an original may be stored
     * without some of its thumbnails.
     */
    private void populateContentValues(JsonObject photoObj, ContentValues valuesForPicasaService,
            int accountId) {

        try {
            // picasa photos
            ContentValues values = new ContentValues();
            // Copies the caller's entries so the changes below stay in this local object.
            values.putAll(valuesForPicasaService);
            // photoId
            String photoId = String.valueOf(photoObj.getAsJsonObject("gphoto$id")
                    .get("$t").getAsLong());
            // media group json object
            JsonObject mediaGroupObj = photoObj.getAsJsonObject("media$group");
            JsonArray mediaObjectArray = mediaGroupObj.getAsJsonArray("media$content");
            String picasaMediaContentUrl = null;
            String picasaMediaContentType = null;
            String picasaMediaContentMedium = null;
            int picasaMediaContentWidth = 0;
            int picasaMediaContentHeight = 0;

            // With a single media content entry, use it; otherwise
            // pick the entry that is an mpeg4 video.
            if (mediaObjectArray.size() != 1) {
                // Takes the first video/mpeg4 entry; when no entry matches, the url, type, medium
                // and size keep their defaults.
                for (int i = 0; i < mediaObjectArray.size(); i++) {
                    JsonObject cur = mediaObjectArray.get(i).getAsJsonObject();
                    if (cur.get("medium").getAsString().equals("video") &&
                            cur.get("type").getAsString().equals("video/mpeg4")) {
                        picasaMediaContentUrl = cur.get("url").getAsString();
                        picasaMediaContentMedium = cur.get("medium").getAsString();
                        picasaMediaContentType = cur.get("type").getAsString();
                        picasaMediaContentWidth = cur.get("width").getAsInt();
                        picasaMediaContentHeight = cur.get("height").getAsInt();
                        break;
                    }
                }
            } else {
                JsonObject mediaObjectArrayFirst = mediaObjectArray.get(0).getAsJsonObject();
                // media content
                picasaMediaContentUrl = mediaObjectArrayFirst.get("url").getAsString();
                picasaMediaContentMedium = mediaObjectArrayFirst.get("medium").getAsString();
                picasaMediaContentType = mediaObjectArrayFirst.get("type").getAsString();
                picasaMediaContentWidth = mediaObjectArrayFirst.get("width").getAsInt();
                picasaMediaContentHeight = mediaObjectArrayFirst.get("height").getAsInt();
            }

            // Falls back to media$title when getImageNameFromContentUrl yields null.
            String title = getImageNameFromContentUrl(picasaMediaContentUrl);
            if (title == null) {
                title = mediaGroupObj.getAsJsonObject("media$title").get("$t").getAsString();
            }

            // The photo id becomes _id on the original row and is kept on every thumbnail row
            // written from this object.
            values.put("_id", photoId);
            values.put("title", title);
            values.put("width", picasaMediaContentWidth);
            values.put("height", picasaMediaContentHeight);
            // 1: is original
            values.put("is_original", 1);
            values.put("content_url", picasaMediaContentUrl);
            values.put("mime_type", picasaMediaContentType);

            values.put("media_type",
                    PicasaSyncService.MediaType.get(picasaMediaContentMedium));

            // geo location
            JsonObject georssWhere = photoObj.getAsJsonObject("georss$where");
            if (georssWhere != null) {
                JsonObject gmlPoint = georssWhere.getAsJsonObject("gml$Point");
                if (gmlPoint != null) {
                    String position = gmlPoint.getAsJsonObject("gml$pos").get("$t").getAsString();
                    // gml$pos is split on a single space, so "48.85 2.35" gives latitude 48.85 and
                    // longitude 2.35. Any other count of parts skips location.
                    String[] latitudeAndLongitude = position.split(" ");
                    if (latitudeAndLongitude.length == 2) {
                        double latitude = Double.parseDouble(latitudeAndLongitude[0]);
                        double longitude = Double.parseDouble(latitudeAndLongitude[1]);
                        values.put("longitude", longitude);
                        values.put("latitude", latitude);
                    }
                }
            }

            // account id
            values.put("account_id", accountId);

            // original
            insertMediaItem(values);

            // thumbnails
            JsonArray thumbnailsArray = mediaGroupObj.getAsJsonArray("media$thumbnail");
            // Each thumbnail overwrites only is_original, content_url, width and height on the
            // same object. It therefore keeps the original's _id, dates, location, mime_type and
            // media_type, with one row per size the feed returns.
            for (int i = 0; i < thumbnailsArray.size(); i++) {
                JsonObject thumbnail = thumbnailsArray.get(i).getAsJsonObject();
                values.put("is_original", 0);
                values.put("content_url", thumbnail.get("url").getAsString());
                values.put("width", thumbnail.get("width").getAsInt());
                values.put("height", thumbnail.get("height").getAsInt());
                values.put("account_id", accountId);
                // other thumbnails
                insertMediaItem(values);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in populateContentValues", e);
        }
    }

    /**
     * Per-sync wrapper that supplies the service context and the account name.
     */
    private JsonObject retrieveObjectUsingIon(String url, Account account) throws Exception {

        // commit pending database work before the network request
        commitTransaction();
        return retrieveObjectUsingIonUtil(getBaseContext(), url, account.name);
    }

    /**
     * Gets the account's auth token and makes a blocking Ion request with GData-Version 2 and a
     * GoogleLogin authorization header. Only an HTTP 200 yields the parsed body; any other code
     * yields null.
     */
    public static JsonObject retrieveObjectUsingIonUtil(Context ctx, String url, String accountName)
            throws Exception {

        String auth = PicasaConfiguration.getAuthTokenForAccount(ctx, accountName);

        // Blocks until the response arrives.
        Response<JsonObject> response = Ion.with(ctx, url)
                .setHeader("GData-Version", "2")
                .setHeader("Accept-Encoding", "gzip")
                .setHeader("Authorization", "GoogleLogin auth=" + auth)
                .asJsonObject().withResponse().get();

        JsonObject imageObject = null;
        // Other failures, such as 500, return null without refreshing the token.
        int code = response.getHeaders().getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            imageObject = response.getResult();

        } else {
            // The auth token was rejected, so refresh it.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                    || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // After a 401 or 403 the token is refreshed, but this call still returns null, so
                // the current paging loop stops. A later sync can then use the new token.
                Account account = PicasaConfiguration.getPicasaAccountFromAccountName(accountName);
                // Blocks as well; passes the token that was just used.
                PicasaConfiguration.blockingRefreshAuthToken(ctx, account, auth);
            }
        }
        return imageObject;
    }

    /**
     * Fills the map with album id and its server update time in milliseconds. Returns false on a
     * failed fetch, true at the end of the list.
     */
    private boolean syncAlbums(Account account, Map<Long, Long> albumsIdAndLastUpdatedTime)
            throws Exception {

        while (true) {
            // start-index is the count of albums collected plus one: 1 at first, then 5001 after
            // one full page.
            String url = DEFAULT_BASE_URL + "user/"
                    + Uri.encode(canonicalizeUsername(account.name))
                    + BASE_QUERY_STRING
                    + "start-index=" + (albumsIdAndLastUpdatedTime.size() + 1) + "&"
                    + "kind=album";
            JsonObject albumObject = retrieveObjectUsingIon(url, account);
            // A null body or missing feed reports failure, which tells performSync not to run
            // album deletion.
            if (albumObject == null) {
                return false;
            }
            JsonObject feed = albumObject.getAsJsonObject("feed");
            if (feed == null) {
                return false;
            }
            JsonArray albumsArray = feed.getAsJsonArray("entry");
            // No entry array means the list has been read to its end.
            if (albumsArray == null) {
                return true;
            }

            for (int i = 0; i < albumsArray.size(); i++) {
                JsonObject albumEntryObj = albumsArray.get(i).getAsJsonObject();
                long id = albumEntryObj.getAsJsonObject("gphoto$id").get("$t")
                        .getAsLong();

                String updated_time = albumEntryObj.getAsJsonObject("updated")
                        .get("$t").getAsString();

                // Kept in milliseconds, the unit getValuesForAlbum stores as last_update. A
                // ParseException propagates up to performSync, which logs it and skips the
                // account.
                long time = simpleDateFormat.parse(updated_time).getTime();
                albumsIdAndLastUpdatedTime.put(id, time);
            }

            // A full page loops again for the next page.
            if (albumsArray.size() < MAX_RESULTS) {
                return true;
            }
        }
    }

    private ContentValues getValuesForAlbum(long albumId, long last_update_time, String albumName) {
        ContentValues valuesForAlbum = new ContentValues();
        valuesForAlbum.put("_id", albumId);
        valuesForAlbum.put("last_update", last_update_time);
        valuesForAlbum.put("title", albumName);
        return valuesForAlbum;
    }

    /**
     * Tries the short, long and year-first patterns in that order, and the first one that parses
     * rewrites the name. For example, "02/06/13" becomes the posts string followed by " - Feb
     * 2013" in an English default locale. Since parse(String) needs only the start of the text to
     * match, "02/06/13 party" is rewritten as well.
     */
    private String makePostAlbumIfDate(String albumName) {
        try {
            Date albumDate = POST_SHORT_DATE_FORMATTER.parse(albumName);
            albumName = String.format("%s - %s",
                    getString(R.string.posts),
                    PRETTY_POST_DATE_FORMATTER.format(albumDate));
        } catch (ParseException e) {
            try {
                Date albumDate = POST_LONG_DATE_FORMATTER.parse(albumName);
                albumName = String.format("%s - %s",
                        getString(R.string.posts),
                        PRETTY_POST_DATE_FORMATTER.format(albumDate));
            } catch (ParseException e2) {
                try {
                    Date albumDate = POST_YEAR_FIRST_DATE_FORMATTER.parse(albumName);
                    albumName = String.format("%s - %s",
                            getString(R.string.posts),
                            PRETTY_POST_DATE_FORMATTER.format(albumDate));
                } catch (ParseException e3) {
                    // not a date, keep the original name
                }

            }
        }
        return albumName;
    }

    public static String canonicalizeUsername(String username) {
        username = username.toLowerCase(Locale.US);
        if (username.contains("@gmail.") || username.contains("@googlemail.")) {
            int atIndex = username.indexOf('@');
            username = username.substring(0, atIndex);
        }
        return username;
    }
}
