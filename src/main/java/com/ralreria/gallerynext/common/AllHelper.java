/*
 * Describes the combined "all" data source. It reports its authority and a display string, says
 * the data is not remote, has logo 0, and hands out a fresh DedupeLoader. Every account, sign-in,
 * authentication, sync-class and remote-delete call throws AssertionError, so callers must never
 * route those operations to this provider.
 */
package com.ralreria.gallerynext.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralreria.gallerynext.R;

public class AllHelper implements ProviderInfo {

    /**
     * DedupeLoader returns this as its authority and checks video Uris against it.
     */
    public final static String AUTHORITY = "com.ralreria.gallerynext.all";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_all);
    }

    @Override
    public String[] getAccountNamesForProvider(Context ctx) {
        // Accounts don't apply to the combined source, so asking for them is treated as a
        // programming error.
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public void signIntoProvider(Context ctx, String... account) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public void signOutFromProvider(Context ctx, String... account) {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public Class getSyncServiceClass() {
        throw new AssertionError("invalid operation on ALL provider");
    }

    @Override
    public int getLogo() {
        // 0 here means no logo resource.
        return 0;
    }

    @Override
    public BaseLoader getLoader(Context context) {
        // A new loader, with its own database handle, is built per call.
        return new DedupeLoader(context);
    }

    @Override
    public boolean isDataSourceRemote() {
        return false;
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase db, String id) {
        throw new AssertionError("invalid operation on ALL provider");
    }
}
