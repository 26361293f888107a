package com.ralreria.gallerynext.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// a SimpleLoader is an ion loader that supports resolving
// the content of a Uri to a request; the inputstream load is not supported
public abstract class BaseLoader extends SimpleLoader {

    /**
     * getBestImage reads columns by index, so this order is fixed: 0 width, 1 height, 2 local, 3
     * is_original, 4 content_url.
     */
    protected static final String PROJECTION[] = {
            "width",
            "height",
            "local",
            "is_original",
            "content_url",
            "authority",
            "_id"
    };

    private static final boolean DEBUG = false;

    public static String getIonUri(final String rest, boolean thumbnail, int width, int height) {
        if (!rest.startsWith("ion://"))
            throw new AssertionError("invalid usage of getIonUri");
        return Uri.parse(rest).buildUpon()
            .appendQueryParameter(THUMBNAIL_QUERY_PARAMETER, thumbnail ? QUERY_PARAMETER_ENABLED : QUERY_PARAMETER_DISABLED)
            .appendQueryParameter(THUMBNAIL_QUERY_WIDTH, String.valueOf(width))
            .appendQueryParameter(THUMBNAIL_QUERY_HEIGHT, String.valueOf(height))
            .build().toString();
    }

    public abstract String getAuthority();

    static protected final String QUERY = "_id=?";
    protected static final String QUERY_PARAMETER_ENABLED = "1";
    protected static final String QUERY_PARAMETER_DISABLED = "0";
    protected static final String THUMBNAIL_QUERY_PARAMETER = "thumbnail";
    protected static final String THUMBNAIL_QUERY_HEIGHT = "height";
    protected static final String THUMBNAIL_QUERY_WIDTH = "width";

    /**
     * Local rows sort first, and within each group rows go by ascending pixel count.
     */
    protected static final String ORDER_BY;
    static {
        // "local DESC, total_pixels ASC"
        ORDER_BY = String.format(
                "%s DESC, %s ASC",
                "local",
                "total_pixels"
        );
    }

    /**
     * Default ignores finalWebUrl and just picks the best row again.
     */
    public String getCheckedWebUrlForVideo(Uri uri, final String finalWebUrl, Cursor c, RawHeaders requestHeaders) throws Exception {
        return getBestImage(uri, c, requestHeaders);
    }

    /**
     * Requires a non-empty cursor; getContentUrl checks this before calling.
     */
    public String getBestImage(Uri uri, Cursor c, RawHeaders requestHeaders) throws Exception {
        boolean isThumbnail = TextUtils.equals(uri.getQueryParameter(THUMBNAIL_QUERY_PARAMETER), QUERY_PARAMETER_ENABLED);
        boolean isVideo = "video".equals(uri.getQueryParameter("type"));
        String thumbWidthStr = uri.getQueryParameter(THUMBNAIL_QUERY_WIDTH);
        String thumbHeightStr = uri.getQueryParameter(THUMBNAIL_QUERY_HEIGHT);
        int thumbWidth, thumbHeight;
        // A missing size becomes Integer.MAX_VALUE, so no row can pass the half-size test for that
        // request.
        if (thumbWidthStr == null)
            thumbWidth = Integer.MAX_VALUE;
        else
            thumbWidth = Integer.valueOf(thumbWidthStr);
        if (thumbHeightStr == null)
            thumbHeight = Integer.MAX_VALUE;
        else
            thumbHeight = Integer.valueOf(thumbHeightStr);

        // Rows are taken in ORDER_BY order; the first local row wins outright.
        while (c.moveToNext()) {
            if (c.getInt(2) == 1) {
                // is this image local? if so, no need to hit the network
                return c.getString(4);
            }
            else if (!isThumbnail) {
                // no thumbnail wanted, show the original image
                if (c.getInt(3) == 1)
                    return c.getString(4);
            }
            else if (c.getInt(3) == 1 && isVideo && isThumbnail) {
                // skip the original for a video, and just use a larger thumbnail.
                continue;
            }
            else {
                // use an image at least half the requested size
                int w = c.getInt(0);
                int h = c.getInt(1);
                // For a 200x200 request, a 120x90 row fails because 90 < 100, and a 240x180 row is
                // returned.
                if (w < thumbWidth / 2 || h < thumbHeight / 2) {
                    continue;
                }
                else {
                    return c.getString(4);
                }

            }
        }

        // move back to the smallest image (last)
        c.moveToPosition(c.getCount() - 1);

        // With no match, the cursor is moved to its last row, and that row's content_url is
        // returned.
        return c.getString(4);
    }

    public final String getContentUrl(Uri uri) throws Exception {
        return getContentUrl(uri, null);
    }

    /**
     * Looks up rows whose _id is the Uri's last segment; a null or empty result throws, and the
     * cursor is closed on every path.
     */
    public String getContentUrl(Uri uri, RawHeaders requestHeaders) throws Exception {
        String id = uri.getLastPathSegment();
        Cursor c = database.query("images", PROJECTION, QUERY,
                new String[] {
                        id
                }, null, null, ORDER_BY, null);

        try {
            if (c == null || c.getCount() == 0)
                throw new Exception("zero/null cursor");
            return fixupContentUrl(getBestImage(uri, c, requestHeaders));
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    // this is a hook to fix the url after the ion Uri has been resolved
    public String fixupContentUrl(String url) {
        return url;
    }

    // service providers can override this method to modify the content url as necessary
    public String getContentRequest(Uri uri, Map<String, String> headers) throws Exception {
        // The default ignores the headers map.
        return getContentUrl(uri);
    }

    /**
     * The default wraps the url in a plain GET; provider loaders may add signing.
     */
    public AsyncHttpRequest signRequest(String contentUrl) throws Exception {
        return new AsyncHttpGet(contentUrl);
    }

    public AsyncHttpRequest createContentRequest(Uri uri, RawHeaders requestHeaders) throws Exception {
        String contentUrl = getContentUrl(uri, requestHeaders);
        return signRequest(contentUrl);
    }

    /**
     * Static, so every loader instance shares this one thread and resolutions run one at a time.
     */
    static protected final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    protected final SQLiteDatabase database;
    protected final GalleryApp mContext;

    public BaseLoader(Context context) {
        database = ProviderDatabase.getInstance(context).getReadableDatabase();
        // The application context must be a GalleryApp or this cast throws.
        mContext = (GalleryApp)context.getApplicationContext();
    }

    @Override
    public Future<AsyncHttpRequest> resolve(final Ion ion, final AsyncHttpRequest req) {
        // Returning null leaves requests for other authorities to other Ion loaders.
        if (req.getUri().getAuthority() == null ||
            !req.getUri().getAuthority().equals(getAuthority()))
            return null;
        final SimpleFuture<AsyncHttpRequest> ret = new SimpleFuture<AsyncHttpRequest>();

        loaderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-parses the request's uri into an Android Uri for query-parameter access.
                    Uri uri = Uri.parse(req.getUri().toString());
                    AsyncHttpRequest request = createContentRequest(uri, req.getHeaders().getHeaders());
                    // Carries the original request's log tag and level over to the resolved
                    // request.
                    request.setLogging(req.getLogTag(), req.getLogLevel());
                    request.logv("Gallery loader resolved.");
                    ret.setComplete(request);
                }
                catch (Exception e) {
                    // Any failure, including a missing row, completes the future with the
                    // exception.
                    ret.setComplete(e);
                }
            }
        });
        return ret;
    }

    @Override
    public Future<InputStream> load(Ion ion, AsyncHttpRequest request) {
        return null;
    }
}
