/*
 * Manages the list of Picasa accounts and the per-account auth tokens that decide which accounts
 * count as configured, and offers a dialog for adding or removing accounts. Accounts of
 * ACCOUNT_TYPE that have FEATURE_SERVICE_NAME are fetched from AccountManager into a static map
 * keyed by name, and every other lookup reads that map, so a load method must have run first or
 * the lists come back empty. A token stored in shared preferences under PICASA_AUTH plus the
 * account name marks an account as configured. Saving a token refreshes the gallery drawer and
 * starts the sync service, and the chooser fragment drives these calls from the user's picks.
 */
package com.ralreria.gallerynext.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.data.DataSourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PicasaConfiguration {

    private static final String TAG = PicasaConfiguration.class.getSimpleName();

    public static final String PICASA_PREFS_NAME = "picasa_service_pref";
    public static final String PICASA_AUTH = "picasa_auth";
    public static final String SERVICE_NAME = "lh2";
    public static final String FEATURE_SERVICE_NAME = "service_" + SERVICE_NAME;
    public static final String ACCOUNT_TYPE = "com.google";

    /**
     * Static cache keyed by account name and shared by every lookup in this class; a second
     * account with the same name replaces the earlier entry. Only the two load methods fill it.
     */
    private static HashMap<String, Account> sAccounts = new HashMap<String, Account>();

    private PicasaConfiguration() {}

    /**
     * Starts PicasaSyncService with an explicit intent; it is called after a token is saved or an
     * account is added.
     */
    public static void startSyncService(Context context) {
        Intent picasaIntent = new Intent(context, PicasaSyncService.class);
        context.startService(picasaIntent);
    }

    /**
     * Asks AccountManager asynchronously for accounts of ACCOUNT_TYPE that have
     * FEATURE_SERVICE_NAME, and returns the future so callers can block on it. The given callback
     * runs after the cache has been refilled, so it sees the fresh map. On any failure it receives
     * null instead of the future, so callbacks must handle a null argument.
     */
    public static AccountManagerFuture<Account[]> loadPicasaAccounts(final Context context,
            final AccountManagerCallback<Account[]> callback) {
        AccountManager accountManager = AccountManager.get(context);
        assert accountManager != null;
        AccountManagerFuture<Account[]> accountManagerFuture =
                accountManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE,
                        new String[] {
                            FEATURE_SERVICE_NAME
                        }, new AccountManagerCallback<Account[]>() {
                            @Override
                            public void run(AccountManagerFuture<Account[]> future) {
                                try {
                                    // Clearing first drops accounts removed since the previous
                                    // load, so the map mirrors the latest result instead of only
                                    // growing.
                                    sAccounts.clear();
                                    Account[] accounts = future.getResult();
                                    for (Account account : accounts) {
                                        sAccounts.put(account.name, account);
                                    }
                                    if (callback != null) {
                                        callback.run(future);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "getPicasaAccounts error", e);
                                    if (callback != null) {
                                        callback.run(null);
                                    }
                                }
                            }
                        }, null);
        return accountManagerFuture;
    }

    /**
     * Blocks on the future from loadPicasaAccounts and copies the result into the cache. If
     * fetching fails, the error is logged and the cache is left unchanged.
     */
    public static void blockingLoadPicasaAccounts(Context context) {
        // Starts as an empty array so the loop below does nothing when getResult throws.
        Account[] accounts = new Account[0];
        try {
            accounts = loadPicasaAccounts(context, null).getResult();
        } catch (Exception e) {
            Log.e(TAG, "getAccounts error", e);
        }
        for (Account account : accounts) {
            sAccounts.put(account.name, account);
        }
    }

    /**
     * Returns a new array holding the cached accounts in the map's iteration order, which has no
     * fixed meaning.
     */
    public static Account[] getPicasaAccounts() {
        Collection<Account> accounts = sAccounts.values();
        return accounts.toArray(new Account[accounts.size()]);
    }

    /**
     * All token reads and writes go through this one preference file; MODE_MULTI_PROCESS makes the
     * framework reload it when another process changes it.
     */
    public static SharedPreferences getPicasaPreferences(Context context) {
        return context.getSharedPreferences(PICASA_PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static Account getPicasaAccountFromAccountName(String accountName) {
        return sAccounts.get(accountName);
    }

    /**
     * An account counts as configured when a token is stored for its name; for a cached account
     * named "user1" the key read is "picasa_authuser1". Accounts missing from the cache are never
     * returned, even when a token is stored for them.
     */
    public static List<Account> getConfiguredAccounts(Context context) {
        List<Account> list = new ArrayList<Account>();
        Account[] accounts = PicasaConfiguration.getPicasaAccounts();
        for (Account account : accounts) {
            if (getAuthTokenForAccount(context, account.name) != null) {
                list.add(account);
            }
        }
        return list;
    }

    /**
     * Exact complement of getConfiguredAccounts over the same cached accounts; it supplies the
     * accounts that can still be added.
     */
    public static List<Account> getUnConfiguredAccounts(Context context) {
        List<Account> list = new ArrayList<Account>();
        Account[] accounts = PicasaConfiguration.getPicasaAccounts();
        for (Account account : accounts) {
            if (getAuthTokenForAccount(context, account.name) == null) {
                list.add(account);
            }
        }
        return list;
    }

    public static String getAuthTokenForAccount(Context context, String accountName) {
        return getPicasaPreferences(context).getString(PICASA_AUTH + accountName, null);
    }

    public static void deleteAuthTokenForAccount(Context context, String accountName) {
        getPicasaPreferences(context).edit().remove(PICASA_AUTH + accountName).commit();
    }

    /**
     * Requests a token for the cached account with this name and stores it through
     * handleTokenCallback. The context is cast to Activity, so it must be one, which lets
     * AccountManager show its own prompt. When the name is not in the cache, null is passed as the
     * account.
     */
    public static void saveAuthTokenForAccount(final Context context, final String accountName)
            throws Exception {
        AccountManager accountManager = AccountManager.get(context);
        assert accountManager != null;
        AccountManagerFuture<Bundle> accountManagerFuture =
                accountManager.getAuthToken(sAccounts.get(accountName), SERVICE_NAME, null,
                        (Activity) context,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(final AccountManagerFuture<Bundle> future) {
                                handleTokenCallback(context, future, accountName);
                            }
                        }, null);
        // When the future has already finished at return, its result is handled right away.
        if (accountManagerFuture.isDone()) {
            handleTokenCallback(context, accountManagerFuture, accountName);
        }
    }

    /**
     * Reads the token from the result bundle and stores it, which turns the account into a
     * configured one. It then refreshes the drawer when the context is the gallery and starts
     * syncing. Any failure, such as a cancelled prompt, is logged and nothing is stored.
     */
    private static void handleTokenCallback(Context context, AccountManagerFuture<Bundle> future,
            String accountName) {
        try {
            String auth = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            getPicasaPreferences(context).edit().putString(PICASA_AUTH + accountName, auth)
                    .commit();
            if (context instanceof GalleryActivity) {
                ((GalleryActivity) context).updateDrawerForProviders();
            }
            startSyncService(context);
        } catch (Exception e) {
            Log.e(TAG, "save token error", e);
        }
    }

    /**
     * Invalidates the old token first so AccountManager does not hand back the same cached value.
     * It then fetches a new token on the calling thread and overwrites the stored one. Exceptions
     * reach the caller.
     */
    public static void blockingRefreshAuthToken(Context context, Account account, String oldToken)
            throws Exception {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.invalidateAuthToken(ACCOUNT_TYPE, oldToken);
        String authNew = accountManager.blockingGetAuthToken(account, SERVICE_NAME, true);
        getPicasaPreferences(context).edit().putString(PICASA_AUTH + account.name, authNew)
                .commit();
    }

    /**
     * Dialog that lists account names for a single action, chosen by the chooser-type argument
     * that showForAdd or showForRemove sets.
     */
    public static class PicasaAccountChooserFragment extends DialogFragment {

        private static final String CHOOSER_TYPE_EXTRA = "chooser-type";
        private static final int CHOOSER_TYPE_ADD = 1;
        private static final int CHOOSER_TYPE_REMOVE = 2;
        private GalleryActivity mGalleryActivity;

        public static void showForAdd(GalleryActivity context) {
            Bundle arguments = new Bundle();
            arguments.putInt(CHOOSER_TYPE_EXTRA, CHOOSER_TYPE_ADD);
            PicasaAccountChooserFragment picasaChooserFragment = new PicasaAccountChooserFragment();
            picasaChooserFragment.setArguments(arguments);
            picasaChooserFragment.show(context.getFragmentManager(), "PicasaAccountChooserFragment");
        }

        public static void showForRemove(GalleryActivity context) {
            Bundle arguments = new Bundle();
            arguments.putInt(CHOOSER_TYPE_EXTRA, CHOOSER_TYPE_REMOVE);
            PicasaAccountChooserFragment picasaChooserFragment = new PicasaAccountChooserFragment();
            picasaChooserFragment.setArguments(arguments);
            picasaChooserFragment.show(context.getFragmentManager(), "PicasaAccountChooserFragment");
        }

        /**
         * The fragment needs GalleryActivity for drawer updates and string lookups, so any other
         * host fails right away.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof GalleryActivity) {
                mGalleryActivity = (GalleryActivity) activity;
            } else {
                throw new AssertionError("Activity must be GalleryActivity");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            // A missing argument reads as -1 and falls into the default branch below.
            final int chooserType = arguments.getInt(CHOOSER_TYPE_EXTRA, -1);
            List<Account> picasaAccounts = null;
            String title = null;
            switch (chooserType) {
                case CHOOSER_TYPE_ADD:
                    picasaAccounts = PicasaConfiguration.getUnConfiguredAccounts(mGalleryActivity);
                    title = mGalleryActivity.getString(R.string.add_picasa_account);
                    break;
                case CHOOSER_TYPE_REMOVE:
                    picasaAccounts = PicasaConfiguration.getConfiguredAccounts(mGalleryActivity);
                    title = mGalleryActivity.getString(R.string.remove_picasa_account);
                    break;
                default:
                    throw new AssertionError("A chooser type must be provided");
            }
            // Names are copied in list order, so the dialog index `which` maps straight back to
            // the same account.
            final String[] accountNames = new String[picasaAccounts.size()];
            for (int i = 0; i < picasaAccounts.size(); i++) {
                accountNames[i] = picasaAccounts.get(i).name;
            }
            return new AlertDialog.Builder(mGalleryActivity).setTitle(title).setItems(accountNames,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding signs in through the provider, which stores a token, then
                            // refreshes the drawer and starts syncing. Removing signs out and
                            // refreshes the drawer.
                            if (chooserType == CHOOSER_TYPE_ADD) {
                                DataSourceType.TYPE_PICASA.signIntoProvider(mGalleryActivity,
                                        accountNames[which]);
                                mGalleryActivity.updateDrawerForProviders();
                                PicasaConfiguration.startSyncService(mGalleryActivity);
                            } else if (chooserType == CHOOSER_TYPE_REMOVE) {
                                DataSourceType.TYPE_PICASA.signOutFromProvider(mGalleryActivity,
                                        accountNames[which]);
                                mGalleryActivity.updateDrawerForProviders();
                            }
                            dialog.dismiss();
                        }
                    }).create();
        }
    }
}
