/*
 * Runs an HTTP server on a port picked at startup and dispatches media-control intents to
 * ActionHandler entries by action name. The constructor registers two JPEG asset routes and then
 * starts listening. It stores the port in localPort, which subclasses put into the URLs they hand
 * out. getServeUrl creates a LocalMediaServer on first use, for file URIs only. onRelease stops
 * the HTTP server and its reactor, quits any handler thread and destroys the media server.
 */
package com.ralreria.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.util.Pair;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.util.StreamUtility;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Hashtable;

public abstract class RouteControllerBase extends MediaRouteProvider.RouteController {
    final Context context;
    final String LOGTAG = getClass().getSimpleName();

    /**
     * Every incoming request's headers are logged after super.onRequest has run.
     */
    AsyncHttpServer httpServer = new AsyncHttpServer() {
        @Override
        protected void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
            super.onRequest(request, response);
            Log.i(LOGTAG, "Incoming request");
            Log.i(LOGTAG, request.getHeaders().getHeaders().toHeaderString());
        }
    };
    /**
     * Chosen at listen time, because port 0 is requested.
     */
    int localPort;
    AsyncServer asyncServer = new AsyncServer();

    public RouteControllerBase(final Context context) {
        this.context = context;

        jpegAsset(context, "/allcast.jpg", "static/allcast.jpg");
        jpegAsset(context, "/complete.jpg", "static/complete.jpg");

        // Listening starts at the end of this constructor, so routes added by subclass
        // constructors are registered while the server is already live.
        localPort = httpServer.listen(asyncServer, 0).getLocalPort();
    }

    /**
     * Clearing the field makes getServeUrl create a new media server for the next file URI.
     */
    void destroyMediaServer() {
        if (localMediaServer != null) {
            localMediaServer.destroy();
            localMediaServer = null;
        }
    }

    /**
     * Serves a bundled asset for GET and HEAD. The part of the request path left after removing
     * every regex match is appended to assetPath. Example: with regex /a.jpg and asset path
     * static/a.jpg, a request for /a.jpg leaves an empty remainder and loads static/a.jpg.
     */
    public void jpegAsset(final Context context, String regex, final String assetPath) {
        final Context appContext = context.getApplicationContext();
        httpServer.get(regex, new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String path = request.getMatcher().replaceAll("");
                Pair<Integer, InputStream> pair = AsyncHttpServer.getAssetStream(appContext, assetPath + path);
                InputStream is = pair.second;
                // Content-Length takes the length reported with the asset stream.
                response.getHeaders().getHeaders().set("Content-Length", String.valueOf(pair.first));
                if (is == null) {
                    response.responseCode(404);
                    response.end();
                }
                else {
                    response.responseCode(200);
                    // Content-Type is derived from the asset path, and then the JPEG type's
                    // headers are applied on top.
                    response.getHeaders().getHeaders().add("Content-Type", AsyncHttpServer.getContentType(assetPath + path));
                    LocalMediaServer.JPEG.setHeaders(response);

                    Util.pump(is, response, new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            response.end();
                        }
                    });
                }
            }
        });
        // Same lookup as GET, but only the headers are written and the opened stream is closed
        // without being read.
        httpServer.addAction("HEAD", regex, new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String path = request.getMatcher().replaceAll("");
                Pair<Integer, InputStream> pair = AsyncHttpServer.getAssetStream(appContext, assetPath + path);
                InputStream is = pair.second;
                response.getHeaders().getHeaders().set("Content-Length", String.valueOf(pair.first));
                if (is == null) {
                    response.responseCode(404);
                    response.end();
                }
                else {
                    response.responseCode(200);
                    response.getHeaders().getHeaders().add("Content-Type", AsyncHttpServer.getContentType(assetPath + path));
                    LocalMediaServer.JPEG.setHeaders(response);
                    response.writeHead();
                    response.end();
                    StreamUtility.closeQuietly(is);
                }
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        Log.i(LOGTAG, "Route Controller Released.");
        httpServer.stop();
        asyncServer.stop();

        cleanupHandler();

        destroyMediaServer();
    }

    private HandlerThread handlerThread;
    void cleanupHandler() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    LocalMediaServer localMediaServer;
    Hashtable<String, ActionHandler> handlers = new Hashtable<String, ActionHandler>();
    boolean hasShownTrial;

    /**
     * Called once for each newly created media server, before its first map call. It does nothing
     * here.
     */
    protected void onCreatedLocalMediaServer(LocalMediaServer mediaServer) {
    }

    /**
     * Returns null for any scheme that does not start with "file", so callers fall back to other
     * handling. Because the check is a prefix test, every scheme beginning with "file" is mapped
     * through the local media server.
     */
    protected String getServeUrl(Uri uri) {
        String url;

        if (!uri.getScheme().startsWith("file"))
            url = null;
        else {
            if (localMediaServer == null) {
                localMediaServer = new LocalMediaServer(context);
                onCreatedLocalMediaServer(localMediaServer);
            }
            url = localMediaServer.map(new File(URI.create(uri.toString())));
        }

        return url;
    }

    /**
     * Same as getServeUrl, but returns the URI's own string instead of null.
     */
    protected String maybeServe(Uri uri) {
        String ret = getServeUrl(uri);
        if (ret == null)
            return uri.toString();
        return ret;
    }

    /**
     * Actions with no handler go to the superclass. An exception thrown synchronously by a handler
     * becomes onError("handler error") and still counts as handled. Failures inside async
     * callbacks are reported by the handlers themselves.
     */
    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        ActionHandler handler = handlers.get(intent.getAction());
        if (handler == null) {
            Log.i(getClass().getSimpleName(), "Unhandled: " + intent.getAction());
            return super.onControlRequest(intent, callback);
        }

        try {
            handler.handle(intent, callback);
        }
        catch (Exception e) {
            callback.onError("handler error", new Bundle());
        }
        return true;
    }
}
