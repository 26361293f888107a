/*
 * Binds the sync account's authenticator to the Android account framework. onCreate builds one
 * Authenticator, and onBind returns its binder; the framework runs onCreate before onBind, so the
 * field is set by then. Only addAccount and confirmCredentials answer, each with null. Every other
 * request throws UnsupportedOperationException.
 */
package com.ralreria.gallerynext.app;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the sync account (GalleryActivity.ACCOUNT_TYPE). The account only carries
 * the periodic sync: it has no credentials, tokens or sign-in.
 */
public class GalleryAuthenticatorService extends Service {

    /**
     * Made once in onCreate and shared by every bind.
     */
    private Authenticator mAuthenticator;

    static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // Returns null instead of throwing, unlike the requests that need properties or
            // tokens, so these two calls end without an exception.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each client gets the binder of the same authenticator.
        return mAuthenticator.getIBinder();
    }
}
