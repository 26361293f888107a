/*
 * Serves media to a receiver through this controller's local HTTP server. maybeProxy and fitImage
 * each store a source URL in proxyMap under a fresh UUID key and return a local URL that carries
 * the key. The routes set up in the constructor look that key up when the receiver asks for it.
 * The /proxy routes relay GET, with any Range header, and HEAD to the source through proxyClient.
 * The /fit route loads an image with Ion, scales it to fit the size in the path and re-encodes it
 * as PNG or JPEG.
 */
package com.ralreria.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.NullDataCallback;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.UUID;

public class ProxyingRouteControllerBase extends RouteControllerBase {
    /**
     * getClass() gives the runtime class, so log lines from these routes carry the concrete
     * subclass's name.
     */
    final String LOGTAG = getClass().getSimpleName();

    /**
     * Field initializers run after the superclass constructor returns, so asyncServer already
     * exists and the server is listening when this client is built on the same reactor.
     */
    AsyncHttpClient proxyClient = new AsyncHttpClient(asyncServer);

    public ProxyingRouteControllerBase(final Context context) {
        super(context);

        // Each file type gets a GET and a HEAD proxy route whose path ends in that type's
        // extension. The first regex group is the proxyMap key.
        for (LocalMediaServer.FileType type: LocalMediaServer.FILE_TYPES) {
            FileGetter get = new FileGetter(type);
            FileHeader head = new FileHeader(type);
            httpServer.get("/proxy/(.*?)/airplay." + type.extension, get);
            httpServer.addAction("HEAD", "/proxy/(.*?)/airplay." + type.extension, head);

            // Only images also get HEAD on /fit. GET on /fit is a single catch-all route,
            // registered below, that picks the output format from its extension group.
            if (type.isImage()) {
                httpServer.addAction("HEAD", "/fit/(.*?)/(.*?)x(.*?)/airplay." + type.extension, new FileHeader(type));
            }
        }

        // The path groups are 1 key, 2 width, 3 height and 4 extension. For a path of the form
        // /fit/abc/1920x1080/<name>.jpg, the key is abc and the image is scaled to fit 1920 by
        // 1080.
        httpServer.addAction("GET", "/fit/(.*?)/(.*?)x(.*?)/airplay.(.*?)", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                String key = request.getMatcher().group(1);
                final int width = Integer.valueOf(request.getMatcher().group(2));
                final int height = Integer.valueOf(request.getMatcher().group(3));
                String url = proxyMap.get(key);

                final String extension = request.getMatcher().group(4);
                // With centerInside, the bitmap is scaled to fit within width by height and keeps
                // its aspect ratio, so one side can come out smaller than requested.
                Ion.with(context)
                .load(url)
                .withBitmap()
                .resize(width, height)
                .centerInside()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // On a load or decode failure, only a 500 status line and headers are
                        // sent, and the response is ended.
                        if (e != null) {
                            response.responseCode(500);
                            response.writeHead();
                            response.end();
                            return;
                        }
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();

                        // Only the extension png (in any letter case) yields PNG output. Every
                        // other extension, such as jpg or gif, is encoded as JPEG at quality 100.
                        if ("png".equalsIgnoreCase(extension)) {
                            result.compress(Bitmap.CompressFormat.PNG, 100, bout);
                            LocalMediaServer.PNG.setHeaders(response);
                        }
                        else {
                            result.compress(Bitmap.CompressFormat.JPEG, 100, bout);
                            LocalMediaServer.JPEG.setHeaders(response);
                        }

                        // The whole image is encoded in memory first, so its exact byte count is
                        // known and Content-Length can be set before streaming.
                        final ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
                        response.getHeaders().getHeaders().set("Content-Length", String.valueOf(bout.size()));
                        response.responseCode(200);

                        Log.i(LOGTAG, "Fitting image");
                        Log.i(LOGTAG, response.getHeaders().getHeaders().toHeaderString());

                        // The response is ended once the buffered bytes are written, or when the
                        // pump stops with an error.
                        Util.pump(bin, response, new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                response.end();
                            }
                        });
                    }
                });
            }
        });
    }

    protected String fitImage(String uri, LocalMediaServer.FileType fileType, int width, int height) {
        // A UUID string holds only hex digits and hyphens, so Uri.encode leaves it unchanged and
        // it stays a single path segment.
        String key = Uri.encode(UUID.randomUUID().toString());
        proxyMap.put(key, uri);
        String ip = LocalMediaServer.getIPAddress(context);
        return String.format("http://%s:%s/fit/%s/%sx%s/airplay.%s", ip, localPort, key, width, height, fileType.extension);
    }

    /**
     * Hashtable methods are synchronized. maybeProxy and fitImage add entries, and the route
     * handlers read them.
     */
    Hashtable<String, String> proxyMap = new Hashtable<String, String>();

    protected String maybeProxy(Uri uri) {
        String ret = getServeUrl(uri);
        if (ret != null)
            return ret;

        String ip = LocalMediaServer.getIPAddress(context);

        LocalMediaServer.FileType fileType = LocalMediaServer.getFileTypeFromExtension(uri.getPath());
        if (fileType == null) {
            return uri.toString();
        }

        String key = Uri.encode(UUID.randomUUID().toString());
        proxyMap.put(key, uri.toString());
        return String.format("http://%s:%s/proxy/%s/airplay." + fileType.extension, ip, localPort, key);
    }

    /**
     * Answers HEAD for a proxied key by copying the upstream status code and Content-Length, then
     * applying the file type's own headers.
     */
    class FileHeader implements HttpServerRequestCallback {
        LocalMediaServer.FileType fileType;

        public FileHeader(LocalMediaServer.FileType fileType) {
            this.fileType = fileType;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse serverResponse) {
            String key = request.getMatcher().group(1);
            String url = proxyMap.get(key);
            // An unknown key gets a bare 500 and no upstream request is made.
            if (url == null) {
                serverResponse.responseCode(500);
                serverResponse.end();
                return;
            }

            // HEAD is answered by sending a GET upstream, copying its status and length and
            // dropping the body.
            AsyncHttpGet proxy = new AsyncHttpGet(url);

            // Connection: close is sent because the upstream connection is closed as soon as the
            // headers are read.
            proxy.setHeader("Connection", "close");

            proxyClient.execute(proxy, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                    if (ex != null) {
                        serverResponse.responseCode(500);
                        serverResponse.end();
                        return;
                    }
                    serverResponse.responseCode(response.getHeaders().getHeaders().getResponseCode());
                    serverResponse.getHeaders().getHeaders().set("Content-Length", response.getHeaders().getHeaders().get("Content-Length"));
                    fileType.setHeaders(serverResponse);

                    Log.i(LOGTAG, serverResponse.getHeaders().getHeaders().toHeaderString());
                    serverResponse.writeHead();
                    serverResponse.end();

                    // Any body bytes that arrive are discarded by the null data callback, and then
                    // the upstream connection is closed.
                    response.setDataCallback(new NullDataCallback());
                    response.close();
                }
            });
        }
    }

    /**
     * Streams the upstream body for a proxied key to the client. The client's Range header is
     * passed upstream and every upstream header is copied back, so values such as Content-Range
     * and Content-Length reach the client.
     */
    class FileGetter implements HttpServerRequestCallback {
        LocalMediaServer.FileType fileType;

        public FileGetter(LocalMediaServer.FileType fileType) {
            this.fileType = fileType;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse serverResponse) {
            String key = request.getMatcher().group(1);
            String url = proxyMap.get(key);
            if (url == null) {
                serverResponse.responseCode(500);
                serverResponse.writeHead();
                serverResponse.end();
                return;
            }

            String range = request.getHeaders().getHeaders().get("Range");

            AsyncHttpGet proxy = new AsyncHttpGet(url);

            proxy.setHeader("Connection", "close");

            // pass the client's byte range through to the upstream request
            if (range != null) {
                proxy.getHeaders().getHeaders().set("Range", range);
            }

            proxyClient.execute(proxy, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, final AsyncHttpResponse response) {
                    if (ex != null) {
                        serverResponse.responseCode(500);
                        serverResponse.end();
                        return;
                    }

                    // The file type's headers are applied after this copy.
                    serverResponse.getHeaders().getHeaders().copy(response.getHeaders().getHeaders());
                    fileType.setHeaders(serverResponse);

                    Log.i(LOGTAG, serverResponse.getHeaders().getHeaders().toHeaderString());

                    // Copies the upstream body to the client until it ends or fails. In both cases
                    // the client response is ended and the upstream connection is drained and
                    // closed.
                    Util.pump(response, serverResponse, new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            Log.i(LOGTAG, "Done proxying");
                            if (ex != null) {
                                Log.e(LOGTAG, "proxy error", ex);
                            }
                            serverResponse.end();

                            response.setDataCallback(new NullDataCallback());
                            response.close();
                        }
                    });
                }
            });
        }
    }
}
