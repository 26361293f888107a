/*
 * Resolves Facebook media to fetchable URLs for the shared loader. Images go through BaseLoader's
 * default path. For videos, the stored access token and the media id from the URI's last path
 * segment are used to fetch the Graph object, and that object's source or picture field is
 * returned.
 */
package com.ralreria.gallerynext.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.gallerynext.common.BaseLoader;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.libcore.RawHeaders;

public class FacebookLoader extends BaseLoader {

    /**
     * Log tag; it uses FacebookSyncService's simple name.
     */
    private static final String TAG = FacebookSyncService.class.getSimpleName();

    private final Context ctx;
    
    public FacebookLoader(Context context) {
        super(context);
        ctx = context;
    }

    @Override
    public String getAuthority() {
        return FacebookHelper.AUTHORITY;
    }
    
    @Override
    public String getCheckedWebUrlForVideo(Uri ionUri, String webUrl, Cursor c, RawHeaders headers) throws Exception {
        String checkedUrl = null;
        String queryStringThumbnail = ionUri.getQueryParameter("thumbnail");
        // Only a thumbnail query value of exactly "1" selects the still picture; an absent or
        // different value selects the video.
        boolean requireVideoThumbnail = TextUtils.equals(queryStringThumbnail, "1");
        SharedPreferences settings = ctx.getSharedPreferences(FacebookConfigurationActivity.FACEBOOK_PREFS_NAME,
                                                            Context.MODE_MULTI_PROCESS);

        String accessToken = settings.getString(FacebookConfigurationActivity.FACEBOOK_KEY_ACCESS_TOKEN,
                                                                            null);
        // Without a stored token nothing is requested, and the method returns null.
        if (accessToken == null) {
            Log.e(TAG, "the access token is null, not right, something really bad happens ..");
        } else {
            String id = ionUri.getLastPathSegment();
            String videoUrl = "https://graph.facebook.com/" + id + "?access_token=" + accessToken;
            JsonObject jsonObject = FacebookSyncService.retrieveObjectUsingIonUtil(ctx, videoUrl);

            // Both fields are read before choosing: for example, thumbnail=1 returns the picture
            // URL and thumbnail=0 returns the source URL.
            String newUrl = jsonObject.get("source").getAsString();
            checkedUrl = jsonObject.get("picture").getAsString();
            if (!requireVideoThumbnail){
                checkedUrl = newUrl;
            }
        }
        return checkedUrl;
    }
    
    @Override
    public String getBestImage(Uri uri, Cursor c, RawHeaders headers) throws Exception {
        String mimeType = uri.getQueryParameter("type");
        // A type value of "video" routes to the Graph lookup; webUrl is passed as null there
        // because that method does not use it.
        boolean isVideo = "video".equals(mimeType);
        return isVideo ? getCheckedWebUrlForVideo(uri, null, c, headers) :
                super.getBestImage(uri, c, headers);
    }
}
