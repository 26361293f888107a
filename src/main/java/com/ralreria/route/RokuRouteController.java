/*
 * Controls a networked media player, reached as a UPnP service, by posting HTTP requests to paths
 * appended to its device's descriptor URL. The constructor maps media-control actions to handler
 * fields. play turns the intent's data into a URL the device can fetch (proxied, or fitted for
 * images) and builds the query for it. The device's reports arrive on the /event and /state-change
 * routes and set mediaItemStatus. Only the status handler reads that value, while play and rewind
 * report playing on success.
 */
package com.ralreria.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.Ion;

import java.net.URI;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;

public class RokuRouteController extends ProxyingRouteControllerBase {
    private static final String LOGTAG = "RokuCastService";
    /**
     * Its device's descriptor URL, taken as a full string, is the base that every posted command
     * is appended to.
     */
    Service service;
    public RokuRouteController(Context context, Service service) {
        super(context);
        this.service = service;
        // Resume and pause share togglePlayback, which sends the same keypress for both. Seek maps
        // to rewind, which does not read any position from the intent.
        handlers.put(MediaControlIntent.ACTION_PLAY, play);
        handlers.put(MediaControlIntent.ACTION_GET_STATUS, status);
        handlers.put(MediaControlIntent.ACTION_RESUME, togglePlayback);
        handlers.put(MediaControlIntent.ACTION_PAUSE, togglePlayback);
        handlers.put(MediaControlIntent.ACTION_SEEK, rewind);
        handlers.put(MediaControlIntent.ACTION_STOP, stop);

        // The device calls back to this server, at the host given in the "h" parameter of play.
        // These routes answer 200 and update mediaItemStatus, which the status handler reports.
        httpServer.get("/event/song/finished", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                response.responseCode(200);
                response.send("");
                mediaItemStatus = MediaItemStatus.PLAYBACK_STATE_FINISHED;
            }
        });
        // The captured path group is not read. Each of these routes replies first and then records
        // the state.
        httpServer.get("/state-change/(.*?)/play", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                response.responseCode(200);
                response.send("");
                mediaItemStatus = MediaItemStatus.PLAYBACK_STATE_PLAYING;
            }
        });
        httpServer.get("/state-change/(.*?)/pause", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                response.responseCode(200);
                response.send("");
                mediaItemStatus = MediaItemStatus.PLAYBACK_STATE_PAUSED;
            }
        });
    }

    /**
     * The URL last sent by play, after proxying or fitting. It is returned as the item id.
     */
    String itemId;
    /**
     * Starts as playing until the device reports otherwise. Server callbacks write it and the
     * status handler reads it.
     */
    int mediaItemStatus = MediaItemStatus.PLAYBACK_STATE_PLAYING;

    /**
     * Posts to base + /input/15985 with t=v and a=sto. Only success or failure is passed on; the
     * reply body is ignored.
     */
    ActionHandler stop = new ActionHandler() {
        @Override
        public void handle(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
            Device device = service.getDevice();
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)device.getIdentity();
            String base = rdi.getDescriptorURL().toString();
            Ion.with(context)
            .load("POST", base + "/input/15985")
            .addQuery("t", "v")
            .addQuery("a", "sto")
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (e != null) {
                        callback.onError("fail", new Bundle());
                    }
                    else {
                        callback.onResult(new Bundle());
                    }
                }
            });
        }
    };

    /**
     * Posts the Play keypress whether the action was resume or pause. Success returns an empty
     * result bundle.
     */
    ActionHandler togglePlayback = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            Device device = service.getDevice();
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)device.getIdentity();
            String base = rdi.getDescriptorURL().toString();
            Ion.with(context)
            .load("POST", base + "/keypress/Play")
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (e != null) {
                        callback.onError("fail", new Bundle());
                    }
                    else {
                        callback.onResult(new Bundle());
                    }
                }
            });
        }
    };

    /**
     * Answers at once from local state, with no request to the device. Duration 1 and position 0
     * are fixed, and setPlaybackState replaces the builder's initial playing state with
     * mediaItemStatus.
     */
    ActionHandler status = new ActionHandler() {
        @Override
        public void handle(Intent intent, MediaRouter.ControlRequestCallback callback) {
            Bundle bundle = new Bundle();
            MediaItemStatus status = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
            .setContentDuration(1)
            .setContentPosition(0)
            .setPlaybackState(mediaItemStatus)
            .build();
            bundle.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle());
            callback.onResult(bundle);
        }
    };

    /**
     * Posts the Rev keypress. On success it reports playing, whatever mediaItemStatus holds.
     */
    ActionHandler rewind = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            Device device = service.getDevice();
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)device.getIdentity();
            String base = rdi.getDescriptorURL().toString();
            Ion.with(context)
            .load("POST", base + "/keypress/Rev")
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (e != null) {
                        callback.onError("fail", new Bundle());
                    }
                    else {
                        Bundle bundle = new Bundle();
                        MediaItemStatus status = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                        .build();
                        bundle.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle());
                        callback.onResult(bundle);
                    }
                }
            });
        }
    };

    ActionHandler play = new ActionHandler() {
        @Override
        public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
            // URI.create throws on a string it cannot parse, and onControlRequest turns that into
            // a handler error.
            itemId = maybeProxy(intent.getData());
            URI uri = URI.create(itemId);
            Device device = service.getDevice();
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity)device.getIdentity();
            String base = rdi.getDescriptorURL().toString();

            Multimap query = new Multimap();

            String title;
            String artist;
            // A missing bundle or title jumps to the fallback, which replaces both values. The
            // title becomes the URL's last path segment, or Unknown, and the artist becomes
            // Unknown. Example: a URL ending in /music/song.mp3 with no metadata gives the title
            // song.mp3.
            try {
                Bundle metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
                if (metadata == null)
                    throw new Exception();

                title = metadata.getString("android.media.metadata.TITLE");
                if (title == null)
                    throw new Exception();

                artist = metadata.getString("android.media.metadata.ARTIST");
            }
            catch (Exception e) {
                title = Uri.parse(itemId).getLastPathSegment();
                if (TextUtils.isEmpty(title)) {
                    title = "Unknown";
                }
                artist = "Unknown";
            }

            // If the title is present but the artist is missing or empty, the title is kept and
            // the artist becomes Unknown.
            if (TextUtils.isEmpty(artist))
                artist = "Unknown";

            // The image check uses the whole itemId string and the audio check uses uri's path.
            // For a remote image, itemId is already a /proxy URL, so the /fit route later loads it
            // from this same server. u then carries the /fit URL for a JPEG scaled to fit 1920 by
            // 1080.
            if (LocalMediaServer.isImage(itemId)) {
                itemId = fitImage(itemId, LocalMediaServer.JPEG, 1920, 1080);
                query.add("t", "p");
                query.add("tr", "crossfade");
            }
            else if (LocalMediaServer.isAudio(uri.getPath())) {
                query.add("t", "a");
                query.add("songFormat", "mp3");
                query.add("songname", title);
                query.add("artistname", artist);
            }
            else {
                // Anything that is neither image nor audio is sent as video. k is built from the
                // media URL's own host and port.
                query.add("t", "v");
                query.add("videoformat", "mp4");
                query.add("videoname", title);
                query.add("videoresolution", "1080");
                query.add("framerate", "30");
                query.add("k", "http://" + uri.getHost() + ":" + uri.getPort() + "/static/image.png");
            }
            query.add("a", "sta");
            query.add("h", LocalMediaServer.getIPAddress(context) + ":" + localPort);
            // u is added after any fitting, so it always matches the itemId that is returned.
            query.add("u", itemId);

            Ion.with(context)
            .load("POST", base + "/input/15985")
            .setHeader("Connection", "close")
            .addQueries(query)
            .setLogging(LOGTAG, Log.VERBOSE)
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (e != null) {
                        callback.onError("play error", new Bundle());
                    }
                    else {
                        Bundle bundle = new Bundle();
                        // The session id is always "0". The item id is the URL that was sent to
                        // the device.
                        bundle.putString(MediaControlIntent.EXTRA_SESSION_ID, "0");
                        bundle.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
                        MediaItemStatus status = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING)
                        .build();
                        bundle.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle());
                        callback.onResult(bundle);
                    }
                }
            });
        }
    };
}
