/*
 * Mirrors a Flickr account into the local media tables. sync first pages through the user's
 * photosets 500 at a time. For each set it compares the stored photo count in the album row with
 * Flickr's, and either inserts every photo of the set, reconciles a changed set, or skips it. It
 * then pages through photos that belong to no set, dropping those posted before the stored
 * last-sync time. Every photo passes through populateVideoInfo before insertValuesForPhoto writes
 * one row per available size.
 */
package com.ralreria.gallerynext.flickr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Extras;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.PhotosInterface;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

public class FlickrSyncService extends ProviderWrapper {
    private static final String TAG = FlickrSyncService.class.getSimpleName();

    /**
     * Pages through a photoset 500 photos at a time. A Flickr, network or JSON failure is logged
     * and ends the paging, rows from pages already inserted stay, and false is returned.
     */
    private boolean insertAlbumPhotos(Photoset ps, Flickr flickr, int accountId) {
        // 500 is the page size. A page holding exactly 500 items is taken to mean another page may
        // follow.
        int max = 500;
        int p = 1;
        boolean hasMorePhotos = true;
        try {
            while (hasMorePhotos) {
                // Called at the start of every page, before the network request for that page.
                commitTransaction();
                PhotosetsInterface photosetsInterface = flickr.getPhotosetsInterface();
                Set<String> extras = Extras.ALL_EXTRAS;
                // Pages are numbered from 1, and p++ moves to the next page for the following
                // pass. For example, 1000 photos take full pages 1 and 2, then an empty page 3
                // ends the loop.
                PhotoList photoList = photosetsInterface.getPhotos(ps.getId(), extras, 0, max, p++).getPhotoList();
                hasMorePhotos = photoList.size() == max;
                // Video sizes are fetched for the whole page before any row is written.
                // populateVideoInfo catches its own errors, so a failing video does not end the
                // paging.
                for (Photo ph : photoList) {
                    populateVideoInfo(flickr.getPhotosInterface(), ph);
                }
                for (Photo ph : photoList) {
                    // Any exception thrown here leaves the loop and makes the method return false,
                    // so sync does not save the album row.
                    insertValuesForPhoto(ph, ps, accountId);
                }
            }
            return true;
        } catch (FlickrException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    @Override
    public void sync() {
        // ensureAccount is given the id looked up for the Flickr authority. A result of -1 stops
        // the sync before any network work.
        int accountId = ensureAccount(getAccountId(getProvider().getAuthority()));
        if (accountId == -1) {
            return;
        }
        // The stored OAuth token and secret build an authenticated Flickr client, and the stored
        // user's id selects whose sets are listed.
        OAuth oauth = FlickrConfigurationActivity.getOAuthToken(this);
        OAuthToken token = oauth.getToken();
        Flickr flickr = FlickrHelper.getInstance().getFlickrAuthed(token.getOauthToken(), token.getOauthTokenSecret());
        User user = oauth.getUser();

        int max = 500;
        int p = 1;
        boolean hasMoreSets = true;
        try {
            while (hasMoreSets) {
                commitTransaction();
                // Sets are listed 500 per page for the user, with the same full-page rule as the
                // photo paging.
                Collection<Photoset> photosets = flickr.getPhotosetsInterface().getList(user.getId(), max, p++).getPhotosets();
                hasMoreSets = photosets.size() == max;
                for (Photoset ps : photosets) {

                    // -1 marks an album with no local row. A stored value is the set's photo
                    // count, compared with Flickr's.
                    long lastUpdate = -1;
                    // The album row is found by the set id in the provider's album table. No row
                    // leaves lastUpdate at -1.
                    Cursor c = getReadableDatabase().query(getProvider().getAlbumTableName(), null, BaseColumns._ID + "=?", new String[]{ps.getId()}, null, null, null);
                    if (null != c) {
                        if (c.moveToNext()) {
                            lastUpdate = c.getLong(c.getColumnIndex("last_update"));
                        }
                        c.close();
                    }
                    // New albums get all their photos inserted. Changed albums are reconciled by
                    // updateAlbumPhotos. Unchanged albums are skipped. The album row is saved once
                    // all its photos were read, so a set that failed is read again next time.
                    if (lastUpdate == -1) {
                        // new item to insert
                        if (insertAlbumPhotos(ps, flickr, accountId)) {
                            insertAlbumItem(getValuesForAlbum(ps), accountId);
                        }
                    } else if (lastUpdate != ps.getPhotoCount()) {
                        // this ps has changed
                        if (updateAlbumPhotos(ps, flickr, accountId)) {
                            insertAlbumItem(getValuesForAlbum(ps), accountId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the set phase ends the whole sync. The not-in-set pass and the
            // last-sync update are then skipped.
            Log.e(TAG, e.toString());
            return;
        }

        //Only fetch media that isnt in sets
        String lastSync = getSettingsValue("last-sync-pref", accountId);
        Date lastSyncDate = null;
        // The setting holds epoch milliseconds as a string. When it is empty, lastSyncDate stays
        // null and no photo is filtered out.
        if (!TextUtils.isEmpty(lastSync)) lastSyncDate = new Date(Long.valueOf(lastSync));

        //Try and fetch only new items since last sync
        p = 1;
        hasMoreSets = true;
        try {
            while (hasMoreSets) {
                PhotosInterface photosInterface = flickr.getPhotosInterface();
                // flickrj-android 2.0.8 takes the extras from the request context and has no date
                // filter: photos uploaded before the last sync are dropped below.
                RequestContext.getRequestContext().setExtras(new ArrayList<String>(Extras.ALL_EXTRAS));
                PhotoList photoList = photosInterface.getNotInSet(max, p++);
                // An empty page returns at once, skipping the commit below and the last-sync
                // update. The setting is written only when paging ends on a page of 1 to 499
                // photos.
                if (photoList.isEmpty()) return;
                hasMoreSets = photoList.size() == max;
                // The loop runs only when a last-sync date exists. Photos without a posted date
                // are kept. For example, with a last sync at time T, a photo posted before T is
                // removed from the page.
                for (Iterator<Photo> it = photoList.iterator(); lastSyncDate != null && it.hasNext(); ) {
                    Date posted = it.next().getDatePosted();
                    if (posted != null && posted.before(lastSyncDate)) it.remove();
                }
                for (Photo ph : photoList) {
                    populateVideoInfo(flickr.getPhotosInterface(), ph);
                }
                for (Photo ph : photoList) {
                    // A null set makes insertValuesForPhoto file the photo under the uncategorized
                    // album with an empty bucket id.
                    insertValuesForPhoto(ph, null, accountId);
                }
                // Here the commit follows each page's inserts, unlike the set loop, which commits
                // before fetching.
                commitTransaction();
            }
            // This time is what the next run compares posted dates against.
            insertSettingsItem("last-sync-pref", String.valueOf(System.currentTimeMillis()), accountId);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void populateVideoInfo(PhotosInterface photosInterface, Photo ph) {
        // Only items whose media is "video" get an extra getSizes request. On failure the stack
        // trace is printed and the photo keeps whatever sizes it had.
        if (ph.getMedia().equals("video")) {
            try {
                ph.setSizes(photosInterface.getSizes(ph.getId(), true));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FlickrException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts photos missing from a changed set, then deletes rows whose id starts with the set id
     * but was not returned by Flickr. Returns false when a page failed.
     */
    private boolean updateAlbumPhotos(Photoset ps, Flickr flickr, int accountId) {
        // Collects the escaped composite ids of every photo Flickr returned, as a parenthesized
        // list for the NOT IN clause below.
        StringBuilder validIds = new StringBuilder("(");
        int max = 500;
        int p = 1;
        boolean hasMorePhotos = true;
        try {
            while (hasMorePhotos) {
                PhotosetsInterface photosetsInterface = flickr.getPhotosetsInterface();
                Set<String> extras = Extras.ALL_EXTRAS;
                PhotoList photoList = photosetsInterface.getPhotos(ps.getId(), extras, 0, max, p++).getPhotoList();
                hasMorePhotos = photoList.size() == max;
                for (Photo ph : photoList) {
                    populateVideoInfo(flickr.getPhotosInterface(), ph);
                }
                for (int i = 0; i < photoList.size(); i++) {
                    Photo photo = photoList.get(i);
                    // Rows are keyed by set id followed by photo id. Only photos with no such row
                    // are inserted, and existing rows are not rewritten.
                    long count = DatabaseUtils.queryNumEntries(getReadableDatabase(), "images", BaseColumns._ID + "=?",
                            new String[]{ps.getId() + photo.getId()});
                    if (count == 0) {
                        insertValuesForPhoto(photo, ps, accountId);
                    }
                    // The builder starts as "(", so a length above 1 means an id is already
                    // present and needs a comma before the next.
                    if (validIds.length() > 1) {
                        validIds.append(",");
                    }
                    // For example, set "72" and photo "123" add the quoted id '72123'.
                    validIds.append(DatabaseUtils.sqlEscapeString(ps.getId() + photo.getId()));
                }
            }
            // remove photos that are no longer part of this set
            validIds.append(");");
            // LIKE with the set id plus % matches every row whose id starts with the set id. Those
            // not in the collected list are deleted. This runs only after all pages were read
            // without an exception.
            getWriteableDatabase().execSQL("DELETE FROM images WHERE " + BaseColumns._ID + " LIKE ? AND " + BaseColumns._ID + " NOT IN " + validIds.toString(),
                    new Object[]{ps.getId() + "%"});
            return true;
        } catch (FlickrException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * The album row is keyed by the set id. last_update holds the set's photo count, which is what
     * sync compares to detect a change.
     */
    private ContentValues getValuesForAlbum(Photoset ps) {
        ContentValues cValues = new ContentValues();
        cValues.put(BaseColumns._ID, ps.getId());
        cValues.put("last_update", ps.getPhotoCount()); // 2.0.8's Photoset has no update time
        cValues.put("title", ps.getTitle());
        return cValues;
    }

    private void insertValuesForPhoto(Photo photo, Photoset ps, int accountId)
            throws IOException, FlickrException, JSONException {
        // Photos outside any set get an empty bucket id, so their row id is just the photo id,
        // under the localized uncategorized album name.
        String bucketId = ps == null ? "" : ps.getId();
        String bucketDisplayName = ps == null ? getString(R.string.uncategorized_album) : ps.getTitle();
        ContentValues cValues = new ContentValues();
        cValues.put(BaseColumns._ID, bucketId + photo.getId());
        if (photo.hasGeoData()) {
            cValues.put(MediaStore.Images.Media.LATITUDE, photo.getGeoData().getLatitude());
            cValues.put(MediaStore.Images.Media.LONGITUDE, photo.getGeoData().getLongitude());
        }
        if (photo.getDateTaken() != null)
            cValues.put(MediaStore.Images.Media.DATE_TAKEN, photo.getDateTaken().getTime());
        if (photo.getLastUpdate() != null)
            cValues.put(MediaStore.Images.Media.DATE_MODIFIED, photo.getLastUpdate().getTime() / 1000);

        boolean isVideo = photo.getMedia().equals("video");
        // Only two MIME types are written: video/mp4 for videos and image/jpeg for everything
        // else.
        cValues.put(MediaStore.Images.Media.MIME_TYPE, isVideo ? "video/mp4" : "image/jpeg");
        cValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, isVideo ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        cValues.put(MediaStore.Images.Media.ORIENTATION, photo.getRotation());
        cValues.put(MediaStore.Images.Media.TITLE, photo.getTitle());
        cValues.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketDisplayName);
        cValues.put(MediaStore.Images.Media.BUCKET_ID, bucketId);

        // 2.0.8's Photo keeps no video sizes: a video's sizes (the MP4s included) are read again.
        for (Size size : isVideo ? FlickrHelper.getInstance().getFlickr().getPhotosInterface().getSizes(photo.getId(), true)
                : Arrays.asList(photo.getSquareSize(), photo.getLargeSquareSize(), photo.getThumbnailSize(),
                        photo.getSmallSize(), photo.getMediumSize(), photo.getLargeSize(), photo.getOriginalSize())) {
            // Sizes the photo lacks are null and produce no row.
            if (size == null) continue;
            // Sizes are compared by their label constant. For images the Original size is flagged,
            // and for videos the Mobile MP4 size is flagged.
            cValues.put("is_original", isVideo ? size.getLabel() == Size.MOBILE_MP4 : size.getLabel() == Size.ORIGINAL);
            cValues.put(MediaStore.Images.Media.WIDTH, size.getWidth());
            cValues.put(MediaStore.Images.Media.HEIGHT, size.getHeight());
            cValues.put("content_url", size.getSource());
            cValues.put("account_id", accountId);
            // The same ContentValues is reused for each size, so the rows share every column,
            // including _ID, and differ only in size, URL and is_original.
            insertMediaItem(cValues);
        }
    }

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_FLICKR;
    }
}
