/*
 * Resolves Picasa content URIs to the URL to fetch, reading rows from the images table through
 * BaseLoader. For full video requests it checks the expire query parameter of the stored web URL.
 * When the link is close to expiring, it fetches the photo entry again, stores the new video URL
 * in the row and returns it. Account ids are mapped to names through the accounts table to build
 * API URLs.
 */
package com.ralreria.gallerynext.picasa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;

import java.io.InputStream;

public class PicasaLoader extends BaseLoader {
    private static final String TAG = PicasaLoader.class.getSimpleName();

    private final Context mContext;
    private final ProviderDatabase mProviderDatabase;

    /**
     * 5 * 60 * 60 = 18000 seconds, which is five hours; links that expire within this window are
     * refreshed early.
     */
    private static final int SAFE_GUARD_TIME_SECONDS = 5 * 60 * 60;

    /**
     * Column order matters, because getCheckedWebUrlForVideo reads _id, account_id and bucket_id
     * at indexes 6, 7 and 8.
     */
    protected static final String[] PROJECTION = new String[] {
            "width", "height", "local", "is_original", "content_url", "authority", "_id",
            "account_id", "bucket_id"
    };
    /**
     * updateMediaItem binds the placeholders in this order: file id, account id, "1" for
     * is_original, width, height.
     */
    protected static final String STRFILTER =
            "_id =? AND account_id =? AND is_original =? AND width=? AND height =?";

    public PicasaLoader(Context context) {
        super(context);
        mContext = context;
        mProviderDatabase = ProviderDatabase.getInstance(context);
    }

    @Override
    public Future<InputStream> load(Ion ion, AsyncHttpRequest request) {
        return null;
    }

    /**
     * The last path segment is the photo id. Rows for it are read in the base class ordering, and
     * an empty or null cursor raises an exception. The chosen URL goes through fixupContentUrl,
     * and the cursor is closed on every path.
     */
    @Override
    public String getContentUrl(final Uri uri, RawHeaders headers)
            throws Exception {
        String photoId = uri.getLastPathSegment();
        Cursor c = database.query("images", PROJECTION, "_id=?", new String[] {
            photoId
        }, null, null, ORDER_BY, null);
        try {
            if (c == null || c.getCount() == 0)
                throw new Exception("zero/null cursor");

            final String bestImage = getBestImage(uri, c, headers);
            return fixupContentUrl(bestImage);
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public String getAuthority() {
        return PicasaHelper.AUTHORITY;
    }

    /**
     * Returns the name for an account id from the accounts table, or null when no row matches or
     * the query returns no cursor.
     */
    public static String getAccountName(String id, ProviderDatabase providerDatabase) {
        String accountName = null;
        SQLiteDatabase db = providerDatabase.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.query("accounts",
                new String[] {
                    "name"
                }, "account_id=?",
                new String[] {
                    id
                }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    accountName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return accountName;
    }


    /**
     * The expire value is compared with the current time in seconds. With now at 1000 and expire
     * at 19000, 1000 + 18000 reaches 19000, so the link is refreshed; with expire at 19001 it is
     * kept. The cursor must already be on the row, since columns 6 to 8 are read from it. Without
     * an expire field, the URL is logged and returned unchanged.
     */
    @Override
    public String getCheckedWebUrlForVideo(Uri ionUri, String webUrl, Cursor c,
            RawHeaders headers)
            throws Exception {
        // will return null if the expire field doesn't exist in the url.
        String expirationTime = Uri.parse(webUrl).getQueryParameter("expire");
        if (expirationTime == null) {
            Log.e(TAG,
                    "the picasa video url doesn't contain the expire field, "
                    + "need to find a new solution to fix the video link expiration problem !!!!!");
        } else {
            long currentTime = System.currentTimeMillis() / 1000;
            long expirationTimeValue = Long.parseLong(expirationTime);
            // refresh the link once it is within the safe guard time of its
            // expiration, or already expired
            if (currentTime + SAFE_GUARD_TIME_SECONDS >= expirationTimeValue) {
                String fileId = c.getString(6);
                String accountId = c.getString(7);
                String bucketId = c.getString(8);
                // contact the server to refresh the web-url links...
                String accountName = getAccountName(accountId, mProviderDatabase);
                String url = "https://picasaweb.google.com/data/feed/api/user/" + PicasaSyncService
                        .canonicalizeUsername(accountName) + "/albumid/" + bucketId +
                        "/photoid/" + fileId + "?prettyprint=true&alt=json";
                JsonObject jsonObject = PicasaSyncService.retrieveObjectUsingIonUtil(mContext, url,
                        accountName);
                webUrl = updateMediaItem(jsonObject, fileId, accountId);
            }

        }
        return webUrl;
    }

    /**
     * Lets the base class choose the URL, then sends only full video requests (type=video without
     * thumbnail=1) through the expiry check. Images and thumbnails keep the base result.
     */
    @Override
    public String getBestImage(Uri uri, Cursor c, RawHeaders headers)
            throws Exception {
        boolean thumbnail =
                TextUtils.equals(uri.getQueryParameter("thumbnail"), "1");
        final boolean needVideo =
                "video".equals(uri.getQueryParameter("type"));
        String contentUri = super.getBestImage(uri, c, headers);
        // handle temporary web urls of videos, which expire
        if (needVideo && !thumbnail) {
            contentUri = getCheckedWebUrlForVideo(uri, contentUri, c, headers);
        }
        return contentUri;
    }

    /**
     * Takes the first media$content entry whose medium is video and whose type is video/mpeg4,
     * writes its url into content_url of the matching original row, and returns that url. If no
     * entry matches, the url stays null and width and height stay 0, so the filter looks for a row
     * sized 0 by 0.
     */
    private String updateMediaItem(JsonObject jsonObject, String fileId, String accountId) {
        ContentValues contentValues = new ContentValues();
        final JsonArray entries = jsonObject.getAsJsonObject("feed")
                .getAsJsonObject("media$group").getAsJsonArray("media$content");

        String url = null;
        int width = 0;
        int height = 0;
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            if (entry.get("medium").getAsString().equals("video")
                    && entry.get("type").getAsString().equals("video/mpeg4")) {
                url = entry.get("url").getAsString();
                width = entry.get("width").getAsInt();
                height = entry.get("height").getAsInt();
                break;
            }
        }
        contentValues.put("content_url", url);
        String[] selectionArgs = new String[] {
                fileId, accountId, String.valueOf(1),
                String.valueOf(width), String.valueOf(height)
        };
        SQLiteDatabase db = mProviderDatabase.getWritableDatabase();
        db.update("images", contentValues, STRFILTER, selectionArgs);
        return url;
    }
}
