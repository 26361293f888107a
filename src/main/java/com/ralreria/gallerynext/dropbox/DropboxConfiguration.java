package com.ralreria.gallerynext.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;

/**
 * Signs into Dropbox: starts the session's authentication, and when it comes back successful
 * stores the token pair in the "dropbox_prefs" preferences and starts the sync service.
 */
public class DropboxConfiguration extends Activity {
    private static final String TAG = DropboxConfiguration.class.getSimpleName();

    private static final String STATE_AWAITING_RESULT = "awaiting_result";

    private AndroidAuthSession mSession;

    /**
     * Set once the screen has been resumed after starting the sign-in, so the next resume without
     * a result means the user came back without signing in.
     */
    private boolean mAwaitingResult;

    /**
     * Starts the sync service, only when an account is linked.
     */
    public static void startSyncService(Context context) {
        if (DropboxHelper.getApi(context).getSession().isLinked()) {
            context.startService(new Intent(context, DropboxSyncService.class));
        }
    }

    /**
     * Forgets the stored token pair, so sessions built afterwards are unlinked. commit is used
     * because callers read the preferences again right away.
     */
    public static void clearPrefs(Context context) {
        DropboxHelper.getPreferences(context).edit()
                .remove(DropboxHelper.PREF_KEY)
                .remove(DropboxHelper.PREF_SECRET)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = DropboxHelper.getApi(this).getSession();
        if (savedInstanceState == null) {
            mSession.startAuthentication(this);
        } else {
            mAwaitingResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSession.authenticationSuccessful()) {
            try {
                mSession.finishAuthentication();
                AccessTokenPair tokens = mSession.getAccessTokenPair();
                // commit, so the sync service started next reads a linked session.
                DropboxHelper.getPreferences(this).edit()
                        .putString(DropboxHelper.PREF_KEY, tokens.key)
                        .putString(DropboxHelper.PREF_SECRET, tokens.secret)
                        .commit();
                startSyncService(this);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Dropbox sign-in failed", e);
            }
            finish();
        } else if (mAwaitingResult) {
            // Back from the sign-in without a result: the user gave up.
            finish();
        } else {
            mAwaitingResult = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_AWAITING_RESULT, mAwaitingResult);
    }
}
