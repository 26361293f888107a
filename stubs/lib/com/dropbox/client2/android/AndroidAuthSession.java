/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 *
 * Sign-in is a plain stand-in: there is no Dropbox sign-in screen. The token pair a sign-in would
 * grant is read from the system property "dropbox.oauth.token", written "key:secret".
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpRequest;

/**
 * A session for one app, linked to an account once it holds an access token pair.
 */
public class AndroidAuthSession implements Session {
    private static final String TAG = "AndroidAuthSession";

    private static final String API_SERVER = "api.dropbox.com";
    private static final String CONTENT_SERVER = "api-content.dropbox.com";

    /**
     * Setting that stands in for the sign-in: the granted token pair as "key:secret".
     */
    private static final String TOKEN_PROPERTY = "dropbox.oauth.token";

    private final AppKeyPair mAppKeyPair;
    private final AccessType mAccessType;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        mAppKeyPair = appKeyPair;
        mAccessType = type;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    /**
     * Starts a sign-in. The stand-in opens nothing: the outcome is whatever the token setting
     * holds when the caller asks authenticationSuccessful().
     */
    public void startAuthentication(Context context) {
        Log.i(TAG, "no sign-in screen: the token pair comes from the " + TOKEN_PROPERTY
                + " setting");
    }

    /**
     * True when a sign-in has granted a token pair.
     */
    public boolean authenticationSuccessful() {
        return grantedTokenPair() != null;
    }

    /**
     * Links the session with the granted token pair.
     *
     * @throws IllegalStateException if no sign-in succeeded
     */
    public void finishAuthentication() {
        AccessTokenPair tokens = grantedTokenPair();
        if (tokens == null) {
            throw new IllegalStateException("Dropbox sign-in did not succeed");
        }
        setAccessTokenPair(tokens);
    }

    private static AccessTokenPair grantedTokenPair() {
        String value = System.getProperty(TOKEN_PROPERTY);
        if (value == null) {
            return null;
        }
        int colon = value.indexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            return null;
        }
        return new AccessTokenPair(value.substring(0, colon), value.substring(colon + 1));
    }

    @Override
    public AccessType getAccessType() {
        return mAccessType;
    }

    @Override
    public String getAPIServer() {
        return API_SERVER;
    }

    @Override
    public String getContentServer() {
        return CONTENT_SERVER;
    }

    /**
     * OAuth 1.0 with the PLAINTEXT method: the signature is the consumer secret and the token
     * secret, each percent-encoded, joined by "&". Unlinked sessions sign with the app key only.
     */
    @Override
    public void sign(HttpRequest request) {
        StringBuilder header = new StringBuilder("OAuth oauth_version=\"1.0\"");
        header.append(", oauth_signature_method=\"PLAINTEXT\"");
        header.append(", oauth_consumer_key=\"").append(encode(mAppKeyPair.key)).append('"');
        String signature = encode(mAppKeyPair.secret) + "&";
        if (mAccessTokenPair != null) {
            header.append(", oauth_token=\"").append(encode(mAccessTokenPair.key)).append('"');
            signature += encode(mAccessTokenPair.secret);
        }
        header.append(", oauth_signature=\"").append(signature).append('"');
        request.setHeader("Authorization", header.toString());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
