/*
 * Drives the app's Facebook source end to end under Robolectric against a GraphServer that serves
 * the files under mGraph. setUp builds two albums, a photo of the user and a video, then registers
 * a handler for graph.facebook.com. The handler logs each request URI and either answers 500 when
 * mFailing matches the path or passes the request to the server, which lets tests fail chosen
 * requests mid-run. The access token is supplied through a system property, and tearDown clears
 * it. Tests sign in through FacebookConfigurationActivity, or resync with sync(), and then check
 * the stored titles, dates, places and request URLs.
 */
package com.ralreria.gallerynext.facebook;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.DrawerItem;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.host.GraphServer;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.host.HostNetwork;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralreria.gallerynext.Screens.*;
import static com.ralreria.gallerynext.picasa.PicasaSourceTest.choose;
import static com.ralreria.gallerynext.picasa.PicasaSourceTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: Facebook signed in from the drawer and synced from the Graph replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class FacebookSourceTest {

    /**
     * is_original=1 keeps thumbnail rows out of the titles and counts.
     */
    private static final String FACEBOOK = "authority='" + FacebookHelper.AUTHORITY + "' AND is_original=1";
    private static final long DAY = 86400000L;

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mGraph;
    /**
     * Cut to whole seconds, so dates derived from it can be compared exactly with the stored ones.
     */
    private final long mNow = System.currentTimeMillis() / 1000 * 1000;
    /** The Graph requests the app made, in order. */
    private final List<String> mRequests = new ArrayList<String>();
    /** Paths the server answers with 500 while set. */
    private volatile String mFailing;

    @Before
    public void setUp() throws Exception {
        Host.startDevice(mStorage.newFolder("device"));
        mGraph = mStorage.newFolder("graph");
        // Only sea.jpg has a position, which the later latitude check depends on.
        photo("albums/Summer/sea.jpg", mNow - 10 * DAY, 47.6205, -122.3493);
        photo("albums/Summer/sand.jpg", mNow - 11 * DAY, null, null);
        photo("albums/Winter/snow.jpg", mNow - 30 * DAY, null, null);
        photo("photos_of_you/me.jpg", mNow - 5 * DAY, null, null);
        video("videos/clip.mp4", mNow - 7 * DAY);
        final GraphServer server = new GraphServer(mGraph, "fb-token");
        HostNetwork.register("graph.facebook.com", exchange -> {
            synchronized (mRequests) {
                mRequests.add(exchange.getRequestURI().toString());
            }
            // String.matches needs the whole path to match, so "/\\d+/photos" fails album photo
            // lists but leaves /me/photos alone.
            if (mFailing != null && exchange.getRequestURI().getPath().matches(mFailing)) {
                // A length of -1 sends no body, and closing the exchange ends the reply, so the
                // app sees a bare server error.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            server.handle(exchange);
        });
        System.setProperty("facebook.access.token", "fb-token");
    }

    @After
    public void tearDown() {
        System.clearProperty("facebook.access.token");
        Host.endProcess();
    }

    private void photo(String name, long time, Double lat, Double lng) throws Exception {
        File file = new File(mGraph, name);
        file.getParentFile().mkdirs();
        Host.image(file, Color.GREEN, time, lat, lng);
    }

    private void video(String name, long time) throws Exception {
        Host.video(new File(mGraph, name), time);
    }

    /** Signs in through FacebookConfigurationActivity, which starts the sync; runs it. */
    private static void signIn(Intent intent) {
        // Building the activity starts the sync, and running the started services completes it
        // before the caller asserts.
        Robolectric.buildActivity(FacebookConfigurationActivity.class, intent).setup();
        Host.runStartedServices();
    }

    private static void sync() {
        FacebookConfigurationActivity.startSyncService(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
    }

    @Test
    public void signedInAccountIsShownAndViewed() throws Exception {
        GalleryActivity activity = launch();
        activity.findViewById(R.id.add_provider_item).performClick();
        // Picks Facebook in the provider chooser; the next started activity is the sign-in screen
        // that signIn builds.
        choose(activity, "ProviderChooserFragment", "Facebook");
        signIn(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("clip.mp4", "me.jpg", "sand.jpg", "sea.jpg", "snow.jpg"), titles(FACEBOOK));
        // The sync asked for no new sign-in.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The new source sits in the drawer row right after LOCAL.
        assertEquals("Facebook", ((DrawerItem) drawer.getItemAtPosition(LOCAL + 1)).getLabel());
        tapDrawer(activity, LOCAL + 1);
        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        // Two albums plus Photos of You and Uploaded Videos make four cells.
        assertEquals(4, items(albums));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            rows.addAll(Start.texts(cell(albums, i)));
        }
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Summer", "Winter", "Photos of You", "Uploaded Videos")));

        tapDrawer(activity, MEDIA);
        final HeaderGridView grid = grid(activity);
        assertEquals(5, items(grid));
        // Once the window has laid the grid out at its own size, each item gets its thumbnail.
        Host.idle();
        for (int i = 0; i < 5; i++) {
            final int item = i;
            Host.waitFor(() -> ionBitmap((ImageView) grid.getChildAt(gridPosition(grid, item)
                    - grid.getFirstVisiblePosition()).findViewById(R.id.thumbnail_image)) != null);
        }

        int sea = 0;
        // Searches for the grid position of sea.jpg, because the grid's order is not fixed by this
        // test.
        while (!"sea.jpg".equals(title(grid, sea))) {
            sea++;
        }
        assertEquals(new android.graphics.Point(64, 48), fullImageSize(activity, grid, sea));

        // Removed from the drawer: no row, account, album or token is left.
        removeSource(activity, "Facebook");
        Host.waitFor(() -> drawerRow(activity, "Facebook") < 0);
        assertTrue(column(activity, "_id", "authority=?", FacebookHelper.AUTHORITY).isEmpty());
        assertEquals(0, rows(activity, "accounts", "authority=?", FacebookHelper.AUTHORITY)
                + rows(activity, com.ralreria.gallerynext.data.DataSourceType.TYPE_FACEBOOK.getAlbumTableName(), null));
        assertTrue(activity.getSharedPreferences(FacebookConfigurationActivity.FACEBOOK_PREFS_NAME, 0).getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_provider_item).getVisibility());
    }

    @Test
    public void secondSyncTakesWhatChangedAndDropsWhatIsGone() throws Exception {
        photo("albums/Spring/bud.jpg", mNow - 20 * DAY, null, null);
        signIn(new Intent(RuntimeEnvironment.getApplication(), FacebookConfigurationActivity.class));
        assertEquals(Arrays.asList("bud.jpg", "clip.mp4", "me.jpg", "sand.jpg", "sea.jpg", "snow.jpg"), titles(FACEBOOK));
        String sea = FACEBOOK + " AND title='sea.jpg'";
        // Because mNow holds whole seconds, the stored datetaken must equal the photo's time
        // exactly.
        assertEquals(Arrays.asList(String.valueOf(mNow - 10 * DAY)), column(RuntimeEnvironment.getApplication(), "datetaken", sea));
        assertEquals(47.6205, Double.parseDouble(column(RuntimeEnvironment.getApplication(), "latitude", sea).get(0)), 1e-3);

        // A photo added to Summer, Spring emptied, Winter gone, new photo of you and video.
        photo("albums/Summer/wave.jpg", mNow - 3600000, null, null);
        // Moving an album's time a minute past mNow marks it as changed since the first sync.
        new File(mGraph, "albums/Summer").setLastModified(mNow + 60000);
        new File(mGraph, "albums/Spring/bud.jpg").delete();
        new File(mGraph, "albums/Spring").setLastModified(mNow + 60000);
        new File(mGraph, "albums/Winter/snow.jpg").delete();
        // Winter is deleted entirely, so its photos must go even though nothing inside it reports
        // a change.
        new File(mGraph, "albums/Winter").delete();
        new File(mGraph, "photos_of_you/me.jpg").delete();
        photo("photos_of_you/me2.jpg", mNow - 3600000, null, null);
        new File(mGraph, "videos/clip.mp4").delete();
        video("videos/clip2.mp4", mNow - 3600000);
        // Cleared so that only this sync's requests are matched below.
        mRequests.clear();
        sync();
        assertEquals(Arrays.asList("clip2.mp4", "me2.jpg", "sand.jpg", "sea.jpg", "wave.jpg"), titles(FACEBOOK));
        // Only what is newer than the first sync was asked for.
        String requests = mRequests.toString();
        // /me/photos is asked for with since=, so only photos newer than the last sync are
        // fetched.
        assertTrue(requests, requests.matches(".*/me/photos\\?limit=200&access_token=fb-token&since=\\d+.*"));
        // An album's photo list is paged with before= rather than read again from the start.
        assertTrue(requests, requests.matches(".*/\\d+/photos\\?limit=200&access_token=fb-token&before=.*"));
    }

    @Test
    public void failedPagesDeleteNothingAndAreReadNextTime() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), FacebookConfigurationActivity.class));
        List<String> synced = Arrays.asList("clip.mp4", "me.jpg", "sand.jpg", "sea.jpg", "snow.jpg");
        assertEquals(synced, titles(FACEBOOK));
        photo("albums/Summer/wave.jpg", mNow - 3600000, null, null);
        new File(mGraph, "albums/Summer").setLastModified(mNow + 60000);
        // Every request fails, then only the albums' photo lists.
        mFailing = "/.*";
        sync();
        assertEquals(synced, titles(FACEBOOK));
        mFailing = "/\\d+/photos";
        sync();
        assertEquals(synced, titles(FACEBOOK));
        mFailing = null;
        // With failures lifted, the changed Summer album is read again and wave.jpg arrives.
        sync();
        assertEquals(Arrays.asList("clip.mp4", "me.jpg", "sand.jpg", "sea.jpg", "snow.jpg", "wave.jpg"), titles(FACEBOOK));
    }

    @Test
    public void pagesAreFollowedToTheEnd() throws Exception {
        // 201 photos exceed the limit of 200 per page, so a second page has to be followed for
        // each list.
        for (int i = 0; i < 201; i++) {
            photo("albums/Big/" + i + ".jpg", mNow - i * 60000L, null, null);
            photo("photos_of_you/" + i + ".jpg", mNow - i * 60000L, null, null);
        }
        signIn(new Intent(RuntimeEnvironment.getApplication(), FacebookConfigurationActivity.class));
        assertEquals(201, column(RuntimeEnvironment.getApplication(), "_id", FACEBOOK + " AND bucket_display_name='Big'").size());
        // 202 counts the 201 new photos plus me.jpg from setUp.
        assertEquals(202, column(RuntimeEnvironment.getApplication(), "_id", FACEBOOK + " AND bucket_display_name='Photos of You'").size());
    }
}
