/*
 * Plays the intent's uri in a VideoView with a MediaController. A uri of another scheme is played
 * at once. For an ion uri, the loader for the uri's authority is taken from GalleryApp, and an
 * AsyncTask resolves the uri off the main thread into a playable url plus headers. A failed
 * resolution closes the screen.
 */
package com.ralreria.gallerynext.movie;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.data.DataSourceTypeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the video of an ACTION_VIEW intent. An ion:// uri is first resolved to its file or web
 * url, with the request headers, by the loader of the uri's source.
 */
public class MovieActivity extends Activity {
    private static final String TAG = MovieActivity.class.getSimpleName();

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        mVideoView.setMediaController(new MediaController(this));

        final Uri uri = getIntent().getData();
        if (!"ion".equals(uri.getScheme())) {
            // Plain uris carry no extra request headers.
            play(uri, null);
            return;
        }
        final BaseLoader loader = ((GalleryApp) getApplication()).getLoaderForType(
                DataSourceTypeManager.getProviderForAuthority(uri.getAuthority()));
        new AsyncTask<Void, Void, String>() {
            // The loader fills this map in doInBackground, and the same map goes to the VideoView
            // in onPostExecute.
            private final Map<String, String> mHeaders = new HashMap<String, String>();

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return loader.getContentRequest(uri, mHeaders);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to resolve " + uri, e);
                    // Any failure ends as a null url, which closes the activity.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                if (url == null) {
                    finish();
                } else {
                    play(Uri.parse(url), mHeaders);
                }
            }
        }.execute();
    }

    private void play(Uri uri, Map<String, String> headers) {
        mVideoView.setVideoURI(uri, headers);
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the video and releases the player when the screen goes away.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
