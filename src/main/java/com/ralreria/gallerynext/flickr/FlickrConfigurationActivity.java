package com.ralreria.gallerynext.flickr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

import java.net.URL;

/**
 * Signs into Flickr with OAuth 1.0a: gets a request token, sends the user to Flickr's
 * authorisation page in the browser, and when Flickr calls back to CALLBACK_URL trades the
 * verifier for an access token, stores it with the user and starts the sync service.
 */
public class FlickrConfigurationActivity extends Activity {
    private static final String TAG = FlickrConfigurationActivity.class.getSimpleName();

    /**
     * Where Flickr sends the browser after the user has answered; this activity handles it.
     */
    private static final Uri CALLBACK_URL = Uri.parse("gallerynext-flickr://oauth");

    private static final String PREFS_NAME = "flickr_prefs";
    private static final String PREF_TOKEN = "flickr_token";
    private static final String PREF_TOKEN_SECRET = "flickr_token_secret";
    private static final String PREF_USER_ID = "flickr_user_id";
    private static final String PREF_USER_NAME = "flickr_user_name";
    /**
     * The request token and its secret, kept between sending the user to Flickr and the
     * callback, which may reach a new instance of this activity.
     */
    private static final String PREF_REQUEST_TOKEN = "flickr_request_token";
    private static final String PREF_REQUEST_SECRET = "flickr_request_secret";

    /**
     * Starts the sync service, only when signed in.
     */
    public static void startSyncService(Context context) {
        if (getOAuthToken(context) != null) {
            context.startService(new Intent(context, FlickrSyncService.class));
        }
    }

    /**
     * The stored login: access token, secret and user, or null when signed out.
     */
    public static OAuth getOAuthToken(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String token = prefs.getString(PREF_TOKEN, null);
        String secret = prefs.getString(PREF_TOKEN_SECRET, null);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            return null;
        }
        User user = new User();
        user.setId(prefs.getString(PREF_USER_ID, null));
        user.setUsername(prefs.getString(PREF_USER_NAME, null));

        OAuth oauth = new OAuth();
        oauth.setToken(new OAuthToken(token, secret));
        oauth.setUser(user);
        return oauth;
    }

    /**
     * Forgets the login, so the provider reads as signed out.
     */
    public static void clearPrefs(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_MULTI_PROCESS, so the sync service sees the token written here.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isCallback(getIntent())) {
            finishAuthorization(getIntent().getData());
        } else if (savedInstanceState == null) {
            startAuthorization();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isCallback(intent)) {
            finishAuthorization(intent.getData());
        }
    }

    private static boolean isCallback(Intent intent) {
        Uri data = intent.getData();
        return data != null && CALLBACK_URL.getScheme().equals(data.getScheme())
                && CALLBACK_URL.getHost().equals(data.getHost());
    }

    /**
     * Gets a request token off the main thread, then opens Flickr's authorisation page in the
     * browser. This screen closes; the callback starts it again.
     */
    private void startAuthorization() {
        new Thread() {
            @Override
            public void run() {
                Uri authorizationUri = null;
                try {
                    OAuthInterface oauthInterface =
                            FlickrHelper.getInstance().getFlickr().getOAuthInterface();
                    OAuthToken requestToken =
                            oauthInterface.getRequestToken(CALLBACK_URL.toString());
                    getPreferences(FlickrConfigurationActivity.this).edit()
                            .putString(PREF_REQUEST_TOKEN, requestToken.getOauthToken())
                            .putString(PREF_REQUEST_SECRET, requestToken.getOauthTokenSecret())
                            .commit();
                    // Deleting photos from the gallery needs the "delete" permission.
                    URL url = oauthInterface.buildAuthenticationUrl(Permission.DELETE,
                            requestToken);
                    authorizationUri = Uri.parse(url.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Could not get a Flickr request token", e);
                }

                final Uri uri = authorizationUri;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uri != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * Trades the callback's verifier for an access token off the main thread, stores the login
     * and starts the sync. A denied or stale callback only closes this screen.
     */
    private void finishAuthorization(Uri callback) {
        final String token = callback.getQueryParameter(OAuthInterface.KEY_OAUTH_TOKEN);
        final String verifier = callback.getQueryParameter(OAuthInterface.KEY_OAUTH_VERIFIER);
        SharedPreferences prefs = getPreferences(this);
        final String requestSecret = prefs.getString(PREF_REQUEST_SECRET, null);

        // Flickr sends no verifier when the user refuses; a token other than the one we asked for
        // belongs to another attempt.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(verifier)
                || requestSecret == null
                || !token.equals(prefs.getString(PREF_REQUEST_TOKEN, null))) {
            Log.w(TAG, "Flickr authorisation was not granted");
            finish();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                boolean signedIn = false;
                try {
                    Flickr flickr = FlickrHelper.getInstance().getFlickr();
                    OAuth oauth = flickr.getOAuthInterface().getAccessToken(token, requestSecret,
                            verifier);
                    OAuthToken accessToken = oauth.getToken();
                    User user = oauth.getUser();
                    getPreferences(FlickrConfigurationActivity.this).edit()
                            .remove(PREF_REQUEST_TOKEN)
                            .remove(PREF_REQUEST_SECRET)
                            .putString(PREF_TOKEN, accessToken.getOauthToken())
                            .putString(PREF_TOKEN_SECRET, accessToken.getOauthTokenSecret())
                            .putString(PREF_USER_ID, user.getId())
                            .putString(PREF_USER_NAME, user.getUsername())
                            .commit();
                    signedIn = true;
                } catch (Exception e) {
                    Log.e(TAG, "Could not get a Flickr access token", e);
                }

                final boolean startSync = signedIn;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (startSync) {
                            startSyncService(FlickrConfigurationActivity.this);
                        }
                        finish();
                    }
                });
            }
        }.start();
    }
}
