/*
 * Static helpers for data-source sync state. One checks whether a type's sync service is running,
 * and the others hold a single listener and pass sync start and stop events on to it.
 */
package com.ralreria.gallerynext.data;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProviderHelper {
    /**
     * There is only one slot: registering replaces the previous listener, and passing null clears
     * it.
     */
    private static ProviderSyncStateChanged sSyncStateListener;

    private ProviderHelper() {
    }

    public static boolean isProviderSyncing(Context ctx, DataSourceType type) {
        boolean isRunning = false;
        String intentClassName = type.getSyncServiceClass().getName();
        ActivityManager manager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                // Matched against the fully qualified class name that the data source type reports
                // for its sync service.
                if (intentClassName.equals(serviceInfo.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    public static void notifyProvider(DataSourceType type, boolean state) {
        // With no registered listener, the event is dropped.
        if (sSyncStateListener != null) {
            sSyncStateListener.onProviderSyncStateChanged(type, state);
        }
    }

    public static void registerForProviderSyncChanges(ProviderSyncStateChanged listener) {
        sSyncStateListener = listener;
    }

    public interface ProviderSyncStateChanged {
        public void onProviderSyncStateChanged(DataSourceType provider, boolean syncing);
    }
}
