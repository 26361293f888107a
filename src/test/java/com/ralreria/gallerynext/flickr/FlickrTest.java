/*
 * Drives the app's Flickr source end to end under Robolectric against a FlickrServer that serves
 * the files under mFlickr. setUp builds photos in no set, in a Holidays set and in a City set plus
 * a video, then starts the server with the app's API key, which it reads by reflection, and
 * secret. Sign-in runs through approve(), which follows the browser intent and feeds the server's
 * callback URL back to FlickrConfigurationActivity, after which the started sync is run. Tests
 * then check titles, set names, dates and latitude, later syncs via sync(), and recovery from
 * failing methods listed in mServer.unavailable.
 */
package com.ralreria.gallerynext.flickr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.host.FlickrServer;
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
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Flickr (job 22): OAuth sign-in from the drawer, the sync of photosets and photos in no set, the
 * grid and viewer, and delete, against the Flickr replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class FlickrTest {

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mFlickr;
    private FlickrServer mServer;
    /**
     * Pre-incremented by add(), so the first photo is one hour old, the second two hours old, and
     * so on.
     */
    private int mAdded;

    @Before
    public void setUp() throws Exception {
        Host.startDevice(mStorage.newFolder("device"));
        mFlickr = mStorage.newFolder("flickr");
        add("cat.jpg", Color.RED, null);
        add("Holidays/beach.jpg", Color.YELLOW, 30.2669);
        add("Holidays/sea.jpg", Color.BLUE, null);
        add("City/tower.jpg", Color.GRAY, null);
        Host.video(file("clip.mp4"), 0);
        // API_KEY is a private field, so it is read by reflection to give the server the same key
        // the app sends.
        Field key = FlickrHelper.class.getDeclaredField("API_KEY");
        key.setAccessible(true);
        mServer = new FlickrServer(mFlickr, (String) key.get(null), FlickrHelper.API_SEC, "12345678@N00", "tester");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
        Host.endProcess();
    }

    private File file(String path) {
        File file = new File(mFlickr, path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** A photo an hour older than the one before, taken at the latitude given (if any). */
    private void add(String path, Color color, Double lat) throws IOException {
        // A given latitude always comes with the fixed longitude -97.7729; without one, both stay
        // null.
        Host.image(file(path), color, System.currentTimeMillis() - 3600000 * ++mAdded, lat, lat == null ? null : -97.7729);
    }

    /**
     * is_original=1 keeps thumbnail rows out of the titles.
     */
    private static final String ORIGINALS = "authority='" + FlickrHelper.AUTHORITY + "' AND is_original=1";

    private static List<String> titles() {
        List<String> titles = column(RuntimeEnvironment.getApplication(), "title", ORIGINALS);
        Collections.sort(titles);
        return titles;
    }

    /** The user approves in the browser the page the sign-in opened; Flickr calls back. */
    private void approve(Activity signIn) {
        // The sign-in activity finishes after opening the browser, so its started ACTION_VIEW
        // intent is ready once it is finishing.
        Host.waitFor(signIn::isFinishing);
        Intent browser = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The server turns the authorization page URL into the callback URL that the app receives
        // as an ACTION_VIEW intent.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(mServer.approve(browser.getDataString())));
        Activity back = Robolectric.buildActivity(FlickrConfigurationActivity.class, callback).setup().get();
        Host.waitFor(back::isFinishing);
        // The callback activity starts the sync, which runs here so callers can assert on its
        // result.
        Host.runStartedServices();
    }

    @Test
    public void signInFromTheDrawerThenBrowseViewAndDelete() throws Exception {
        GalleryActivity activity = launch();
        Intent signIn = addSource(activity, "Flickr");
        approve(Robolectric.buildActivity(FlickrConfigurationActivity.class, signIn).setup().get());
        // Titles are stored without their extensions.
        assertEquals(Arrays.asList("beach", "cat", "clip", "sea", "tower"), titles());

        // cat.jpg was added first, so at one hour old it is the newest of the five.
        HeaderGridView grid = sourceGrid(activity, "Flickr", 5);
        // The newest, the cat, full size in the viewer.
        assertEquals(new Point(64, 48), fullImageSize(activity, grid, 0));

        // The beach, in a set.
        selectAndAct(grid(activity), R.id.action_delete, 1);
        Host.runStartedServices();
        assertFalse(file("Holidays/beach.jpg").exists());
        assertEquals(Arrays.asList("cat", "clip", "sea", "tower"), titles());

        // Removed from the drawer: no row, account, album or token is left.
        removeSource(activity, "Flickr");
        Host.waitFor(() -> drawerRow(activity, "Flickr") < 0);
        assertTrue(column(activity, "_id", "authority=?", FlickrHelper.AUTHORITY).isEmpty());
        assertEquals(0, rows(activity, "accounts", "authority=?", FlickrHelper.AUTHORITY)
                + rows(activity, com.ralreria.gallerynext.data.DataSourceType.TYPE_FLICKR.getAlbumTableName(), null));
        // Sign-out must also clear the stored OAuth token.
        assertEquals(null, FlickrConfigurationActivity.getOAuthToken(activity));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.add_provider_item).getVisibility());
    }

    /** A sync of the signed-in account, as the app starts it. */
    private static void sync() {
        FlickrConfigurationActivity.startSyncService(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
    }

    private static String value(String column, String title) {
        return column(RuntimeEnvironment.getApplication(), column, ORIGINALS + " AND title=?", title).get(0);
    }

    @Test
    public void setsAreReadAgainWhenChangedAndNewPhotosInNoSetAdded() throws Exception {
        approve(Robolectric.buildActivity(FlickrConfigurationActivity.class).setup().get());
        assertEquals("Holidays", value("bucket_display_name", "beach"));
        // Photos in no set are filed under the Uncategorized bucket.
        assertEquals("Uncategorized", value("bucket_display_name", "cat"));
        // datetaken is compared with the file time cut to whole seconds, for example 1700000123456
        // becomes 1700000123000.
        assertEquals(String.valueOf(file("cat.jpg").lastModified() / 1000 * 1000), value("datetaken", "cat"));
        assertEquals(30.2669, Double.parseDouble(value("latitude", "beach")), 1e-4);
        // sea.jpg was made without a position, so its latitude column must be null.
        assertEquals(null, value("latitude", "sea"));

        // Flickr's upload dates are in seconds: the next one comes a second after this sync.
        Thread.sleep(1000);
        add("Holidays/sunset.jpg", Color.ORANGE, null);
        add("Holidays/waves.jpg", Color.CYAN, null);
        // Deleting sea.jpg and adding sunset and waves changes the Holidays set, so it has to be
        // read again; dog.jpg is new in no set.
        file("Holidays/sea.jpg").delete();
        add("dog.jpg", Color.BLACK, null);
        sync();
        assertEquals(Arrays.asList("beach", "cat", "clip", "dog", "sunset", "tower", "waves"), titles());
    }

    @Test
    public void setsThatFailedToLoadAreReadNextTime() throws Exception {
        // Makes flickr.photosets.getPhotos unavailable, so on the first sync every set fails and
        // only cat and clip, which are in no set, arrive.
        mServer.unavailable.add("flickr.photosets.getPhotos");
        approve(Robolectric.buildActivity(FlickrConfigurationActivity.class).setup().get());
        assertEquals(Arrays.asList("cat", "clip"), titles());
        mServer.unavailable.clear();
        // Once the method works again, the sets that failed earlier must be read.
        sync();
        assertEquals(Arrays.asList("beach", "cat", "clip", "sea", "tower"), titles());
    }
}
