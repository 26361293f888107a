/*
 * Relays the sync-state broadcast sent by ProviderWrapper to ProviderHelper's listener. It then
 * tells content observers of the provider URI to reload.
 */
package com.ralreria.gallerynext.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notifies the UI state when there is a change in the provider sync
 * state.
 * {@link com.ralreria.gallerynext.data.DataSourceType}
 */
public class ProviderStateChangeReceiver extends BroadcastReceiver {
    public static final String PROVIDER_CHANGED_ACTION = "com.ralreria.gallerynext.provider_changed";
    public static final String PROVIDER = "provider";
    public static final String PROVIDER_STATE = "state";

    @Override
    public void onReceive(Context context, Intent intent) {
        DataSourceType provider = (DataSourceType) intent.getSerializableExtra(PROVIDER);
        // A missing state extra reads as false, meaning not syncing.
        boolean state = intent.getBooleanExtra(PROVIDER_STATE, false);
        ProviderHelper.notifyProvider(provider, state);
        // Sent at once for each broadcast, unlike the throttled notifications ProviderWrapper
        // posts after commits.
        context.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
    }
}
