/*
 * Loads Dropbox media for the gallery, using the session that DropboxHelper.getApi builds. It
 * signs HTTP GETs with that session and passes the authorization on in one of two ways: copied
 * into a header map, or wrapped in a request object. It turns stored path formats such as
 * "/files/%s/..." into full content-server URLs. It rebuilds the session whenever the stored token
 * key or secret changes.
 */
package com.ralreria.gallerynext.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralreria.gallerynext.common.BaseLoader;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public class DropboxLoader extends BaseLoader implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Replaced by onSharedPreferenceChanged whenever the tokens change.
     */
    private AndroidAuthSession mDropboxSession;

    public DropboxLoader(Context context) {
        super(context);
        mDropboxSession = DropboxHelper.getApi(context).getSession();
        // Recreate the session whenever the stored tokens change
        DropboxHelper.getPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public String getAuthority() {
        return DropboxHelper.AUTHORITY;
    }

    @Override
    public String getContentRequest(Uri contentUri, Map<String, String> headers) throws Exception {
        String url = super.getContentRequest(contentUri, headers);

        // Sign a request for the url and copy its Authorization header into the headers
        HttpGet get = new HttpGet(url);
        mDropboxSession.sign(get);
        // The caller's header map receives the signed Authorization value; only the first such
        // header is copied.
        headers.put("Authorization", get.getHeaders("Authorization")[0].getValue());
        return url;
    }

    @Override
    public AsyncHttpRequest signRequest(String url) throws Exception {
        HttpGet get = new HttpGet(url);
        mDropboxSession.sign(get);
        return AsyncHttpRequest.create(get);
    }

    @Override
    public String fixupContentUrl(String pathFormat) {
        // Split the query string off the path format
        String[] parts = pathFormat.split("\\?", 2);
        pathFormat = parts[0];

        String[] queryKeys;

        if (parts.length == 2) {
            // "size=m" becomes {"size","m"}, the alternating key and value list that buildURL
            // expects; so "/thumbnails/%s/a.jpg?size=m" gives path "/thumbnails/%s/a.jpg" plus
            // that pair.
            queryKeys = parts[1].split("=");
        } else {
            queryKeys = new String[0];
        }

        String dropboxContentUrl = mDropboxSession.getContentServer();
        // The URL is built from the session's content server, API version 1, and the path with its
        // first "%s" replaced by the session's access type.
        return RESTUtility.buildURL(
                dropboxContentUrl,
                1,
                pathFormat.replaceFirst("%s", mDropboxSession.getAccessType().toString()),
                queryKeys);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key, such as the sync folders, leave the current session in place.
        if (key.equals(DropboxHelper.PREF_KEY)
                || key.equals(DropboxHelper.PREF_SECRET)) {
            // Preferences for the API have changed, so create a new Dropbox session with the new
            // API
            mDropboxSession = DropboxHelper.getApi(mContext).getSession();
        }
    }
}
