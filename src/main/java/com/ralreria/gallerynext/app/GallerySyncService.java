/*
 * Runs the account's sync on the adapter's own thread. onCreate builds the adapter once, and
 * onBind hands its binder to the sync framework.
 */
package com.ralreria.gallerynext.app;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The daily periodic sync that GalleryActivity registers for its sync account: it starts the
 * same source syncs as a launch does.
 */
public class GallerySyncService extends Service {

    GallerySyncAdapter mSyncAdapter;

    static class GallerySyncAdapter extends AbstractThreadedSyncAdapter {
        GallerySyncAdapter(Context context) {
            // Passing true as autoInitialize lets the framework treat the account as syncable
            // without an initialisation pass.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // The account, extras, provider and syncResult are ignored, and syncResult is left
            // untouched.
            GalleryActivity.syncProviders(getContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new GallerySyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
