package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderStateChangeReceiver;
import com.ralreria.gallerynext.host.DeviceMediaStore;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.mediastore.MediaStoreSync;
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

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local gallery's jobs, from GalleryActivity on a device with sample media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class LocalGalleryTest {

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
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

    private static final String LOCAL = "authority='com.ralreria.gallerynext.mediastore'";

    @Test
    public void localSyncFollowsTheMediaStore() throws Exception {
        GalleryActivity activity = launch();
        assertEquals(Arrays.asList("IMG_0001", "IMG_0002", "IMG_0003", "IMG_0004", "IMG_0005", "VID_0006"),
                sorted(column(activity, "title", LOCAL)));

        File changed = new File(mRoot, "DCIM/Camera/IMG_0003.jpg");
        Host.image(changed, Color.CYAN, changed.lastModified() + 120000, null, null);
        new File(mRoot, "DCIM/Camera/IMG_0002.jpg").delete();
        Host.image(new File(mRoot, "DCIM/Camera/IMG_0007.jpg"), Color.BLACK, System.currentTimeMillis(), null, null);
        mMediaStore.scan();
        Host.idle();
        // The app's own observer starts the sync.
        assertTrue(Host.runStartedServices() > 0);

        assertEquals(Arrays.asList("IMG_0001", "IMG_0003", "IMG_0004", "IMG_0005", "IMG_0007", "VID_0006"),
                sorted(column(activity, "title", LOCAL)));
        assertEquals(String.valueOf(changed.lastModified() / 1000),
                column(activity, "date_modified", LOCAL + " AND title='IMG_0003'").get(0));
        assertEquals(Arrays.asList((String) null),
                column(activity, "latitude", LOCAL + " AND title='IMG_0003'"));
    }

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
        HeaderGridView grid = grid(activity);
        int count = items(grid);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            rows.add(String.join(" / ", rowTexts(cell(grid, i))));
        }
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
        for (int i = 0; i < 2; i++) {
            if (rowTexts(cell(albums, i)).contains("Camera")) {
                camera = cell(albums, i);
            }
        }
        camera.performClick();
        Host.idle();
        HeaderGridView grid = grid(activity);
        View header = cell(grid, 0).getRootView().findViewById(R.id.group_header_title);
        assertEquals("Camera", ((TextView) header).getText().toString());
        assertEquals("4 photos", ((TextView) ((View) header.getParent().getParent()).findViewById(android.R.id.summary)).getText().toString());
        assertEquals(4, items(grid));

        // Up, in the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }
}
