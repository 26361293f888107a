/*
 * Stand-in for the Facebook Android SDK 3.x login (com.facebook.Session/SessionState), a sign-in
 * service with no Maven Central artifact that fits: only the members GalleryNext calls.
 *
 * Login is a plain stand-in: there is no Facebook login screen. The access token a login would
 * grant is read from the system property "facebook.access.token"; when it is unset or empty the
 * login fails. As in the SDK, a granted token is kept in the app's preferences (file
 * "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY") until
 * closeAndClearTokenInformation(), so a new Session starts CREATED_TOKEN_LOADED with it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Facebook login: its state, its access token and the callbacks told of each state change.
 */
public class Session {

    private static final String TAG = "Session";
    private static final String TOKEN_PROPERTY = "facebook.access.token";
    private static final String CACHE_NAME =
            "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String CACHE_KEY_TOKEN = "com.facebook.TokenCachingStrategy.Token";

    private static final Object sLock = new Object();
    private static Session sActiveSession;

    private final SharedPreferences mTokenCache;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;
    private String mAccessToken;

    /**
     * A new session, CREATED_TOKEN_LOADED when a token from an earlier login is kept, otherwise
     * CREATED.
     */
    public Session(Context context) {
        mTokenCache = context.getApplicationContext()
                .getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        mAccessToken = mTokenCache.getString(CACHE_KEY_TOKEN, null);
        mState = mAccessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        synchronized (sLock) {
            return sActiveSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (sLock) {
            sActiveSession = session;
        }
    }

    /**
     * Brings back a session kept in saved instance state. GalleryNext never saves one, so there
     * is none to bring back: null.
     *
     * @param tokenCachingStrategy the SDK's token cache; the stand-in always uses its own
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy,
            StatusCallback callback, Bundle bundle) {
        return null;
    }

    public final SessionState getState() {
        synchronized (sLock) {
            return mState;
        }
    }

    public final boolean isOpened() {
        return getState().isOpened();
    }

    public final boolean isClosed() {
        return getState().isClosed();
    }

    public final String getAccessToken() {
        synchronized (sLock) {
            return mAccessToken;
        }
    }

    /**
     * Opens the session for reading: with the kept token when there is one, otherwise by logging
     * in, which grants the token in the facebook.access.token setting. The request's callback is
     * told of the outcome (OPENED, or CLOSED_LOGIN_FAILED with an exception) before this returns.
     *
     * @throws UnsupportedOperationException if the session was already opened or closed
     */
    public final void openForRead(OpenRequest openRequest) {
        Exception error = null;
        synchronized (sLock) {
            if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Cannot open a session in state "
                        + mState);
            }
            if (openRequest.mCallback != null && !mCallbacks.contains(openRequest.mCallback)) {
                mCallbacks.add(openRequest.mCallback);
            }
            if (mState == SessionState.CREATED) {
                Log.i(TAG, "login for " + openRequest.mPermissions + ": the token comes from the "
                        + TOKEN_PROPERTY + " setting");
                String granted = System.getProperty(TOKEN_PROPERTY);
                if (TextUtils.isEmpty(granted)) {
                    error = new Exception("Facebook login failed: no access token was granted");
                } else {
                    mAccessToken = granted;
                    mTokenCache.edit().putString(CACHE_KEY_TOKEN, granted).commit();
                }
            }
            mState = error == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        }
        notifyCallbacks(error);
    }

    /**
     * Hands over the result of an activity this session started for its login. The stand-in's
     * login starts no activity, so no result is its own: false.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode,
            int resultCode, Intent data) {
        return false;
    }

    /**
     * Closes the session (CLOSED once opened, CLOSED_LOGIN_FAILED before) and keeps its token for
     * the next session.
     */
    public final void close() {
        synchronized (sLock) {
            if (mState.isClosed()) {
                return;
            }
            mState = mState.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
        }
        notifyCallbacks(null);
    }

    /**
     * Forgets the token, kept copy included, then closes the session.
     */
    public final void closeAndClearTokenInformation() {
        synchronized (sLock) {
            mTokenCache.edit().remove(CACHE_KEY_TOKEN).commit();
            mAccessToken = null;
        }
        close();
    }

    private void notifyCallbacks(Exception error) {
        List<StatusCallback> callbacks;
        SessionState state;
        synchronized (sLock) {
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
            state = mState;
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, state, error);
        }
    }

    /**
     * Told of each state change of a session.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What to open a session with: the permissions asked for and the callback to tell.
     */
    public static final class OpenRequest {
        private List<String> mPermissions = Collections.emptyList();
        private StatusCallback mCallback;

        /**
         * @param activity the activity the login screen would be started from; the stand-in has
         *                 no login screen
         */
        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions == null ? Collections.<String>emptyList()
                    : new ArrayList<String>(permissions);
            return this;
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            mCallback = statusCallback;
            return this;
        }
    }
}
