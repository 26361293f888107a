/*
 * Produces bitmaps for local videos on Ion's bitmap executor. The request is accepted only when
 * the URL's authority matches the local source and its type query parameter is "video", and null
 * is returned otherwise. The background task resolves the content URL and delegates to Ion's video
 * loader. Its result or exception completes the SimpleFuture, which is returned right away.
 */
package com.ralreria.gallerynext.mediastore;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.data.DataSourceType;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

public class MediaStoreLoader extends BaseLoader {

    MediaStoreLoader(Context ctx) {
        super(ctx);
    }

    @Override
    public String getAuthority() {
        return MediaStoreHelper.AUTHORITY;
    }

    @Override
    public Future<BitmapInfo> loadBitmap(final Ion ion, final String key, final String photoUrl, final int resizeWidth, final int resizeHeight) {
        // A null URL or any non-video local URL returns null instead of a future.
        if (photoUrl == null) return null;
        final Uri uri = Uri.parse(photoUrl);
        if (!TextUtils.equals(uri.getAuthority(), DataSourceType.TYPE_LOCAL.getAuthority())
                || !"video".equals(uri.getQueryParameter("type"))) {
            return null;
        }
        final SimpleFuture<BitmapInfo> result = new SimpleFuture<>();
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getContentUrl runs on the executor thread, not on the caller's thread.
                    String contentUrl = getContentUrl(uri);
                    Future<BitmapInfo> future = ion.configure().getVideoLoader().loadBitmap(ion, key, contentUrl, resizeWidth, resizeHeight);
                    if (future == null)
                        throw new AssertionError("wtf no future for video");
                    // Completing with the inner future chains its eventual result or error into
                    // the returned one.
                    result.setComplete(future);
                } catch (Exception e) {
                    // Any exception, including the AssertionError from a missing video future,
                    // completes the future with that error.
                    result.setComplete(e);
                }
            }
        });

        return result;
    }
}
