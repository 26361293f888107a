/*
 * Checks GalleryActivity's launch behaviour on a device simulated by Host: which view and drawer
 * rows a first and a later launch show, the daily sync the app registers, and where a saved source
 * without an account leads. setUp starts the device in a fresh temporary folder before each test
 * and tearDown ends the process after it, so no test sees another's preferences, accounts or
 * database. The tests build the activity directly instead of through Screens.launch, so queued
 * services run only where a test runs them.
 */
package com.ralreria.gallerynext.app;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.host.DeviceMediaStore;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class GalleryActivityTest {

    /**
     * Fresh folder for each test, given to Host.startDevice as the device's storage root.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.startDevice(mStorage.getRoot());
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    /**
     * Reads a drawer row's label through its DrawerItem; the test checks rows 0, 1, 2, 4 and 5 and
     * leaves row 3 alone.
     */
    private static String label(ListView drawer, int position) {
        return ((com.ralreria.gallerynext.app.DrawerItem) drawer.getItemAtPosition(position)).getLabel();
    }

    @Test
    public void launchOpensDrawerOnceAndRestoresLastViewAndSource() {
        ActivityController<GalleryActivity> first = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = first.get();
        Host.idle();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("MOMENTS", activity.getActionBar().getTitle().toString());
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawerLayout.isDrawerOpen(activity.findViewById(R.id.drawer_root)));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("Moments", label(drawer, 0));
        assertEquals("Albums", label(drawer, 1));
        assertEquals("Media", label(drawer, 2));
        assertEquals("All", label(drawer, 4));
        assertEquals("Local", label(drawer, 5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_provider_item).getVisibility());

        // Albums from the Local source.
        shadowOf(drawer).performItemClick(1);
        shadowOf(drawer).performItemClick(5);
        Host.idle();
        assertEquals("ALBUMS", activity.getActionBar().getTitle().toString());
        // The first activity is fully destroyed before the second is built, so the second launch
        // gets its drawer state, title and rows from what the first one saved, and its drawer
        // starts closed.
        first.pause().stop().destroy();

        GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        DrawerLayout againLayout = (DrawerLayout) again.findViewById(R.id.drawer_layout);
        assertFalse(againLayout.isDrawerOpen(again.findViewById(R.id.drawer_root)));
        assertEquals("ALBUMS", again.getActionBar().getTitle().toString());
        ListView againDrawer = (ListView) again.findViewById(R.id.left_drawer);
        assertTrue(againDrawer.isItemChecked(1));
        assertTrue(againDrawer.isItemChecked(5));
        // Row 4 (All) is unchecked once Local is the chosen source.
        assertFalse(againDrawer.isItemChecked(4));
    }

    @Test
    public void dailySyncStartsTheSourcesSyncs() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The empty loop drains the queue of started services, so the getNextStartedService call
        // at the end sees only the service that the sync adapter starts.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // The launch's own syncs.
        }
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(activity)
                .getAccountsByType(GalleryActivity.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        String authority = GalleryActivity.STUB_CONTENT_PROVIDER_AUTHORITY;
        assertTrue(android.content.ContentResolver.getSyncAutomatically(accounts[0], authority));
        // 86400 seconds is one day, the period of the first periodic sync registered for the
        // account.
        assertEquals(86400, android.content.ContentResolver.getPeriodicSyncs(accounts[0], authority).get(0).period);

        // The system runs the sync adapter the app declares.
        GallerySyncService service = Robolectric.buildService(GallerySyncService.class).create().get();
        assertTrue(service.onBind(null) != null);
        // Calls the adapter as the sync system would, with a null provider client and a fresh
        // SyncResult.
        service.mSyncAdapter.onPerformSync(accounts[0], new android.os.Bundle(), authority, null, new android.content.SyncResult());
        assertEquals(com.ralreria.gallerynext.mediastore.MediaStoreSync.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLastSourceThatIsNotSignedInOpensAll() {
        // The preference is written before the activity is built so that launch reads it; the test
        // then expects the All row (4) to be checked.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(
                GalleryActivity.DRAWER_FIRST_RUN_PREFS_NAME, 0).edit()
                .putString("drawer_last_source_pref", "TYPE_DROPBOX").commit();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("All", label(drawer, 4));
        assertTrue(drawer.isItemChecked(4));
    }
}
