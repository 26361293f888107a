package com.ralreria.route;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

/**
 * Serves files of this device over HTTP so a receiver on the network can fetch them. Each mapped
 * file gets a URL on this device's address under a random key, ending in the media's extension.
 * GET and HEAD are answered, with byte ranges.
 */
public class LocalMediaServer {
    private static final String LOGTAG = "LocalMediaServer";

    /**
     * Control category of the routes that take the gallery's media.
     */
    public static final String GALLERY_ROUTE = "com.ralreria.route.category.GALLERY";

    /**
     * System property naming the address handed to receivers; without it the device's first
     * non-loopback IPv4 address is used.
     */
    static final String IP_ADDRESS_PROPERTY = "gallerynext.ip";

    public static class FileType {
        public final String extension;
        public final String contentType;

        FileType(String extension, String contentType) {
            this.extension = extension;
            this.contentType = contentType;
        }

        public boolean isImage() {
            return contentType.startsWith("image/");
        }

        boolean isAudio() {
            return contentType.startsWith("audio/");
        }

        public void setHeaders(AsyncHttpServerResponse response) {
            response.getHeaders().getHeaders().set("Content-Type", contentType);
        }
    }

    public static final FileType JPEG = new FileType("jpg", "image/jpeg");
    public static final FileType PNG = new FileType("png", "image/png");

    public static final FileType[] FILE_TYPES = new FileType[] {
            JPEG,
            new FileType("jpeg", "image/jpeg"),
            PNG,
            new FileType("gif", "image/gif"),
            new FileType("bmp", "image/bmp"),
            new FileType("webp", "image/webp"),
            new FileType("mp4", "video/mp4"),
            new FileType("m4v", "video/x-m4v"),
            new FileType("mov", "video/quicktime"),
            new FileType("mkv", "video/x-matroska"),
            new FileType("3gp", "video/3gpp"),
            new FileType("webm", "video/webm"),
            new FileType("mp3", "audio/mpeg"),
            new FileType("m4a", "audio/mp4"),
            new FileType("aac", "audio/aac"),
            new FileType("wav", "audio/x-wav"),
            new FileType("flac", "audio/flac"),
            new FileType("ogg", "audio/ogg"),
    };

    /**
     * Takes the text after the last dot of a file name, path or URL (query and fragment left
     * out), in any case. Returns null when it names no known type.
     */
    public static FileType getFileTypeFromExtension(String path) {
        if (path == null)
            return null;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        path = path.substring(0, end);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return null;
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        for (FileType type : FILE_TYPES) {
            if (type.extension.equals(extension))
                return type;
        }
        return null;
    }

    private static FileType getFileTypeFromContentType(String contentType) {
        if (contentType == null)
            return null;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (FileType type : FILE_TYPES) {
            if (type.contentType.equals(contentType))
                return type;
        }
        return null;
    }

    public static boolean isImage(String path) {
        FileType type = getFileTypeFromExtension(path);
        return type != null && type.isImage();
    }

    public static boolean isAudio(String path) {
        FileType type = getFileTypeFromExtension(path);
        return type != null && type.isAudio();
    }

    /**
     * The address receivers reach this device at: the "gallerynext.ip" system property when set,
     * otherwise the first non-loopback IPv4 address of an interface that is up (a wlan one
     * first), otherwise 127.0.0.1.
     */
    public static String getIPAddress(Context context) {
        String ip = System.getProperty(IP_ADDRESS_PROPERTY);
        if (ip != null && ip.length() > 0)
            return ip;

        String found = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress())
                        continue;
                    if (ni.getName().startsWith("wlan"))
                        return address.getHostAddress();
                    if (found == null)
                        found = address.getHostAddress();
                }
            }
        }
        catch (Exception e) {
            Log.e(LOGTAG, "Could not list network interfaces", e);
        }
        return found != null ? found : "127.0.0.1";
    }

    private static class MappedFile {
        final File file;
        final FileType fileType;

        MappedFile(File file, FileType fileType) {
            this.file = file;
            this.fileType = fileType;
        }
    }

    final Context context;
    AsyncServer asyncServer = new AsyncServer();
    AsyncHttpServer httpServer = new AsyncHttpServer();
    int localPort;

    /**
     * Files by key. Entries are added from the caller's thread and read on the server thread.
     */
    Hashtable<String, MappedFile> files = new Hashtable<String, MappedFile>();

    public LocalMediaServer(Context context) {
        this.context = context;

        // The first path segment is the key; the rest is the name the receiver sees.
        HttpServerRequestCallback serve = new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                MappedFile mapped = files.get(request.getMatcher().group(1));
                if (mapped == null || !mapped.file.isFile()) {
                    response.responseCode(404);
                    response.end();
                    return;
                }
                if (mapped.fileType != null)
                    mapped.fileType.setHeaders(response);
                else
                    response.getHeaders().getHeaders().set("Content-Type",
                            AsyncHttpServer.getContentType(mapped.file.getName()));
                // sendFile answers a Range request with 206 and Content-Range, and a HEAD with the
                // headers alone.
                response.sendFile(mapped.file);
            }
        };
        httpServer.get("/(.*?)/.*", serve);
        httpServer.addAction("HEAD", "/(.*?)/.*", serve);

        localPort = httpServer.listen(asyncServer, 0).getLocalPort();
    }

    public String map(File file) {
        return map(file, null);
    }

    /**
     * Returns the URL the file is served at. The type comes from the mime type when it is a known
     * one, otherwise from the file's extension; the URL ends in that type's extension (or in the
     * file's own name when the type is unknown).
     */
    public String map(File file, String mime) {
        FileType fileType = getFileTypeFromContentType(mime);
        if (fileType == null)
            fileType = getFileTypeFromExtension(file.getName());

        String name = file.getName();
        if (fileType != null) {
            int dot = name.lastIndexOf('.');
            if (dot > 0)
                name = name.substring(0, dot);
            name = name + "." + fileType.extension;
        }

        String key = UUID.randomUUID().toString();
        files.put(key, new MappedFile(file, fileType));
        return String.format("http://%s:%s/%s/%s", getIPAddress(context), localPort, key, Uri.encode(name));
    }

    public void destroy() {
        files.clear();
        httpServer.stop();
        asyncServer.stop();
    }
}
