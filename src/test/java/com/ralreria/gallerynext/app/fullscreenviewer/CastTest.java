/*
 * Robolectric tests that cast the full-screen viewer's picture to a fake Roku and then drive
 * playback on it. setUp starts an emulated device host on a temporary storage root, starts the
 * Roku and puts its SSDP address in a system property, and tearDown undoes these steps. openNewest
 * and castRoutes bring a test to a viewer with the Roku listed as its only route. control and play
 * send remote-playback intents on that route and block in Host.waitFor until the Roku itself
 * reports the result. The tests cover the image cast with pause, resume and stop, a proxied
 * missing video, how long the route scan runs, and the hidden cast item of a single-URI viewer.
 */
package com.ralreria.gallerynext.app.fullscreenviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;
import android.widget.ListView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.host.HostGeocoder;
import com.ralreria.gallerynext.host.RokuDevice;
import com.ralreria.route.LocalMediaServer;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import static com.ralreria.gallerynext.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting the viewer's item to a Roku found on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class CastTest {

    /**
     * A fresh folder for each test, used as the device's storage root; the camera files checked
     * below are read from under it.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own device with no media,
     * state or callbacks left over.
     */
    private RokuDevice mRoku;

    @Before
    public void setUp() throws Exception {
        Host.startDevice(mStorage.getRoot());
        mRoku = new RokuDevice("Living Room");
        mRoku.start();
        // Cleared again in tearDown, so a later test never sees this test's device address.
        System.setProperty("gallerynext.ssdp.address", mRoku.getSsdpAddress());
    }

    @After
    public void tearDown() {
        mRoku.stop();
        System.clearProperty("gallerynext.ssdp.address");
        Host.endProcess();
    }

    /**
     * Sends a remote-playback control action with no extras. The callback ignores the result; the
     * check is the Roku's own reported state, which must reach the given value before this
     * returns.
     */
    private void control(MediaRouter.RouteInfo route, String action, final String state) {
        route.sendControlRequest(new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK),
                new MediaRouter.ControlRequestCallback() {
                    @Override
                    public void onResult(Bundle data) {
                    }
                });
        Host.waitFor(() -> state.equals(mRoku.getState()));
    }

    /** Casts the URI and gives the status of the device's fetch of what it was handed. */
    private int play(MediaRouter.RouteInfo route, Uri uri) {
        // Kept so the wait below can tell a new fetch from the URL left by the earlier image cast.
        final String last = mRoku.getMediaUrl();
        route.sendControlRequest(new Intent(MediaControlIntent.ACTION_PLAY, uri)
                .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK), new MediaRouter.ControlRequestCallback() {
                });
        // Both conditions are needed: a changed URL alone may come before the device has a status
        // for its fetch, and any status other than 0 counts as the fetch's answer.
        Host.waitFor(() -> !last.equals(mRoku.getMediaUrl()) && mRoku.getMediaStatus() != 0);
        return mRoku.getMediaStatus();
    }

    /** The viewer on the newest item of the media grid. */
    private static FullscreenViewer openNewest() {
        // The media grid lists newest first, so index 0 below opens the newest item.
        GalleryActivity activity = launch();
        tapDrawer(activity, MEDIA);
        return FullscreenViewerTest.open(activity, grid(activity), 0);
    }

    /** Opens the viewer's cast menu; gives its list of routes once the Roku is in it. */
    private static ListView castRoutes(FullscreenViewer viewer) {
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.cast));
        // The cast menu shows the route chooser as the latest dialog, whose list has the standard
        // list id.
        final ListView routes = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Discovery runs in the background; the wait ends only when exactly one route, the Roku,
        // is listed.
        Host.waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 1);
        return routes;
    }

    @Test
    public void castSendsTheCurrentImageToTheRoku() throws Exception {
        final FullscreenViewer viewer = openNewest();
        // Casting needs the viewer's current item, so the click waits until it is loaded.
        Host.waitFor(() -> viewer.getPhotoItem() != null);

        shadowOf(castRoutes(viewer)).performItemClick(0);

        Host.waitFor(() -> mRoku.getMediaBytes() != null && RokuDevice.STATE_PLAYING.equals(mRoku.getState()));
        assertEquals("p", mRoku.getLastInput().get("t"));
        // The device fetched the picture, fitted to its screen by the controller's server, from
        // the item's full image.
        assertEquals("image/jpeg", mRoku.getMediaContentType());
        // A loopback address shows the device was handed a URL on a server running on the
        // controller side, not the file's own path.
        assertTrue(mRoku.getMediaUrl(), mRoku.getMediaUrl().startsWith("http://127.0.0.1:"));
        assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(mRoku.getMediaBytes())) != null);
        // The viewer's current file matches the camera original byte for byte, so the picture sent
        // to the device was built from the full image.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(
                new java.io.File(mStorage.getRoot(), "DCIM/Camera/IMG_0001.jpg").toPath()),
                java.nio.file.Files.readAllBytes(viewer.currentFile.toPath())));

        // The route the list click selected, kept by the viewer.
        MediaRouter.RouteInfo route = viewer.routeInfo;
        // The order matters: each step waits for its state, so pause starts from playing, resume
        // from paused and stop from playing again.
        control(route, MediaControlIntent.ACTION_PAUSE, RokuDevice.STATE_PAUSED);
        control(route, MediaControlIntent.ACTION_RESUME, RokuDevice.STATE_PLAYING);
        control(route, MediaControlIntent.ACTION_STOP, RokuDevice.STATE_STOPPED);
        // The device's playback reports are answered.
        Host.waitFor(() -> mRoku.getCallbacks().size() == 3);
        // Three reports, in order: the first play, the pause, and the resume, which comes back as
        // a play; the stop adds none.
        assertEquals(Arrays.asList("/state-change/1/play -> 200", "/state-change/1/pause -> 200",
                "/state-change/1/play -> 200"), mRoku.getCallbacks());

        // A proxied video keeps its server's status for a HEAD as for a GET.
        File camera = new File(mStorage.getRoot(), "DCIM/Camera");
        LocalMediaServer server = new LocalMediaServer(viewer);
        // gone.mp4 is never created, so the device's fetch of the mapped URL ends in 404.
        assertEquals(404, play(route, Uri.parse(server.map(new File(camera, "gone.mp4")))));
        // The URL the device fetched is requested again straight from the test, this time with
        // HEAD.
        HttpURLConnection head = (HttpURLConnection) new URL(mRoku.getMediaUrl()).openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(404, head.getResponseCode());
        head.disconnect();
        server.destroy();
    }

    @Test
    public void routeScanEndsHalfAMinuteAfterTheCastMenuWhateverTheUserDoes() throws Exception {
        FullscreenViewer viewer = openNewest();
        ListView routes = castRoutes(viewer);
        android.support.v7.media.MediaRouteProvider roku =
                ((MediaRouter.RouteInfo) routes.getAdapter().getItem(0)).getProvider().getProviderInstance();
        // The menu is closed with no route chosen.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        // Scanning is still active after the menu has closed.
        assertTrue(roku.getDiscoveryRequest().isActiveScan());
        // A tap on the picture within the half minute.
        viewer.mFullImageListener.onViewTap(FullscreenViewerTest.pager(viewer), 1, 1);
        // 31 seconds on the main looper's clock goes just past the half minute, so any task
        // delayed by up to 30 seconds runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        // No request at all means scanning has stopped, not just dropped to a passive scan.
        assertEquals(null, roku.getDiscoveryRequest());
    }

    @Test
    public void aViewerOfOneUriOffersNoCast() throws Exception {
        // A plain ACTION_VIEW with a file URI, so the viewer is started outside the grid.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(
                new File(mStorage.getRoot(), "DCIM/Camera/IMG_0001.jpg")));
        FullscreenViewer viewer = Robolectric.buildActivity(FullscreenViewer.class, intent).setup().get();
        Host.idle();
        // The menu still has the cast item; it is only hidden.
        assertEquals(false, shadowOf(viewer).getOptionsMenu().findItem(R.id.cast).isVisible());
    }
}
