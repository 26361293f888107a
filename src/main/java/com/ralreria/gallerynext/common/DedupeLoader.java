/*
 * Resolves Uris of the combined "all" authority, matching rows by normalized_id rather than _id.
 * It picks the best copy with getBestImage, then passes that row's provider authority to the
 * provider's loader for url fixup and request signing. Facebook and Picasa videos get one more url
 * check by the provider loader. loadBitmap supplies video thumbnails on the shared executor,
 * handing the resolved url to Ion's video loader.
 */
package com.ralreria.gallerynext.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

// uses normalized_id to query the database and
// resolves the Uri to a delegate loader/provider loader so the actual image can be fetched.
public class DedupeLoader extends BaseLoader {

    /**
     * The first seven columns keep the base order, so getBestImage's column indexes still hold.
     */
    protected static final String[] PROJECTION = {
            "width",
            "height",
            "local",
            "is_original",
            "content_url",
            "authority",
            "_id",
            "account_id",
            "bucket_id"
    };
    /**
     * Hides the base QUERY; only this class's getContentUrlInternal uses it.
     */
    static protected final String QUERY = "normalized_id=?";

    public DedupeLoader(Context context) {
        super(context);
    }

    @Override
    public String getAuthority() {
        return AllHelper.AUTHORITY;
    }

    /**
     * Returns the chosen row's provider authority and its provider-fixed url.
     */
    Pair<String, String> getContentUrlInternal(Uri uri, RawHeaders requestHeaders) throws Exception {
        String id = uri.getLastPathSegment();
        boolean isVideo = "video".equals(uri.getQueryParameter("type"));
        Cursor c = database.query("images", PROJECTION, QUERY,
                new String[] {
                        id
                }, null, null, ORDER_BY, null);
        try {
            if (c == null)
                throw new Exception("cannot find record in database");

            String webUrl = getBestImage(uri, c, requestHeaders);

            // getBestImage leaves the cursor on the chosen row, or on the last row, so column 5 is
            // that row's authority.
            String providerAuthority = c.getString(5);
            DataSourceType providerType = DataSourceTypeManager.getProviderForAuthority(providerAuthority);
            BaseLoader loader = mContext.getLoaderForType(providerType);
            if (isVideo && (providerType == DataSourceType.TYPE_FACEBOOK || providerType == DataSourceType.TYPE_PICASA)) {
                // videos need to be checked to make sure their content url is correct.
                String check = "ion://" + providerAuthority + "/" + c.getString(6) + "?" + uri.getQuery();
                webUrl = loader.getCheckedWebUrlForVideo(Uri.parse(check), webUrl, c, requestHeaders);
            }

            // The provider's loader, not this one, applies the url fixup.
            return new Pair<>(providerAuthority, loader.fixupContentUrl(webUrl));
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public String getContentUrl(Uri uri, RawHeaders requestHeaders) throws Exception {
        return getContentUrlInternal(uri, requestHeaders).second;
    }

    @Override
    public AsyncHttpRequest createContentRequest(Uri uri, RawHeaders requestHeaders) throws Exception {
        Pair<String, String> ret = getContentUrlInternal(uri, requestHeaders);
        DataSourceType type = DataSourceTypeManager.getProviderForAuthority(ret.first);
        // An authority with no known provider type gets a plain GET; otherwise the provider's
        // signRequest builds the request.
        return type == null ? new AsyncHttpGet(ret.second) : mContext.getLoaderForType(type).signRequest(ret.second);
    }

    // Ion will call this method when a video needs a thumbnail
    // The uri will be of the form ion://com.ralreria.gallerynext.all/id
    @Override
    public Future<BitmapInfo> loadBitmap(final Ion ion, final String key, final String priKey, final int resizeWidth, final int resizeHeight) {
        // Returns null for any key that is not an "all" video Uri; the local check below then
        // rejects only a local value of "0".
        if (priKey == null)
            return null;
        final Uri u = Uri.parse(priKey);
        if (!TextUtils.equals(u.getAuthority(), AllHelper.AUTHORITY))
            return null;
        if (!"video".equals(u.getQueryParameter("type")))
            return null;
        if (!"0".equals(u.getQueryParameter("local"))) {
            final SimpleFuture<BitmapInfo> ret = new SimpleFuture<BitmapInfo>();
            loaderExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Resolves through the final getContentUrl(uri), which reaches this
                        // class's override and so getContentUrlInternal.
                        String file = getContentUrl(u);
                        Future<BitmapInfo> future = ion.configure().getVideoLoader().loadBitmap(ion, key, file, resizeWidth, resizeHeight);
                        if (future == null)
                            throw new Exception("Unable to load video thumbnail.");
                        // Completing with the video loader's future chains its result into this
                        // one.
                        ret.setComplete(future);
                    }
                    catch (Exception e) {
                        ret.setComplete(e);
                    }
                }
            });
            return ret;
        }
        return null;
    }
}
