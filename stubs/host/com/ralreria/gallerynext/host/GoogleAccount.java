/*
 * Host stand-in: the device's Google account, for the tests and the start. Android's account
 * manager would hold it; here Robolectric's AccountManager shadow does: an account of type
 * com.google with the Picasa feature (service_lh2), its "lh2" auth token, and the com.google
 * authenticator that token requests go through.
 */
package com.ralreria.gallerynext.host;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

public final class GoogleAccount {

    private GoogleAccount() {
    }

    /** Adds the account (e.g. "someone@gmail.com") to the device with the given lh2 token. */
    public static Account add(String name, String lh2Token) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        ShadowAccountManager shadow = shadowOf(manager);
        Account account = new Account(name, "com.google");
        shadow.addAuthenticator("com.google");
        shadow.addAccount(account);
        shadow.setFeatures(account, new String[] {"service_lh2"});
        manager.setAuthToken(account, "lh2", lh2Token);
        return account;
    }
}
