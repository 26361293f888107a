/*
 * Describes the Flickr source to the gallery and builds flickrj clients from a fixed API key and
 * secret. The single instance from getInstance builds plain clients with getFlickr.
 * getFlickrAuthed attaches a stored OAuth token to the calling thread's request context, and
 * deleteRemoteMedia uses that to delete a photo on Flickr. The stored OAuth login, read through
 * FlickrConfigurationActivity, supplies the account name and decides whether the user is signed
 * in. Sign-out clears that login on a background thread, together with the account and the Flickr
 * album table.
 */
package com.ralreria.gallerynext.flickr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public final class FlickrHelper implements ProviderInfo {
    /**
     * Key and secret handed to each client that getFlickr creates.
     */
    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    public static final String API_SEC = "YOUR_FLICKR_API_SECRET";

    public static final String AUTHORITY = "com.ralreria.gallerynext.flickr.contentprovider";

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static FlickrHelper instance = null;

    @Override
    public Class getSyncServiceClass() {
        return FlickrSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.flickr_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new FlickrLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // Reads only the bucket_id column of the images row whose _id matches.
        Cursor c = database.query("images", new String[] { "bucket_id" }, "_id=?",
                new String[] { id }, null, null, null);

        if (c != null) {
            c.moveToFirst();
            String bucket = c.getString(0);
            // The photo id is the media id without its bucket prefix
            String photoId = id.replaceFirst(bucket, "");
            try {
                // Signed with the stored login, on this thread's request context.
                OAuthToken token = FlickrConfigurationActivity.getOAuthToken(ctx).getToken();
                getFlickrAuthed(token.getOauthToken(), token.getOauthTokenSecret()).getPhotosInterface().delete(photoId);
                // Returns true only when the delete call completes without throwing. IO, Flickr
                // and JSON errors are printed and fall through to false, and the cursor is closed
                // on both paths.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FlickrException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return false;
    }

    public static FlickrHelper getInstance() {
        if (instance == null)
            instance = new FlickrHelper();
        return instance;
    }

    /**
     * Returns a new unauthenticated client on each call, or null if the REST transport cannot set
     * up its XML parser.
     */
    public Flickr getFlickr() {
        Flickr ret = null;
        try {
            ret = new Flickr(API_KEY, API_SEC, new REST());
        } catch (ParserConfigurationException e) {
            return null;
        }
        return ret;
    }

    /**
     * The token is stored on the thread's RequestContext rather than on the returned client, so
     * calls signed with it must be made on the same thread.
     */
    public Flickr getFlickrAuthed(String token, String tokenSecret) {
        Flickr f = getFlickr();
        RequestContext requestContext = RequestContext.getRequestContext();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, tokenSecret));
        requestContext.setOAuth(auth);
        return f;
    }

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_flickr);
    }

    @Override
    public String[] getAccountNamesForProvider(Context ctx) {
        OAuth oauth = FlickrConfigurationActivity.getOAuthToken(ctx);
        // Returns the single user name of the stored OAuth login, or none while signed out.
        if (oauth == null) {
            return new String[0];
        }
        User user = oauth.getUser();
        return new String[] { user.getUsername() };
    }

    @Override
    public void signIntoProvider(Context ctx, String... accountNames) {
        Intent flickrConfiguration = new Intent(ctx, FlickrConfigurationActivity.class);
        ctx.startActivity(flickrConfiguration);
    }

    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        // Signed in requires a stored OAuth login whose token and token secret are both non-null.
        OAuth oauth = FlickrConfigurationActivity.getOAuthToken(ctx);
        boolean ret = oauth != null;
        if (ret) {
            OAuthToken token = oauth.getToken();
            ret = token.getOauthToken() != null && token.getOauthTokenSecret() != null;
        }
        return ret;
    }

    @Override
    public void signOutFromProvider(Context ctx, String... accountNames) {
        // Sign-out work runs off the calling thread, and accountNames is ignored. The drawer
        // refresh is posted to the UI thread, and only when the context is a GalleryActivity.
        Thread thread = new Thread() {
            public void run() {
                SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getWritableDatabase();
                assert (db != null);
                // Remove the account and the cached content on sign out.
                GalleryUtils.deleteAccount(ctx, getAuthority());
                // A null where clause empties the whole Flickr album table.
                db.delete(DataSourceType.TYPE_FLICKR.getAlbumTableName(), null, null);
                FlickrConfigurationActivity.clearPrefs(ctx);

                if (ctx instanceof GalleryActivity) {
                    final GalleryActivity galleryActivity = (GalleryActivity) ctx;
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryActivity.updateDrawerForProviders();
                        }
                    });
                }
            }
        };
        thread.start();
    }
}
