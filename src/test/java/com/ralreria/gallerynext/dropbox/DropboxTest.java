/*
 * Drives the app's Dropbox source end to end under Robolectric against a DropboxServer that serves
 * the files under mDropbox. setUp fills that folder with four images and a video spread over four
 * folders, starts the server and applies its settings. tearDown stops the server, clears the three
 * DropboxServer properties and ends the process, so every test starts unlinked. A test links the
 * account either from the drawer or by building DropboxConfiguration directly, then runs the
 * started services so that the sync has finished before titles() is read; later syncs go through
 * sync(). Server knobs such as the delta page size and cursor invalidation decide what each of
 * those syncs sees.
 */
package com.ralreria.gallerynext.dropbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.widget.ImageView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.host.DeviceMediaStore;
import com.ralreria.gallerynext.host.DropboxServer;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.views.HeaderGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox (job 21): sign-in from the drawer, the delta sync of the synced folders, the grid and
 * viewer through DropboxLoader, and delete, against the Dropbox replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class DropboxTest {

    /**
     * Holds both the device storage and the Dropbox folder, so JUnit deletes everything a test
     * wrote when the test ends.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mDropbox;
    /**
     * Serves mDropbox and keeps the requests it receives, which tests read through requests().
     */
    private DropboxServer mServer;
    private DeviceMediaStore mDevice;
    /**
     * Counts the images made by add(); being pre-incremented, it sets the first image one hour
     * back and the fourth four hours back.
     */
    private int mAdded;

    @Before
    public void setUp() throws Exception {
        mDevice = Host.startDevice(mStorage.newFolder("device"));
        mDropbox = mStorage.newFolder("dropbox");
        // None of the assertions ever lists Other/IMG_4.jpg, so only Photos, Camera Uploads and
        // Public act as synced folders.
        add("Photos/IMG_1.jpg", Color.RED);
        add("Camera Uploads/IMG_2.jpg", Color.GREEN);
        // The space and percent sign in this name exercise path encoding in requests and
        // downloads.
        add("Public/50% off.jpg", Color.BLUE);
        add("Other/IMG_4.jpg", Color.BLACK);
        Host.video(file("Camera Uploads/VID_3.mp4"), 0);
        mServer = new DropboxServer(mDropbox, "token", "token-secret");
        mServer.start();
        mServer.applySettings();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(DropboxServer.API_URL_PROPERTY);
        System.clearProperty(DropboxServer.CONTENT_URL_PROPERTY);
        System.clearProperty(DropboxServer.TOKEN_PROPERTY);
        Host.endProcess();
    }

    /**
     * Creates the parent folders but not the file itself, so callers can write it or test whether
     * it exists.
     */
    private File file(String path) {
        File file = new File(mDropbox, path);
        file.getParentFile().mkdirs();
        return file;
    }

    private void add(String path, Color color) throws IOException {
        // Each file an hour older than the one before.
        Host.image(file(path), color, System.currentTimeMillis() - 3600000 * ++mAdded, null, null);
    }

    /**
     * is_original=1 keeps out the thumbnail rows stored under the same authority.
     */
    private static final String ORIGINALS = "authority='" + DropboxHelper.AUTHORITY + "' AND is_original=1";

    private static List<String> titles() {
        // Sorted because the query's row order is not fixed.
        List<String> titles = column(RuntimeEnvironment.getApplication(), "title", ORIGINALS);
        Collections.sort(titles);
        return titles;
    }

    private static void sync() {
        // Starting the service only queues it; runStartedServices runs it, so the sync is complete
        // when this returns.
        DropboxConfiguration.startSyncService(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
    }

    @Test
    public void linkFromTheDrawerThenBrowseViewAndDelete() throws Exception {
        GalleryActivity activity = launch();
        // Opens the add-source flow from the drawer and returns the sign-in intent, which must
        // target DropboxConfiguration.
        Intent signIn = addSource(activity, "Dropbox");
        assertEquals(DropboxConfiguration.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(DropboxConfiguration.class, signIn).setup();
        Host.runStartedServices();
        // IMG_4.jpg is missing because Other is not synced, and "50% off.jpg" sorts first because
        // '5' comes before 'I'.
        assertEquals(Arrays.asList("50% off.jpg", "IMG_1.jpg", "IMG_2.jpg", "VID_3.mp4"), titles());

        HeaderGridView grid = sourceGrid(activity, "Dropbox", 4);
        // The first item, full size in the viewer.
        assertEquals(new Point(64, 48), fullImageSize(activity, grid, 0));
        // The request path is expected in lower case, even though the file is stored as
        // Photos/IMG_1.jpg.
        assertTrue(mServer.requests().toString(), mServer.requests().contains("GET /1/files/dropbox/photos/img_1.jpg"));

        // Item 0 is IMG_1.jpg, the newest image at one hour old; running the services carries the
        // delete to the server, where the file must disappear.
        selectAndAct(grid(activity), R.id.action_delete, 0);
        Host.runStartedServices();
        assertFalse(file("Photos/IMG_1.jpg").exists());
        assertEquals(Arrays.asList("50% off.jpg", "IMG_2.jpg", "VID_3.mp4"), titles());

        // Removed from the drawer: no row, account, album or token is left.
        removeSource(activity, "Dropbox");
        // Removal is asynchronous, so the test waits until the drawer row is gone before checking
        // the database and preferences.
        Host.waitFor(() -> drawerRow(activity, "Dropbox") < 0);
        assertTrue(column(activity, "_id", "authority=?", DropboxHelper.AUTHORITY).isEmpty());
        assertEquals(0, rows(activity, "accounts", "authority=?", DropboxHelper.AUTHORITY)
                + rows(activity, DataSourceType.TYPE_DROPBOX.getAlbumTableName(), null));
        assertTrue(DropboxHelper.getPreferences(activity).getAll().isEmpty());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.add_provider_item).getVisibility());
    }

    @Test
    public void deltaPagesBringChangesDeletedFoldersAndResets() throws Exception {
        add("Photos/Trip/IMG_5.jpg", Color.CYAN);
        // Its path holds the name of another synced folder.
        add("Public/photos.jpg", Color.GRAY);
        // With two entries per page the first listing spans several delta pages, and all of them
        // must be followed.
        mServer.setDeltaPageSize(2);
        Robolectric.buildActivity(DropboxConfiguration.class).setup();
        Host.runStartedServices();
        assertEquals(Arrays.asList("50% off.jpg", "IMG_1.jpg", "IMG_2.jpg", "IMG_5.jpg", "VID_3.mp4", "photos.jpg"), titles());
        // datetaken is compared with the file time cut to whole seconds, so 1700000123456 becomes
        // 1700000123000.
        assertEquals(Arrays.asList(String.valueOf(file("Photos/IMG_1.jpg").lastModified() / 1000 * 1000)),
                column(RuntimeEnvironment.getApplication(), "datetaken", ORIGINALS + " AND title='IMG_1.jpg'"));

        // A file added, one removed and a folder removed: Dropbox reports the folder alone.
        add("Photos/IMG_6.jpg", Color.WHITE);
        file("Camera Uploads/IMG_2.jpg").delete();
        file("Photos/Trip/IMG_5.jpg").delete();
        // Removing the emptied Trip folder means the delta reports only the folder, and IMG_5.jpg
        // has to be dropped along with it.
        file("Photos/Trip").delete();
        sync();
        // Five originals remain, which is where the 5 × 6 = 30 rows in the next check come from.
        assertEquals(Arrays.asList("50% off.jpg", "IMG_1.jpg", "IMG_6.jpg", "VID_3.mp4", "photos.jpg"), titles());
        // An original and five thumbnails each.
        assertEquals(30, column(RuntimeEnvironment.getApplication(), "_id", "authority=?", DropboxHelper.AUTHORITY).size());

        // The source removed and linked again: listed from the start.
        Context app = RuntimeEnvironment.getApplication();
        DataSourceType.TYPE_DROPBOX.signOutFromProvider(app);
        // Sign-out finishes asynchronously, so the test waits before linking again; the relisting
        // must come from an empty cursor.
        Host.waitFor(() -> !DataSourceType.TYPE_DROPBOX.isProviderAuthenticated(app));
        Robolectric.buildActivity(DropboxConfiguration.class).setup();
        Host.runStartedServices();
        assertEquals(Arrays.asList("50% off.jpg", "IMG_1.jpg", "IMG_6.jpg", "VID_3.mp4", "photos.jpg"), titles());

        // Stale cursors: each folder is listed afresh, what went meanwhile is gone.
        file("Public/50% off.jpg").delete();
        // With every cursor invalidated the next sync has to list each folder from scratch and
        // drop 50% off.jpg, which went missing in the meantime.
        mServer.invalidateCursors();
        sync();
        assertEquals(Arrays.asList("IMG_1.jpg", "IMG_6.jpg", "VID_3.mp4", "photos.jpg"), titles());
    }

    @Test
    public void switchingSourcesReloadsAndAllMergesCopies() throws Exception {
        // The device's photo from today is also in Dropbox, which keeps its time in whole
        // seconds. Its milliseconds are such that a float would put the two in other minutes.
        File local = new File(mStorage.getRoot(), "device/DCIM/Camera/IMG_0001.jpg");
        // Starts from now and steps one millisecond at a time until the float-rounded exact time
        // and the float-rounded whole-second time fall into different minutes.
        long time = System.currentTimeMillis();
        // The float cast drops precision before the division, and the division itself happens in
        // double.
        while (Math.floor((float) time / 60000.0) == Math.floor((float) (time / 1000 * 1000) / 60000.0)) {
            time++;
        }
        local.setLastModified(time);
        mDevice.scan();
        // The Dropbox copy has the same bytes and is given the same time, so the two files count
        // as one photo.
        java.nio.file.Files.copy(local.toPath(), file("Photos/IMG_0001.jpg").toPath());
        file("Photos/IMG_0001.jpg").setLastModified(local.lastModified());
        Robolectric.buildActivity(DropboxConfiguration.class).setup();
        GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        // Six local items plus five Dropbox items, minus the one copy merged with its local twin.
        assertEquals(6 + 5 - 1, items(grid(activity)));
        tapDrawer(activity, drawerRow(activity, "Dropbox"));
        assertEquals(5, items(grid(activity)));
        tapDrawer(activity, LOCAL);
        assertEquals(6, items(grid(activity)));
        tapDrawer(activity, ALL);
        HeaderGridView grid = grid(activity);
        // The unified view also shows 10 items, so the duplicate is merged there as well.
        assertEquals(10, items(grid));
        // The merged item loads through DedupeLoader from its local copy.
        final ImageView thumbnail = (ImageView) cell(grid, 0).findViewById(R.id.thumbnail_image);
        Host.waitFor(() -> ionBitmap(thumbnail) != null);
        // No request for img_0001 may reach the server, which shows the thumbnail came from the
        // local file.
        assertFalse(mServer.requests().toString(), mServer.requests().toString().contains("img_0001"));
    }
}
