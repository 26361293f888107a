/*
 * Defines what each data source supplies: whether it is remote, how to delete its remote media,
 * its authority, its display name, account sign-in, sign-out and auth state, its sync service
 * class, a logo resource and a loader. DataSourceType forwards every one of these calls to one
 * implementation per constant.
 */
package com.ralreria.gallerynext.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface ProviderInfo {

    public boolean isDataSourceRemote();
    public boolean deleteRemoteMedia(final Context context, final SQLiteDatabase db, String normalizedId);
    public String getAuthority();
    public String getDataSourceString(Context context);

    public String[] getAccountNamesForProvider(Context context);
    public void signIntoProvider(Context context, String... accountNames);
    public boolean isProviderAuthenticated(Context context);
    public void signOutFromProvider(Context context, String... accountNames);

    public Class getSyncServiceClass();

    public int getLogo();

    public BaseLoader getLoader(Context context);
}
