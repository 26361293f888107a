/*
 * Robolectric tests of the full-screen viewer on an emulated device whose storage root is a fresh
 * temporary folder for each test. mediaGrid opens the Media screen, open taps a cell, and viewer
 * builds the activity from the intent the app tried to start, then waits until the pager has an
 * adapter and a current item. current reads the title of the adapter's current holder and gives
 * null until both exist, so the tests can poll it in Host.waitFor. The tests go through opening,
 * zoom and tap toggling, the slideshow, delete with undo and its timeout, the share, edit,
 * wallpaper and map intents, video playback from several places, and the details of a single item
 * and of an item with no original row.
 */
package com.ralreria.gallerynext.app.fullscreenviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.host.Start;
import com.ralreria.gallerynext.views.HeaderGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

import uk.co.senab.photoview.PhotoView;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen viewer, opened from the grid as the user taps an item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class FullscreenViewerTest {

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can check files under DCIM/Camera after the app acts on them.
        mRoot = mStorage.getRoot();
        Host.startDevice(mRoot);
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    /** The media grid, sorted newest first. */
    private static HeaderGridView mediaGrid(GalleryActivity activity) {
        tapDrawer(activity, MEDIA);
        HeaderGridView grid = grid(activity);
        items(grid);
        return grid;
    }

    /** Taps the item and opens the viewer the app started. */
    static FullscreenViewer open(GalleryActivity activity, HeaderGridView grid, int item) {
        // The cell is fetched before the click, and the click uses gridPosition, not the raw item
        // index, as the grid's position.
        cell(grid, item);
        shadowOf(grid).performItemClick(gridPosition(grid, item));
        return viewer(activity);
    }

    private static FullscreenViewer viewer(Activity from) {
        // The shadow only records the started intent; the test builds and sets up the viewer
        // itself from that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FullscreenViewer.class.getName(), intent.getComponent().getClassName());
        final FullscreenViewer viewer = Robolectric.buildActivity(FullscreenViewer.class, intent).setup().get();
        // Ready means the pager has an adapter and the adapter has a current holder with a title.
        Host.waitFor(() -> pager(viewer).getAdapter() != null && current(viewer) != null);
        return viewer;
    }

    static ViewPager pager(Activity viewer) {
        return (ViewPager) viewer.findViewById(R.id.pager);
    }

    private static String current(FullscreenViewer viewer) {
        FullscreenAdapter adapter = (FullscreenAdapter) pager(viewer).getAdapter();
        // Null while either the adapter or its current holder is missing, so the wait polls return
        // false instead of failing.
        return adapter == null || adapter.mCurrentImageHolder == null ? null
                : adapter.mCurrentImageHolder.getContentValues().getAsString("title");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewerOpensAtTheTappedItemZoomsAndToggles() throws Exception {
        GalleryActivity activity = launch();
        HeaderGridView grid = mediaGrid(activity);
        int item = 2;
        final String tapped = title(grid, item);
        final FullscreenViewer viewer = open(activity, grid, item);
        // The pager opens at the tapped index, so grid and pager share the same order.
        assertEquals(item, pager(viewer).getCurrentItem());
        Host.waitFor(() -> tapped.equals(current(viewer)));
        // All six items of the media grid become pages.
        assertEquals(6, pager(viewer).getAdapter().getCount());

        Host.waitFor(() -> text(viewer, R.id.photo_title).equals(tapped));
        assertEquals("Local", text(viewer, R.id.photo_source));
        assertFalse(text(viewer, R.id.photo_album).isEmpty());

        final PhotoView full = (PhotoView) pager(viewer).findViewWithTag(
                ((FullscreenAdapter) pager(viewer).getAdapter()).mCurrentImageHolder).findViewById(R.id.full_image);
        // The zoom is tried only once the full bitmap has loaded into the view.
        Host.waitFor(() -> ionBitmap(full) != null);
        full.setScale(2f);
        assertEquals(2f, full.getScale(), 0.01f);

        // A tap hides the bars and the details; the next brings them back.
        com.ralreria.gallerynext.views.SlidingUpPanelLayout details =
                (com.ralreria.gallerynext.views.SlidingUpPanelLayout) viewer.findViewById(R.id.sliding_layout);
        assertTrue(viewer.getActionBar().isShowing());
        viewer.mFullImageListener.onViewTap(full, 10, 10);
        // Applied after each tap so the system UI change shown by the host reaches the action bar
        // before the check.
        Host.applySystemUi(viewer);
        assertFalse(viewer.getActionBar().isShowing());
        assertFalse(details.isPaneVisible());
        viewer.mFullImageListener.onViewTap(full, 10, 10);
        Host.applySystemUi(viewer);
        // Half a second passes before the second check, giving the bars and pane time to come
        // back.
        pass(500);
        assertTrue(viewer.getActionBar().isShowing());
        assertTrue(details.isPaneVisible());

        // Moving one page on shows the next grid item, so paging keeps the grid's order.
        pager(viewer).setCurrentItem(item + 1);
        Host.idle();
        assertEquals(title(grid, item + 1), current(viewer));
    }

    @Test
    public void slideshowShowsImagesOnlyAndEndsAfterTheLast() throws Exception {
        GalleryActivity activity = launch();
        mediaGrid(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slide));
        FullscreenViewer viewer = viewer(activity);
        // Five of the six items are pages here, one fewer than the full media grid, and the show
        // starts at the first.
        assertEquals(5, pager(viewer).getAdapter().getCount());
        assertEquals(0, pager(viewer).getCurrentItem());
        // Each page stays about ten seconds, once its full image is there.
        for (int page = 1; page <= 5; page++) {
            // The loop moves the main looper 250 ms at a time and sleeps 5 ms of real time between
            // steps, so work off the main thread can go on. Each page change must take at least
            // 1000 ms of uptime.
            long start = android.os.SystemClock.uptimeMillis();
            while (pager(viewer).getCurrentItem() < page && !viewer.isFinishing()) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(5);
            }
            assertTrue(android.os.SystemClock.uptimeMillis() - start >= 1000);
            // Pages run 0 to 4, so in the fifth pass the current item never reaches 5; the loop
            // ends only because the viewer finishes after the last page.
            assertEquals(page == 5, viewer.isFinishing());
        }

        // From a group: its images only.
        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        (Start.texts(cell(albums, 0)).contains("Camera") ? cell(albums, 0) : cell(albums, 1)).performClick();
        Host.idle();
        grid(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slide));
        // The Camera group's slideshow has three pages.
        assertEquals(3, pager(viewer(activity)).getAdapter().getCount());
    }

    @Test
    public void deleteShowsUndoUndoRestoresAndTimeoutDeletes() throws Exception {
        GalleryActivity activity = launch();
        HeaderGridView grid = mediaGrid(activity);
        // Index 2 of the newest-first grid holds IMG_0002.
        final FullscreenViewer viewer = open(activity, grid, 2);
        Host.waitFor(() -> "IMG_0002".equals(current(viewer)));
        View undoBar = viewer.findViewById(R.id.undobar);

        // Delete a page and leave the undo bar alone: it times out and the delete is done.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // After 600 ms the undo bar shows and the pager has one page fewer, with IMG_0003 moved
        // into the deleted page's place.
        pass(600);
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        assertEquals(5, pager(viewer).getAdapter().getCount());
        Host.waitFor(() -> "IMG_0003".equals(current(viewer)));
        // 5 seconds more with no undo lets the bar time out and hide.
        pass(5000);
        assertEquals(View.GONE, undoBar.getVisibility());

        // Delete the page that took its place, then undo: the same item comes back there.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        pass(600);
        // The second delete takes IMG_0003 out, leaving four pages.
        assertEquals(4, pager(viewer).getAdapter().getCount());
        viewer.findViewById(R.id.undobar_button).performClick();
        pass(600);
        assertEquals(5, pager(viewer).getAdapter().getCount());
        Host.waitFor(() -> "IMG_0003".equals(current(viewer)));
        // Undo puts IMG_0003 back at the same index, 2, not at the end.
        assertEquals(2, pager(viewer).getCurrentItem());
        // The restored row in the provider is unhidden again, not just the page.
        assertEquals("0", column(viewer, "hidden", "title=?", "IMG_0003").get(0));

        // Running the started services carries out the delete that timed out: IMG_0002's row and
        // file go, and the undone IMG_0003 stays on disk.
        Host.runStartedServices();
        assertTrue(column(viewer, "title", "title=?", "IMG_0002").isEmpty());
        assertFalse(new File(mRoot, "DCIM/Camera/IMG_0002.jpg").exists());
        assertTrue(new File(mRoot, "DCIM/Camera/IMG_0003.jpg").exists());
    }

    @Test
    public void shareEditWallpaperAndMap() throws Exception {
        GalleryActivity activity = launch();
        HeaderGridView grid = mediaGrid(activity);
        int withPlace = -1;
        // The index of IMG_0003 is looked up among the six items, since the map check at the end
        // needs that item.
        for (int i = 0; i < 6 && withPlace < 0; i++) {
            if ("IMG_0003".equals(title(grid, i))) {
                withPlace = i;
            }
        }
        final FullscreenViewer viewer = open(activity, grid, withPlace);
        Host.waitFor(() -> "IMG_0003".equals(current(viewer)));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The share activity is started asynchronously, so the test waits for it before taking it.
        Host.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared stream points to a file that exists and is not empty.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        Host.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_EDIT, shadowOf(viewer).getNextStartedActivity().getAction());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_wallpaper));
        Host.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        // Wallpaper goes through a chooser that wraps an ACTION_ATTACH_DATA intent.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_ATTACH_DATA,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        // The map intent is started at once, so no wait is needed.
        Intent map = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:40.78"));
    }

    /** Starts the player the app asked for and returns the uri its video view plays. */
    private static String played(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(com.ralreria.gallerynext.movie.MovieActivity.class.getName(), intent.getComponent().getClassName());
        Activity movie = Robolectric.buildActivity(com.ralreria.gallerynext.movie.MovieActivity.class, intent).setup().get();
        final android.widget.VideoView video = (android.widget.VideoView) movie.findViewById(R.id.surface_view);
        // VideoView keeps the URI it plays in a private field with no getter, so it is read by
        // reflection once set.
        final java.lang.reflect.Field uri = android.widget.VideoView.class.getDeclaredField("mUri");
        uri.setAccessible(true);
        Host.waitFor(() -> uri.get(video) != null);
        return uri.get(video).toString();
    }

    @Test
    public void videosPlayFromTheGridTheGroupAndTheViewer() throws Exception {
        // Every path below must play this same file URI.
        String file = new File(mRoot, "DCIM/Camera/VID_0006.mp4").toURI().toString();
        GalleryActivity activity = launch();
        HeaderGridView grid = mediaGrid(activity);
        // The video is the second newest item, index 1 of the media grid.
        assertEquals("VID_0006", title(grid, 1));
        cell(grid, 1);
        shadowOf(grid).performItemClick(gridPosition(grid, 1));
        assertEquals(file, played(activity));

        final FullscreenViewer viewer = open(activity, grid, 0);
        pager(viewer).setCurrentItem(1);
        Host.waitFor(() -> "VID_0006".equals(current(viewer)));
        // A tap on the video page starts the player instead of toggling the bars.
        viewer.mFullImageListener.onViewTap(pager(viewer), 1, 1);
        assertEquals(file, played(viewer));

        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        (Start.texts(cell(albums, 0)).contains("Camera") ? cell(albums, 0) : cell(albums, 1)).performClick();
        Host.idle();
        HeaderGridView group = grid(activity);
        // The Camera group has its own order, so the video cell is found by title and clicked
        // there.
        for (int i = 0; i < items(group); i++) {
            if ("VID_0006".equals(title(group, i))) {
                cell(group, i);
                shadowOf(group).performItemClick(gridPosition(group, i));
            }
        }
        assertEquals(file, played(activity));
    }

    @Test
    public void detailsOfAMediaStoreItemAndOfOneWithNoOriginalRow() throws Exception {
        GalleryActivity activity = launch();
        // The MediaStore id of IMG_0004 is looked up to build a content URI, so this viewer shows
        // one item outside the grid.
        android.database.Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "title=?", new String[] {"IMG_0004"}, null);
        c.moveToFirst();
        Intent single = new Intent(activity, FullscreenViewer.class)
                .setData(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        c.close();
        final FullscreenViewer one = Robolectric.buildActivity(FullscreenViewer.class, single).setup().get();
        Host.waitFor(() -> !text(one, R.id.photo_title).isEmpty());
        assertEquals("IMG_0004", text(one, R.id.photo_title));

        // Under All, an item of which only smaller copies are kept.
        com.ralreria.gallerynext.data.ProviderDatabase.getInstance(activity).getWritableDatabase()
                .execSQL("UPDATE images SET is_original=0 WHERE title='IMG_0002'");
        final FullscreenViewer viewer = open(activity, mediaGrid(activity), 2);
        Host.waitFor(() -> "IMG_0002".equals(current(viewer)));
        // With no original row, the details show "Not available" instead of the title.
        Host.waitFor(() -> "Not available".equals(text(viewer, R.id.photo_title)));
    }
}
