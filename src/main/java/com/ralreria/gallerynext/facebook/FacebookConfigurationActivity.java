/*
 * Runs the Facebook login and hands the result to the sync service. onCreate takes the active
 * Session if there is one, or else restores one from saved state or builds a new one. It then
 * opens the session for read with photo and video permissions unless the session is already open.
 * Once the session reports open, the status callback stores the access token in shared
 * preferences, registers an account for the Facebook authority and starts FacebookSyncService.
 * startSyncService and FacebookHelper read that stored token to decide whether the user is signed
 * in, and clearPrefs removes it along with the session's token.
 */
package com.ralreria.gallerynext.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralreria.gallerynext.util.GalleryUtils;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

public class FacebookConfigurationActivity extends Activity {

    private static final String TAG = FacebookConfigurationActivity.class.getSimpleName();
    /**
     * One callback instance is passed to every open request, so each successful open runs the same
     * token-saving path.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private Session currentSession = null;
    
    public static final String FACEBOOK_PREFS_NAME = "facebook_service_pref";
    public static final String FACEBOOK_KEY_ACCESS_TOKEN = "facebook_access_token";
    
    public static void startSyncService(Context context) {
        // Only if we have a token, we start the service.
        SharedPreferences settings = context.getSharedPreferences(FacebookConfigurationActivity.FACEBOOK_PREFS_NAME, Context.MODE_PRIVATE);
        String accessToken = settings.getString(FacebookConfigurationActivity.FACEBOOK_KEY_ACCESS_TOKEN, null);
        if (accessToken != null) {
            Intent facebookIntent = new Intent(context, FacebookSyncService.class);  // Build the intent for the service
            context.startService(facebookIntent );
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentSession = Session.getActiveSession();
        if (currentSession == null) {
            // Saved state is consulted only when no session is active, for example after the
            // activity is recreated.
            if (savedInstanceState != null) {
                currentSession = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (currentSession == null) {
                currentSession = new Session(this);
            }
            Session.setActiveSession(currentSession);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened right
            // away with the same permissions.
            if (currentSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
                currentSession.openForRead(openRequest.setCallback(statusCallback));
            }
        }

        // A failed login leaves the session unusable, so restart from scratch.
        if (currentSession.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
            currentSession = new Session(this);
            Session.setActiveSession(currentSession);
        }
        // There are three outcomes. A session that is neither opened nor closed is opened now, and
        // a closed one is replaced by a new session that is then opened. A session that is already
        // open needs no login, so the activity just finishes.
        if (!currentSession.isOpened() && !currentSession.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
            currentSession.openForRead(openRequest.setCallback(statusCallback));
        } else if (currentSession.isClosed()) {
            currentSession = new Session(this);
            Session.setActiveSession(currentSession);
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setPermissions(Arrays.asList("user_photos", "user_videos"));
            currentSession.openForRead(openRequest.setCallback(statusCallback));
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login result to the active session so it can finish opening; the activity
        // closes afterwards whatever the outcome.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        finish();
    }
    
    /**
     * Signs out locally: empties the preference file so the stored-token checks find nothing, then
     * clears the active session's token information and closes it if one exists.
     */
    public static void clearPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(FACEBOOK_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        Session currentSession = Session.getActiveSession();
        if (currentSession != null) {
            currentSession.closeAndClearTokenInformation();
            currentSession.close();
        }
    }
    
    private class SessionStatusCallback implements Session.StatusCallback {
    
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                SharedPreferences sp = getSharedPreferences(FACEBOOK_PREFS_NAME, Context.MODE_MULTI_PROCESS);
                // commit writes synchronously, so the token is saved before the account is added
                // and the sync service is started.
                sp.edit().putString(FACEBOOK_KEY_ACCESS_TOKEN, session.getAccessToken()).commit();
                
                GalleryUtils.addAccount(FacebookConfigurationActivity.this, FacebookHelper.AUTHORITY);
                            
                Intent facebookServiceIntent = new Intent(getBaseContext(), FacebookSyncService.class);
                startService(facebookServiceIntent);
            }
        }
    }
    
}
