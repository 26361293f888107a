/*
 * Drives the app's Picasa source end to end under Robolectric against a PicasaServer that serves
 * the album folders under mAlbums. setUp builds a Trip album with two photos and a video and a
 * Home album with one photo, then adds a device Google account with the token the server expects.
 * choose() and titles() are public static because FacebookSourceTest reuses them. Tests either
 * sign in through the provider and account choosers or write the token with signInQuietly() and
 * call sync(). They then check titles, album rows, dates, positions, paging and locale handling;
 * tearDown ends the process so no sync or preference state carries over.
 */
package com.ralreria.gallerynext.picasa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.DrawerItem;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.host.GoogleAccount;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.host.PicasaServer;
import com.ralreria.gallerynext.host.Start;
import com.ralreria.gallerynext.movie.MovieActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: a Google account on the device added as a source and synced from the Picasa
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PicasaSourceTest {

    /**
     * The Google account's name; it also forms the preference key that holds its token.
     */
    static final String USER = "someone@gmail.com";
    /**
     * Shared with other tests as a where clause; is_original=1 keeps thumbnail rows out of the
     * results.
     */
    static final String PICASA = "authority='" + PicasaHelper.AUTHORITY + "' AND is_original=1";
    private static final long DAY = 86400000L;

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mAlbums;
    /**
     * Cut to whole seconds so expected dates match stored values exactly.
     */
    private final long mNow = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void setUp() throws Exception {
        Host.startDevice(mStorage.newFolder("device"));
        mAlbums = mStorage.newFolder("picasa");
        photo("Trip/beach.jpg", mNow - 40 * DAY, 37.7694, -122.4862);
        photo("Trip/dunes.jpg", mNow - 41 * DAY, null, null);
        video("Trip/surf.mp4", mNow - 40 * DAY);
        photo("Home/cat.jpg", mNow - DAY, null, null);
        new PicasaServer(mAlbums, USER, "lh2-token");
        GoogleAccount.add(USER, "lh2-token");
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    private File photo(String name, long time, Double lat, Double lng) throws Exception {
        File file = new File(mAlbums, name);
        file.getParentFile().mkdirs();
        Host.image(file, Color.BLUE, time, lat, lng);
        return file;
    }

    private void video(String name, long time) throws Exception {
        Host.video(new File(mAlbums, name), time);
    }

    /** Taps the row with the label in the list of the dialog fragment shown under the tag. */
    public static void choose(Activity activity, String tag, String label) {
        // Idling first lets the dialog fragment be shown before it is looked up by tag.
        Host.idle();
        ListView list = ((AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(tag)).getDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared by their toString text, and the first exact match is clicked.
            if (label.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                Host.idle();
                return;
            }
        }
        // Reached only when no row matches, so a wrong label fails the test with the offered
        // dialog's tag.
        throw new AssertionError(label + " not offered in " + tag);
    }

    public static List<String> titles(String where) {
        List<String> titles = column(RuntimeEnvironment.getApplication(), "title", where);
        Collections.sort(titles);
        return titles;
    }

    /** A sync of the signed-in account, as the app starts it. */
    private static void sync() {
        PicasaConfiguration.startSyncService(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
    }

    private static void signInQuietly() {
        // Stores the token under PICASA_AUTH followed by the account name, skipping the choosers,
        // so sync() can run signed in.
        PicasaConfiguration.getPicasaPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PicasaConfiguration.PICASA_AUTH + USER, "lh2-token").commit();
    }

    @Test
    public void addedAccountIsShownViewedPlayedAndDeletedThere() throws Exception {
        GalleryActivity activity = launch();
        activity.findViewById(R.id.add_provider_item).performClick();
        choose(activity, "ProviderChooserFragment", "Picasa");
        // Choosing the account adds the source; running the started services completes its first
        // sync.
        choose(activity, "PicasaAccountChooserFragment", USER);
        Host.runStartedServices();
        assertEquals(Arrays.asList("beach.jpg", "cat.jpg", "dunes.jpg", "surf.mp4"), titles(PICASA));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("Picasa", ((DrawerItem) drawer.getItemAtPosition(LOCAL + 1)).getLabel());
        tapDrawer(activity, LOCAL + 1);
        tapDrawer(activity, ALBUMS);
        HeaderGridView albums = grid(activity);
        assertEquals(2, items(albums));
        List<String> rows = new ArrayList<String>(Start.texts(cell(albums, 0)));
        rows.addAll(Start.texts(cell(albums, 1)));
        // Each album cell's texts are gathered, because the order of the two albums is not fixed.
        assertTrue(rows.toString(), rows.contains("Trip") && rows.contains("Home"));

        tapDrawer(activity, MEDIA);
        final HeaderGridView grid = grid(activity);
        assertEquals(4, items(grid));
        int image = -1;
        int video = -1;
        for (int i = 0; i < 4; i++) {
            // A visible video overlay marks the video cell; the loop leaves image at the last
            // other cell.
            if (cell(grid, i).findViewById(R.id.video_overlay).getVisibility() == View.VISIBLE) {
                video = i;
            } else {
                image = i;
            }
        }
        // Once the window has laid the grid out at its own size, each picture gets its thumbnail.
        Host.idle();
        // Video cells are skipped because only pictures are waited on for a thumbnail.
        for (int i = 0; i < 4; i++) {
            final int item = i;
            if (i != video) {
                Host.waitFor(() -> ionBitmap((ImageView) grid.getChildAt(gridPosition(grid, item)
                        - grid.getFirstVisiblePosition()).findViewById(R.id.thumbnail_image)) != null);
            }
        }

        // The cell's content values are read before the delete, so the title and album are known
        // afterwards.
        ContentValues picture = ((ViewHolder) cell(grid, image).getTag()).getContentValues();
        grid.performItemClick(cell(grid, image), gridPosition(grid, image), 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer intent must name the item as the Picasa authority followed by its _id.
        assertTrue(viewer.getExtras().toString(), viewer.getExtras().toString()
                .contains(PicasaHelper.AUTHORITY + "/" + picture.getAsString("_id")));
        final Activity full = Robolectric.buildActivity(FullscreenViewer.class, viewer).setup().get();
        Host.waitFor(() -> full.findViewById(R.id.full_image) != null
                && ionBitmap((ImageView) full.findViewById(R.id.full_image)) != null);

        // The video's link is fetched afresh before it plays.
        grid.performItemClick(cell(grid, video), gridPosition(grid, video), 0);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        final VideoView player = (VideoView) Robolectric.buildActivity(MovieActivity.class, movie)
                .setup().get().findViewById(R.id.surface_view);
        // The VideoView's private mUri is set only after the link is fetched, so the test polls
        // until it appears.
        Host.waitFor(() -> ReflectionHelpers.getField(player, "mUri") != null);
        String url = ReflectionHelpers.getField(player, "mUri").toString();
        // A fresh link carries an expire= parameter, and requesting it must return 200.
        assertTrue(url, url.contains("expire="));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        selectAndAct(grid, R.id.action_delete, image);
        Host.runStartedServices();
        String title = picture.getAsString("title");
        assertFalse(titles(PICASA).contains(title));
        assertEquals(3, titles(PICASA).size());
        // The delete has to reach the server's album folder, not just the local database.
        assertFalse(new File(mAlbums, picture.getAsString("bucket_display_name") + "/" + title).exists());

        // Removed from the drawer through its account chooser: no row, album or token is left.
        removeSource(activity, "Picasa");
        // Removal goes through the account chooser, so the account must be chosen again before the
        // drawer row goes away.
        choose(activity, "PicasaAccountChooserFragment", USER);
        Host.waitFor(() -> drawerRow(activity, "Picasa") < 0);
        assertTrue(column(activity, "_id", "authority=?", PicasaHelper.AUTHORITY).isEmpty());
        assertEquals(0, rows(activity, "accounts", "authority=?", PicasaHelper.AUTHORITY)
                + rows(activity, DataSourceType.TYPE_PICASA.getAlbumTableName(), null));
        assertTrue(PicasaConfiguration.getPicasaPreferences(activity).getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_provider_item).getVisibility());
    }

    @Test
    public void albumsFollowTheServerByTheirUpdateTime() throws Exception {
        photo("Party/cake.jpg", mNow - 3 * DAY, null, null);
        signInQuietly();
        sync();
        assertEquals(Arrays.asList("beach.jpg", "cake.jpg", "cat.jpg", "dunes.jpg", "surf.mp4"),
                titles(PICASA));
        // An expired token: the list is refused, nothing is deleted, the token is renewed.
        PicasaConfiguration.getPicasaPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PicasaConfiguration.PICASA_AUTH + USER, "expired").commit();
        sync();
        assertEquals(Arrays.asList("beach.jpg", "cake.jpg", "cat.jpg", "dunes.jpg", "surf.mp4"),
                titles(PICASA));

        // Home removed, a photo added to Trip, Party emptied.
        new File(mAlbums, "Home/cat.jpg").delete();
        new File(mAlbums, "Home").delete();
        // wave.jpg is older than every other photo, so only Trip's later update time can make the
        // sync read that album again.
        photo("Trip/wave.jpg", mNow - 50 * DAY, null, null);
        long later = System.currentTimeMillis() + 60000;
        new File(mAlbums, "Trip").setLastModified(later);
        new File(mAlbums, "Party/cake.jpg").delete();
        // Party's time is moved forward as well, so its emptied state must be noticed and cake.jpg
        // dropped.
        new File(mAlbums, "Party").setLastModified(later);
        sync();
        // Home is gone from the server, so cat.jpg must be dropped with it.
        assertEquals(Arrays.asList("beach.jpg", "dunes.jpg", "surf.mp4", "wave.jpg"), titles(PICASA));
    }

    @Test
    public void photosArePagedByFiveThousand() throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(mAlbums, "Home/cat.jpg").toPath());
        // 5000 copies of cat.jpg, each one second older than the last, join cat.jpg itself in
        // Home.
        for (int i = 0; i < 5000; i++) {
            File file = new File(mAlbums, "Home/IMG_" + i + ".jpg");
            Files.write(file.toPath(), jpeg);
            file.setLastModified(mNow - i * 1000L);
        }
        signInQuietly();
        sync();
        // 5001 rows means both the full page of 5000 and the page after it were read.
        assertEquals(5001, column(RuntimeEnvironment.getApplication(), "_id",
                PICASA + " AND bucket_display_name='Home'").size());
    }

    @Test
    public void datesAreTheServersUtcTimesAndPlacesItsPositions() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC shows whether stored dates shift with the device's zone; the
        // finally block restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            signInQuietly();
            sync();
        } finally {
            TimeZone.setDefault(zone);
        }
        String beach = PICASA + " AND title='beach.jpg'";
        // beach.jpg's time in seconds, exact because mNow holds whole seconds.
        long seconds = (mNow - 40 * DAY) / 1000;
        assertEquals(Arrays.asList(String.valueOf(seconds)), column(RuntimeEnvironment.getApplication(), "date_added", beach));
        assertEquals(Arrays.asList(String.valueOf(seconds)), column(RuntimeEnvironment.getApplication(), "date_modified", beach));
        // date_added and date_modified hold seconds, while datetaken holds milliseconds.
        assertEquals(Arrays.asList(String.valueOf(seconds * 1000)), column(RuntimeEnvironment.getApplication(), "datetaken", beach));
        assertEquals(37.7694, Double.parseDouble(column(RuntimeEnvironment.getApplication(), "latitude", beach).get(0)), 1e-3);
        assertEquals(-122.4862, Double.parseDouble(column(RuntimeEnvironment.getApplication(), "longitude", beach).get(0)), 1e-3);
        // dunes.jpg has no position, so its latitude is expected to be null.
        assertEquals(Arrays.asList((String) null), column(RuntimeEnvironment.getApplication(), "latitude", PICASA + " AND title='dunes.jpg'"));
    }

    @Test
    public void albumsSyncAfterTheDeviceIsSwitchedToTurkish() throws Exception {
        // provider.db is made in English; the user then picks Turkish.
        launch();
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            signInQuietly();
            sync();
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // Both albums, Trip and Home, must still be stored after syncing in Turkish.
        assertEquals(2, rows(RuntimeEnvironment.getApplication(), DataSourceType.TYPE_PICASA.getAlbumTableName(), null));
    }
}
