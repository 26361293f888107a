/*
 * Drives GalleryActivity on a device from Host.startDevice whose sample media are six local items,
 * IMG_0001 to IMG_0005 and VID_0006, in the Camera and Trips folders. Each test acts through the
 * Screens helpers (launch, tapDrawer, grid, selectAndAct) and then checks the screen, rows of
 * provider.db's images table read with column, and files under the storage root.
 * Host.runStartedServices runs the services the app queued, such as syncs and the file deletions,
 * so checks on files and on removed rows come after it. Some tests hold a write transaction on
 * provider.db to stop background work at a chosen moment.
 */
package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.common.ActionBarAutoHide;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.GalleryLoader;
import com.ralreria.gallerynext.data.MomentGroupStrategy;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.host.DeviceMediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local gallery's jobs, from GalleryActivity on a device with sample media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class LocalGalleryTest {

    /**
     * Fresh folder for each test, used as the device's storage root; the sample files live under
     * it.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    /**
     * Handle on the simulated media store; after the files change, scan() makes it see them.
     */
    private DeviceMediaStore mMediaStore;
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        mRoot = mStorage.getRoot();
        mMediaStore = Host.startDevice(mRoot);
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    /**
     * Matches only rows written by the media store sync, so rows of other authorities, such as the
     * retired one inserted below, stay out.
     */
    private static final String LOCAL_ROWS = "authority='com.ralreria.gallerynext.mediastore'";

    @Test
    public void localSyncFollowsTheMediaStore() throws Exception {
        // launch() has already run the started services, so the first sync has filled provider.db
        // before the first check.
        GalleryActivity activity = launch();
        assertEquals(Arrays.asList("IMG_0001", "IMG_0002", "IMG_0003", "IMG_0004", "IMG_0005", "VID_0006"),
                sorted(column(activity, "title", LOCAL_ROWS)));

        // Three changes for one scan: IMG_0003 is rewritten in another colour with its modified
        // time moved 120000 ms (two minutes) later, IMG_0002 is deleted, and IMG_0007 is new.
        File changed = new File(mRoot, "DCIM/Camera/IMG_0003.jpg");
        Host.image(changed, Color.CYAN, changed.lastModified() + 120000, null, null);
        new File(mRoot, "DCIM/Camera/IMG_0002.jpg").delete();
        Host.image(new File(mRoot, "DCIM/Camera/IMG_0007.jpg"), Color.BLACK, System.currentTimeMillis(), null, null);
        mMediaStore.scan();
        Host.idle();
        // The app's own observer starts the sync.
        assertTrue(Host.runStartedServices() > 0);

        assertEquals(Arrays.asList("IMG_0001", "IMG_0003", "IMG_0004", "IMG_0005", "IMG_0007", "VID_0006"),
                sorted(column(activity, "title", LOCAL_ROWS)));
        // date_modified holds seconds, so the file's millisecond time is divided by 1000; for
        // example 1500000000999 ms becomes "1500000000".
        assertEquals(String.valueOf(changed.lastModified() / 1000),
                column(activity, "date_modified", LOCAL_ROWS + " AND title='IMG_0003'").get(0));
        // The cast makes asList build a one-element list holding null instead of treating null as
        // the varargs array; it means exactly one IMG_0003 row, with a null latitude.
        assertEquals(Arrays.asList((String) null),
                column(activity, "latitude", LOCAL_ROWS + " AND title='IMG_0003'"));
    }

    /**
     * Copies before sorting so that the list from column, which is in _id order, is left
     * unchanged.
     */
    private static List<String> sorted(List<String> list) {
        List<String> out = new ArrayList<String>(list);
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void mediaGridShowsOneThumbnailPerItemThroughIon() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        final HeaderGridView grid = grid(activity);
        // Six items, because the Media row shows the video as well as the five images.
        assertEquals(6, items(grid));
        for (int i = 0; i < 6; i++) {
            View cell = cell(grid, i);
            if (cell.findViewById(R.id.video_overlay).getVisibility() == View.VISIBLE) {
                // The sample video has no frame to decode here.
                continue;
            }
            final ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnail_image);
            Host.waitFor(() -> ionBitmap(thumbnail) != null);
            // Square cells, as wide as a column.
            assertEquals(ionBitmap(thumbnail).getWidth(), ionBitmap(thumbnail).getHeight());
        }
    }

    private static List<String> rowTexts(View row) {
        return com.ralreria.gallerynext.host.Start.texts(row);
    }

    @Test
    public void albumsShowOneRowPerFolder() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, ALBUMS);
        HeaderGridView grid = grid(activity);
        List<List<String>> rows = new ArrayList<List<String>>();
        // Two albums are read in whichever order they come, so the checks only ask that some row
        // mentions each folder.
        for (int i = 0; i < 2; i++) {
            rows.add(rowTexts(cell(grid, i)));
        }
        assertTrue(rows.toString(), rows.toString().contains("Camera"));
        assertTrue(rows.toString(), rows.toString().contains("Trips"));
        assertEquals(2, items(grid));
    }

    @Test
    public void momentsAreNamedByTimeAndPlace() throws Exception {
        GalleryActivity activity = launch();
        // The launch opens Moments (drawer row 0), so this grid holds moments.
        HeaderGridView grid = grid(activity);
        int count = items(grid);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            rows.add(String.join(" / ", rowTexts(cell(grid, i))));
        }
        // Five moments; rows 0 and 1 are named by day, rows 3 and 4 by place names from the
        // HostGeocoder shadow, and row 2 is left unchecked.
        assertEquals(rows.toString(), 5, count);
        assertTrue(rows.get(0), rows.get(0).startsWith("Today"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Yesterday"));
        assertTrue(rows.toString(), rows.get(3).contains("Zilker Park, Austin, Texas"));
        assertTrue(rows.toString(), rows.get(4).contains("Space Needle, Seattle, Washington"));
    }

    @Test
    public void groupViewerShowsTheGroupAndBackReturns() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        View camera = null;
        // Finds the Camera row at whichever of the two positions it has.
        for (int i = 0; i < 2; i++) {
            if (rowTexts(cell(albums, i)).contains("Camera")) {
                camera = cell(albums, i);
            }
        }
        camera.performClick();
        Host.idle();
        HeaderGridView grid = grid(activity);
        // The group header lies outside the grid cells, so it is looked up from the root view, and
        // its summary two parents further up; Camera holds 4 of the 6 items.
        View header = cell(grid, 0).getRootView().findViewById(R.id.group_header_title);
        assertEquals("Camera", ((TextView) header).getText().toString());
        assertEquals("4 photos", ((TextView) ((View) header.getParent().getParent()).findViewById(android.R.id.summary)).getText().toString());
        assertEquals(4, items(grid));

        // Up, in the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deleteFromTheGridHidesAtOnceThenDeletesTheFile() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        HeaderGridView grid = grid(activity);
        String first = title(grid, 0);
        String second = title(grid, 1);
        String kept = title(grid, 2);
        // Checks items 0 and 1 and then runs the delete action of the selection mode.
        selectAndAct(grid, R.id.action_delete, 0, 1);
        // The grid shrinks to 4 before any service has run, while both rows are still in
        // provider.db with hidden set to "1".
        assertEquals(4, items(grid));
        assertEquals(kept, title(grid, 0));
        assertEquals(Arrays.asList("1", "1"), column(activity, "hidden",
                "title IN (?, ?)", first, second));

        // Only once the queued services have run are the rows gone and the files removed from
        // either folder, leaving 6 - 2 = 4 files on disk.
        Host.runStartedServices();
        assertTrue(column(activity, "title", "title IN (?, ?)", first, second).isEmpty());
        assertFalse(new File(mRoot, "DCIM/Camera/" + first + ".jpg").exists()
                || new File(mRoot, "Pictures/Trips/" + first + ".jpg").exists());
        assertEquals(4, new File(mRoot, "DCIM/Camera").list().length
                + new File(mRoot, "Pictures/Trips").list().length);
    }

    @Test
    public void deleteFromTheGroupViewer() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        // Trips is whichever of the two album rows names it.
        View trips = rowTexts(cell(albums, 0)).contains("Trips") ? cell(albums, 0) : cell(albums, 1);
        trips.performClick();
        Host.idle();
        HeaderGridView grid = grid(activity);
        // Trips holds two items, so after one is deleted a single item, the kept one, remains.
        String deleted = title(grid, 1);
        String kept = title(grid, 0);
        selectAndAct(grid, R.id.action_delete, 1);
        assertEquals(1, items(grid));
        assertEquals(kept, title(grid, 0));
        Host.runStartedServices();
        assertFalse(new File(mRoot, "Pictures/Trips/" + deleted + ".jpg").exists());
        assertTrue(new File(mRoot, "Pictures/Trips/" + kept + ".jpg").exists());
        assertTrue(column(activity, "title", "title=?", deleted).isEmpty());
    }

    @Test
    public void shareFromTheGridSendsTheDownloadedFiles() throws Exception {
        final GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        HeaderGridView grid = grid(activity);
        String first = title(grid, 0);
        String second = title(grid, 1);
        selectAndAct(grid, R.id.action_share, 0, 1);
        // The share intent only arrives once the files have been written, so the test waits for it
        // instead of reading it at once.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        List<String> names = new ArrayList<String>();
        for (Uri file : files) {
            assertTrue(new File(file.getPath()).length() > 0);
            names.add(new File(file.getPath()).getParentFile().getName());
        }
        // Each shared file lies in a folder named "share" and is not empty.
        assertEquals(Arrays.asList("share", "share"), names);
        assertTrue(Arrays.asList(first, second).toString(), !first.equals(second));
    }

    @Test
    public void pickReturnsTheChosenFile() throws Exception {
        // A pick intent for images: the drawer then starts with Media and the grid shows 5 items,
        // without the video.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        final Activity activity = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        Host.runStartedServices();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("Media", ((DrawerItem) drawer.getItemAtPosition(0)).getLabel());
        HeaderGridView grid = grid(activity);
        assertEquals(5, items(grid));
        // cell() lays the grid out so that item 0 has a child view before the click.
        View cell = cell(grid, 0);
        shadowOf(grid).performItemClick(gridPosition(grid, 0));
        // The result is set when the activity finishes, which happens some time after the click.
        Host.waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(file.getName().endsWith(".jpg"));
        assertTrue(file.length() > 0);
    }

    @Test
    public void cameraMenuAndEmptyViewStartTheCamera() throws Exception {
        GalleryActivity activity = launch();
        // The camera can be started from the options menu, and from the take_photo button inside
        // the content once the Media grid is there.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        tapDrawer(activity, MEDIA);
        grid(activity);
        activity.findViewById(R.id.content).findViewById(R.id.take_photo).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerSpinsTheSyncIconWhileTheHostRunsASync() throws Exception {
        GalleryActivity activity = launch();
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer's rows as each layout shows them ("local all" spin states). provider.db is
        // held, so the sync waits at its first write until the drawer has shown it.
        final List<String> shown = new ArrayList<String>();
        // The transaction is held on the main thread; the layout listener ends it only once the
        // Local row spins, which lets the sync's write go on.
        final SQLiteDatabase db = ProviderDatabase.getInstance(activity).getWritableDatabase();
        db.beginTransaction();
        drawer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            shown.add(spins(drawer, LOCAL) + " " + spins(drawer, ALL));
            if (spins(drawer, LOCAL) && db.inTransaction()) {
                db.endTransaction();
            }
        });
        Host.image(new File(mRoot, "DCIM/Camera/IMG_0007.jpg"), Color.BLACK, System.currentTimeMillis(), null, null);
        mMediaStore.scan();
        Host.idle();
        // The app's own observer starts MediaStoreSync; the host runs it.
        assertTrue(Host.runStartedServices() > 0);
        // Local must have spun while All never did, alone or together with Local.
        assertTrue(shown.toString(), shown.contains("true false"));
        assertFalse(shown.toString(), shown.contains("false true") || shown.contains("true true"));
        // Once the sync is done, neither row spins.
        assertEquals("false false", spins(drawer, LOCAL) + " " + spins(drawer, ALL));
    }

    /**
     * A row spins only when its sync icon is visible and has an animation set.
     */
    private static boolean spins(ListView drawer, int row) {
        View sync = drawer.getChildAt(row - drawer.getFirstVisiblePosition()).findViewById(R.id.sync);
        return sync.getVisibility() == View.VISIBLE && sync.getAnimation() != null;
    }

    @Test
    public void mediaGridFillsItsRecreatedView() throws Exception {
        GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        grid(activity);
        // Detaching and attaching the fragment makes it create its view again, and the new grid
        // must fill with all 6 items.
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(PhotoGridFragment.TAG);
        activity.getFragmentManager().beginTransaction().detach(fragment).commit();
        Host.idle();
        activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        Host.idle();
        assertEquals(6, items(grid(activity)));
    }

    @Test
    public void scrollingMomentsRightAfterSwitchingSource() throws Exception {
        GalleryActivity activity = launch();
        HeaderGridView grid = grid(activity);
        assertEquals(5, items(grid));
        // Shrinks the grid to 300 px tall (items() laid it out 4000 tall), so there is something
        // to scroll.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 300);
        // Local is picked, and the grid scrolled before its moments are loaded.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(LOCAL);
        // The scroll comes right after the click with no idle in between, while the moments are
        // not loaded yet.
        grid.scrollListBy(600);
        // grid() waits for a filled grid, and it must show the same 5 moments.
        assertEquals(5, items(grid(activity)));
    }

    @Test
    public void shareEndingAfterTheGalleryClosedStartsNothing() throws Exception {
        ActivityController<GalleryActivity> gallery = launchController();
        GalleryActivity activity = gallery.get();
        tapDrawer(activity, MEDIA);
        HeaderGridView grid = grid(activity);
        items(grid);
        // Crashes on any thread are collected instead of ending the run; the previous handler is
        // put back in the finally block.
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // provider.db is held, so the download waits until the gallery is closed.
        SQLiteDatabase db = ProviderDatabase.getInstance(activity).getWritableDatabase();
        db.beginTransaction();
        selectAndAct(grid, R.id.action_share, 0);
        // The newest dialog is the share's progress dialog, whose closing marks the end of the
        // share.
        final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The gallery is destroyed while the transaction still holds the download back, and the
        // transaction ends only afterwards, so the share finishes after the gallery is gone.
        gallery.pause().stop().destroy();
        db.endTransaction();
        try {
            Host.waitFor(() -> !progress.isShowing());
            // Extra time after the dialog closes for any late work to fail and be collected.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void deleteGoesOnPastAHiddenRowOfAnUnknownSource() throws Exception {
        GalleryActivity activity = launch();
        // Left hidden by a source this version no longer has.
        SQLiteDatabase db = ProviderDatabase.getInstance(activity).getWritableDatabase();
        // db.insert returns the new account row's id, which becomes the hidden image's account_id,
        // so that row points to an account of an authority the app does not know.
        ContentValues account = new ContentValues();
        account.put("authority", "com.ralreria.gallerynext.retired");
        db.execSQL("INSERT INTO images (_id, title, media_type, width, height, content_url, normalized_id,"
                + " authority, account_id, total_pixels, hidden) VALUES ('1', 'IMG_0100', 1, 4, 3,"
                + " 'http://127.0.0.1/1.jpg', '0', 'com.ralreria.gallerynext.retired', ?, 12, 1)",
                new Object[] {db.insert("accounts", null, account)});
        tapDrawer(activity, MEDIA);
        HeaderGridView grid = grid(activity);
        // The hidden row is not shown, so item 0 is one of the sample items.
        String deleted = title(grid, 0);
        selectAndAct(grid, R.id.action_delete, 0);
        // The deletion must finish despite the unknown hidden row, removing the chosen item's row.
        Host.runStartedServices();
        assertTrue(column(activity, "title", "title=?", deleted).isEmpty());
    }

    @Test
    public void dragOnAGridHoldingNoItems() throws Exception {
        GalleryActivity activity = launch();
        // A new grid with no adapter and no items; a drag from y 10 to y 300 over 100 ms must not
        // be consumed and must leave the action bar showing.
        HeaderGridView empty = new HeaderGridView(activity);
        ActionBarAutoHide autoHide = new ActionBarAutoHide(activity);
        autoHide.onTouch(empty, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(autoHide.onTouch(empty, MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 10, 300, 0)));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void loadersOfDifferentMediaTypesEachLoadTheirOwn() throws Exception {
        GalleryActivity activity = launch();
        GalleryLoader images = new GalleryLoader(activity, DataSourceType.TYPE_LOCAL, GalleryLoader.MediaType.IMAGES_ONLY);
        GalleryLoader videos = new GalleryLoader(activity, DataSourceType.TYPE_LOCAL, GalleryLoader.MediaType.VIDEOS_ONLY);
        // Each loader filters by its own media type: 5 images and 1 video.
        assertEquals(5, images.loadInBackground().getCount());
        assertEquals(1, videos.loadInBackground().getCount());
    }

    @Test
    public void momentsObserveOnceAfterTheAppReturnsFromTheBackground() throws Exception {
        ActivityController<GalleryActivity> controller = launchController();
        grid(controller.get());
        // Counts the observers on the grouping URI once the moments grid is shown; three
        // pause-to-resume cycles must leave that count the same.
        int observers = shadowOf(controller.get().getContentResolver())
                .getContentObservers(MomentGroupStrategy.GROUPING_NOTIFICATION_URI).size();
        for (int i = 0; i < 3; i++) {
            controller.pause().stop().restart().start().resume();
        }
        assertEquals(observers, shadowOf(controller.get().getContentResolver())
                .getContentObservers(MomentGroupStrategy.GROUPING_NOTIFICATION_URI).size());
    }
}
