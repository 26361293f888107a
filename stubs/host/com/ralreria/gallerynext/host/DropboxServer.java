/*
 * Replacement server, for the tests only: Dropbox API v1 (api.dropbox.com) and its content host
 * (api-content.dropbox.com), over plain HTTP on 127.0.0.1, serving a folder as the "dropbox" root
 * of one account. The Dropbox SDK stand-in (stubs/lib/com/dropbox/client2) reaches it through the
 * system properties "dropbox.api.url" and "dropbox.content.url" (see apiUrl(), contentUrl() and
 * applySettings()); its sign-in takes the token pair from "dropbox.oauth.token".
 *
 * What it answers, computed from the folder and the request:
 * - every call must carry the PLAINTEXT OAuth Authorization header of the app's consumer key and
 *   secret and the account's token pair, else 401;
 * - GET  /1/account/info: display name, uid, country, referral link, quota (bytes in the folder);
 * - POST /1/delta (cursor, path_prefix): the server keeps a log of the changes it sees each time
 *   it rescans the folder (before every request): new and changed files and folders, and deleted
 *   ones (only the topmost deleted path, as Dropbox reports a deleted folder). A cursor is a
 *   position in that log, tied to a path_prefix; no cursor (or one from before
 *   invalidateCursors()) gives reset=true and every entry under the prefix. Pages hold at most
 *   setDeltaPageSize() entries, with has_more set while more wait;
 * - POST /1/fileops/delete (root, path): removes the file or folder and logs the deletion;
 * - GET  /1/files/dropbox/<path>: the file's bytes;
 * - GET  /1/thumbnails/dropbox/<path>?size=xs|s|m|l|xl[&format=jpeg|png]: the image scaled down
 *   to fit the size's box (32x32, 64x64, 128x128, 640x480, 1024x768), or for a video a poster
 *   frame (the host does not decode video: a dark frame of the video's shape with a play mark).
 * Paths are matched without regard to case, as Dropbox does.
 */
package com.ralreria.gallerynext.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class DropboxServer {
    public static final String API_URL_PROPERTY = "dropbox.api.url";
    public static final String CONTENT_URL_PROPERTY = "dropbox.content.url";
    public static final String TOKEN_PROPERTY = "dropbox.oauth.token";

    /** Size of the account's plan, as quota_info.quota. */
    private static final long QUOTA_BYTES = 2L * 1024 * 1024 * 1024;
    private static final int DEFAULT_DELTA_PAGE_SIZE = 2000;
    /** Thumbnail size names and the box each must fit in. */
    private static final String[][] THUMBNAIL_SIZES = {
            {"xs", "32", "32"}, {"s", "64", "64"}, {"m", "128", "128"},
            {"l", "640", "480"}, {"xl", "1024", "768"},
            {"small", "32", "32"}, {"medium", "64", "64"}, {"large", "128", "128"},
    };
    /** Shape of a video whose frame size cannot be read from the file. */
    static final int DEFAULT_VIDEO_WIDTH = 640;
    static final int DEFAULT_VIDEO_HEIGHT = 360;

    private final File folder;
    private final String appKey;
    private final String appSecret;
    private final String tokenKey;
    private final String tokenSecret;

    private HttpServer apiServer;
    private HttpServer contentServer;
    private ExecutorService executor;

    private String displayName;
    private int deltaPageSize = DEFAULT_DELTA_PAGE_SIZE;

    /** What the server last saw in the folder, by lowercased path ("/a/b.jpg"). */
    private final Map<String, Item> items = new TreeMap<String, Item>();
    /** Every change seen, oldest first; a change's position in the list is its sequence - 1. */
    private final List<Change> log = new ArrayList<Change>();
    /** Changes when cursors are invalidated: cursors of another epoch get a reset. */
    private String epoch = UUID.randomUUID().toString().substring(0, 8);
    private int revisions;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** A file or folder as the server knows it. */
    private static final class Item {
        String path;
        boolean dir;
        long bytes;
        long mtime;
        /** When this version reached the server (ms). */
        long modified;
        int revision;
    }

    private static final class Change {
        final String lcPath;
        /** Null for a deletion. */
        final Item item;

        Change(String lcPath, Item item) {
            this.lcPath = lcPath;
            this.item = item;
        }
    }

    /**
     * A server for the app's own consumer key and secret (DropboxHelper.APP_KEY and APP_SECRET)
     * and the account whose access token pair is given.
     */
    public DropboxServer(File folder, String tokenKey, String tokenSecret) {
        this(folder, appConstant("APP_KEY"), appConstant("APP_SECRET"), tokenKey, tokenSecret);
    }

    public DropboxServer(File folder, String appKey, String appSecret, String tokenKey,
            String tokenSecret) {
        this.folder = folder;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.tokenKey = tokenKey;
        this.tokenSecret = tokenSecret;
        this.displayName = folder.getName();
    }

    private static String appConstant(String name) {
        try {
            java.lang.reflect.Field field = Class.forName(
                    "com.ralreria.gallerynext.dropbox.DropboxHelper").getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read DropboxHelper." + name
                    + "; pass the app key and secret", e);
        }
    }

    /**
     * Opens the API and content hosts, each on its own port of 127.0.0.1 chosen by the system,
     * after a first scan of the folder (what is there now is the account's content, dated by the
     * files' modification times).
     */
    public synchronized void start() throws IOException {
        scan(true);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DropboxServer-http");
                t.setDaemon(true);
                return t;
            }
        });
        apiServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        apiServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, false);
            }
        });
        apiServer.setExecutor(executor);
        apiServer.start();
        contentServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        contentServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, true);
            }
        });
        contentServer.setExecutor(executor);
        contentServer.start();
    }

    public synchronized void stop() {
        if (apiServer != null) {
            apiServer.stop(0);
            apiServer = null;
        }
        if (contentServer != null) {
            contentServer.stop(0);
            contentServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Base URL standing in for https://api.dropbox.com (the "dropbox.api.url" setting). */
    public synchronized String apiUrl() {
        return baseUrl(apiServer);
    }

    /** Base URL standing in for https://api-content.dropbox.com ("dropbox.content.url"). */
    public synchronized String contentUrl() {
        return baseUrl(contentServer);
    }

    private static String baseUrl(HttpServer server) {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /**
     * Sets the three system properties the SDK stand-in reads: both base URLs and the token pair
     * that its sign-in grants.
     */
    public void applySettings() {
        System.setProperty(API_URL_PROPERTY, apiUrl());
        System.setProperty(CONTENT_URL_PROPERTY, contentUrl());
        System.setProperty(TOKEN_PROPERTY, tokenKey + ":" + tokenSecret);
    }

    /** The account's display name (the folder's name unless set). */
    public synchronized void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Most entries in one delta page (2000 unless set). */
    public synchronized void setDeltaPageSize(int deltaPageSize) {
        if (deltaPageSize < 1) {
            throw new IllegalArgumentException("page size " + deltaPageSize);
        }
        this.deltaPageSize = deltaPageSize;
    }

    /**
     * Makes every cursor handed out so far stale, as Dropbox does now and then: the next delta
     * with one of them answers reset=true with the full listing.
     */
    public synchronized void invalidateCursors() {
        epoch = UUID.randomUUID().toString().substring(0, 8);
    }

    /** Requests received so far, as "METHOD /path" (content hosts' paths decoded). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---- the folder and its change log ----

    /**
     * Compares the folder with what the server knows and logs the differences.
     *
     * @param initial true for the first scan: items are dated by their modification times
     */
    private void scan(boolean initial) {
        Map<String, Item> found = new TreeMap<String, Item>();
        walk(folder, "", found);
        long now = System.currentTimeMillis();

        // Deletions: only the topmost missing path, the rest is implied by it.
        List<String> gone = new ArrayList<String>();
        for (String lcPath : items.keySet()) {
            if (!found.containsKey(lcPath)) {
                gone.add(lcPath);
            }
        }
        for (String lcPath : gone) {
            items.remove(lcPath);
            String parent = parentOf(lcPath);
            if (parent.isEmpty() || found.containsKey(parent)) {
                log.add(new Change(lcPath, null));
            }
        }

        for (Map.Entry<String, Item> entry : found.entrySet()) {
            Item current = entry.getValue();
            Item old = items.get(entry.getKey());
            boolean changed = old == null || old.dir != current.dir || !old.path.equals(current.path)
                    || !current.dir && (old.bytes != current.bytes || old.mtime != current.mtime);
            if (!changed) {
                continue;
            }
            current.revision = ++revisions;
            current.modified = initial ? current.mtime : now;
            items.put(entry.getKey(), current);
            log.add(new Change(entry.getKey(), current));
        }
    }

    private static void walk(File dir, String path, Map<String, Item> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.isFile() && !child.isDirectory()) {
                continue;
            }
            Item item = new Item();
            item.path = path + "/" + child.getName();
            item.dir = child.isDirectory();
            item.bytes = item.dir ? 0 : child.length();
            item.mtime = child.lastModified() / 1000 * 1000;
            found.put(item.path.toLowerCase(Locale.US), item);
            if (item.dir) {
                walk(child, item.path, found);
            }
        }
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "" : path.substring(0, slash);
    }

    private File fileOf(Item item) {
        return new File(folder, item.path.substring(1));
    }

    private static boolean under(String lcPath, String lcPrefix) {
        return lcPrefix.isEmpty() || lcPath.equals(lcPrefix) || lcPath.startsWith(lcPrefix + "/");
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange, boolean content) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(method)) {
                params.putAll(parseForm(new String(readAll(exchange.getRequestBody()),
                        StandardCharsets.UTF_8)));
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "Unauthorized: bad or missing OAuth credentials");
                return;
            }
            synchronized (this) {
                scan(false);
            }
            if (content) {
                serveContent(exchange, method, path, params);
            } else {
                serveApi(exchange, method, path, params);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void serveApi(HttpExchange exchange, String method, String path,
            Map<String, String> params) throws IOException {
        if ("/1/account/info".equals(path)) {
            if (!"GET".equals(method) && !"POST".equals(method)) {
                sendError(exchange, 405, "Method not allowed");
                return;
            }
            sendJson(exchange, 200, accountInfo());
        } else if ("/1/delta".equals(path)) {
            if (!"POST".equals(method)) {
                sendError(exchange, 405, "Method not allowed: use POST");
                return;
            }
            delta(exchange, params);
        } else if ("/1/fileops/delete".equals(path)) {
            if (!"POST".equals(method)) {
                sendError(exchange, 405, "Method not allowed: use POST");
                return;
            }
            delete(exchange, params);
        } else {
            sendError(exchange, 404, "No such API call on this host: " + path);
        }
    }

    private void serveContent(HttpExchange exchange, String method, String path,
            Map<String, String> params) throws IOException {
        boolean head = "HEAD".equals(method);
        if (!"GET".equals(method) && !head) {
            sendError(exchange, 405, "Method not allowed");
            return;
        }
        String[] parts = path.split("/", 5);
        // "", "1", "files"|"thumbnails", root, rest of the path
        if (parts.length < 5 || !"1".equals(parts[1])
                || !("files".equals(parts[2]) || "thumbnails".equals(parts[2]))) {
            sendError(exchange, 404, "No such content call: " + path);
            return;
        }
        if (!isRoot(parts[3])) {
            sendError(exchange, 404, "Unknown root: " + parts[3]);
            return;
        }
        String lcPath = normalize("/" + parts[4]);
        Item item;
        Map<String, Object> metadata;
        synchronized (this) {
            item = items.get(lcPath);
            metadata = item == null ? null : metadata(item);
        }
        if (item == null) {
            sendError(exchange, 404, "Path '/" + parts[4] + "' not found");
            return;
        }
        if (item.dir) {
            sendError(exchange, 404, "Path '" + item.path + "' is a folder");
            return;
        }
        File file = fileOf(item);
        exchange.getResponseHeaders().set("x-dropbox-metadata", json(metadata));
        if ("files".equals(parts[2])) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", mimeType(item.path));
            send(exchange, 200, head ? null : bytes, bytes.length);
            return;
        }

        if (!thumbExists(item.path)) {
            sendError(exchange, 404, "No thumbnail for " + item.path);
            return;
        }
        String sizeName = params.containsKey("size") ? params.get("size") : "s";
        int[] box = null;
        for (String[] size : THUMBNAIL_SIZES) {
            if (size[0].equals(sizeName)) {
                box = new int[]{Integer.parseInt(size[1]), Integer.parseInt(size[2])};
            }
        }
        String format = params.containsKey("format") ? params.get("format") : "jpeg";
        if (box == null || !("jpeg".equals(format) || "png".equals(format))) {
            sendError(exchange, 400, "Bad thumbnail size or format: " + sizeName + ", " + format);
            return;
        }
        BufferedImage source = isVideo(item.path) ? videoPoster(file) : ImageIO.read(file);
        if (source == null) {
            sendError(exchange, 415, "Cannot make a thumbnail of " + item.path);
            return;
        }
        byte[] bytes = encode(scaleToFit(source, box[0], box[1]), format);
        exchange.getResponseHeaders().set("Content-Type", "jpeg".equals(format)
                ? "image/jpeg" : "image/png");
        send(exchange, 200, head ? null : bytes, bytes.length);
    }

    private static boolean isRoot(String root) {
        return "dropbox".equals(root) || "auto".equals(root);
    }

    /**
     * Checks the PLAINTEXT OAuth header: method, consumer key, token and the signature
     * "consumer secret&token secret" (each percent-encoded).
     */
    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return false;
        }
        Map<String, String> oauth = new HashMap<String, String>();
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            oauth.put(part.substring(0, eq).trim(), percentDecode(value));
        }
        String signature = percentEncode(appSecret) + "&" + percentEncode(tokenSecret);
        return "PLAINTEXT".equals(oauth.get("oauth_signature_method"))
                && appKey.equals(oauth.get("oauth_consumer_key"))
                && tokenKey.equals(oauth.get("oauth_token"))
                && signature.equals(oauth.get("oauth_signature"));
    }

    private synchronized Map<String, Object> accountInfo() {
        long used = 0;
        for (Item item : items.values()) {
            used += item.bytes;
        }
        Map<String, Object> quota = new LinkedHashMap<String, Object>();
        quota.put("shared", 0L);
        quota.put("quota", QUOTA_BYTES);
        quota.put("normal", used);
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        long uid = Math.abs((long) tokenKey.hashCode()) % 100000000L + 1;
        info.put("referral_link", "https://www.dropbox.com/referrals/r" + Long.toString(uid, 36));
        info.put("display_name", displayName);
        info.put("uid", uid);
        info.put("country", Locale.getDefault().getCountry().isEmpty()
                ? "US" : Locale.getDefault().getCountry());
        info.put("quota_info", quota);
        return info;
    }

    private void delta(HttpExchange exchange, Map<String, String> params) throws IOException {
        String prefix = params.get("path_prefix");
        if (prefix != null && !prefix.startsWith("/")) {
            sendError(exchange, 400, "path_prefix must start with \"/\"");
            return;
        }
        String lcPrefix = prefix == null ? "" : normalize(prefix);
        String cursor = params.get("cursor");
        Map<String, Object> reply;
        synchronized (this) {
            boolean reset = true;
            int from = 0;
            // Deletions logged before a full listing began are of nothing the client has.
            int listingStart = log.size();
            if (cursor != null && !cursor.isEmpty()) {
                String[] fields = decodeCursor(cursor);
                if (fields == null || Integer.parseInt(fields[1]) > log.size()
                        || Integer.parseInt(fields[2]) > log.size()) {
                    sendError(exchange, 400, "Invalid \"cursor\" parameter");
                    return;
                }
                if (!fields[3].equals(lcPrefix)) {
                    sendError(exchange, 400, "The cursor was made for path_prefix \""
                            + fields[3] + "\", not \"" + lcPrefix + "\"");
                    return;
                }
                if (epoch.equals(fields[0])) {
                    reset = false;
                    from = Integer.parseInt(fields[1]);
                    listingStart = Integer.parseInt(fields[2]);
                }
            }

            // The latest change of each path since the cursor, in the order of those changes.
            LinkedHashMap<String, Integer> latest = new LinkedHashMap<String, Integer>();
            for (int i = from; i < log.size(); i++) {
                Change change = log.get(i);
                if (!under(change.lcPath, lcPrefix)) {
                    continue;
                }
                latest.remove(change.lcPath);
                latest.put(change.lcPath, i);
            }
            List<Object> entries = new ArrayList<Object>();
            // Where the next page starts: the first change not sent, or the end of the log.
            int position = log.size();
            boolean hasMore = false;
            for (int i : latest.values()) {
                Change change = log.get(i);
                if (change.item == null && i < listingStart
                        || change.item != null && change.item != items.get(change.lcPath)) {
                    // A client starting afresh has nothing to delete, and an item gone with a
                    // deleted folder is covered by that folder's deletion.
                    continue;
                }
                if (entries.size() == deltaPageSize) {
                    hasMore = true;
                    position = i;
                    break;
                }
                entries.add(Arrays.asList(change.lcPath,
                        change.item == null ? null : metadata(change.item)));
            }
            reply = new LinkedHashMap<String, Object>();
            reply.put("reset", reset);
            reply.put("cursor", encodeCursor(epoch, position, listingStart, lcPrefix));
            reply.put("has_more", hasMore);
            reply.put("entries", entries);
        }
        sendJson(exchange, 200, reply);
    }

    private static String encodeCursor(String epoch, int position, int listingStart,
            String lcPrefix) {
        String plain = epoch + "|" + position + "|" + listingStart + "|" + lcPrefix;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                plain.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Epoch, position, start of the full listing and prefix, or null for something that is no
     * cursor of this server.
     */
    private static String[] decodeCursor(String cursor) {
        try {
            String[] fields = new String(Base64.getUrlDecoder().decode(cursor),
                    StandardCharsets.UTF_8).split("\\|", 4);
            if (fields.length != 4 || !fields[1].matches("[0-9]{1,9}")
                    || !fields[2].matches("[0-9]{1,9}")) {
                return null;
            }
            return fields;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void delete(HttpExchange exchange, Map<String, String> params) throws IOException {
        String root = params.get("root");
        String path = params.get("path");
        if (root == null || !isRoot(root)) {
            sendError(exchange, 400, "Invalid \"root\" parameter: " + root);
            return;
        }
        if (path == null) {
            sendError(exchange, 400, "Missing \"path\" parameter");
            return;
        }
        String lcPath = normalize(path.startsWith("/") ? path : "/" + path);
        Map<String, Object> metadata;
        synchronized (this) {
            Item item = items.get(lcPath);
            if (lcPath.isEmpty()) {
                sendError(exchange, 403, "Cannot delete the root folder");
                return;
            }
            if (item == null) {
                sendError(exchange, 404, "Path '" + path + "' not found");
                return;
            }
            if (!deleteRecursively(fileOf(item))) {
                sendError(exchange, 500, "Could not delete " + item.path);
                return;
            }
            scan(false);
            metadata = metadata(item);
            metadata.put("is_deleted", true);
            metadata.put("bytes", 0L);
            metadata.put("size", "0 bytes");
            metadata.put("modified", dropboxDate(System.currentTimeMillis()));
        }
        sendJson(exchange, 200, metadata);
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    private Map<String, Object> metadata(Item item) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("size", humanSize(item.bytes));
        m.put("rev", Integer.toHexString(item.revision) + "0a1b2c3d");
        m.put("thumb_exists", !item.dir && thumbExists(item.path));
        m.put("bytes", item.bytes);
        m.put("modified", dropboxDate(item.modified));
        if (!item.dir) {
            m.put("client_mtime", dropboxDate(item.mtime));
        }
        m.put("path", item.path);
        m.put("is_dir", item.dir);
        m.put("icon", item.dir ? "folder" : isVideo(item.path) ? "page_white_film"
                : mimeType(item.path).startsWith("image/") ? "page_white_picture" : "page_white");
        m.put("root", "dropbox");
        if (!item.dir) {
            m.put("mime_type", mimeType(item.path));
        }
        m.put("revision", (long) item.revision);
        return m;
    }

    private static String dropboxDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0000",
                Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /** Lowercased, without a trailing "/"; the root is "". */
    private static String normalize(String path) {
        String lc = path.toLowerCase(Locale.US);
        while (lc.endsWith("/")) {
            lc = lc.substring(0, lc.length() - 1);
        }
        return lc;
    }

    // ---- media (the package-private helpers here and below are shared with FlickrServer) ----

    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1)
                .toLowerCase(Locale.US);
    }

    private static String mimeType(String path) {
        String ext = extension(path);
        String[][] types = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
                {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"tif", "image/tiff"},
                {"tiff", "image/tiff"}, {"webp", "image/webp"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"},
                {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
                {"mkv", "video/x-matroska"}, {"webm", "video/webm"},
                {"txt", "text/plain"}, {"pdf", "application/pdf"}, {"html", "text/html"},
        };
        for (String[] type : types) {
            if (type[0].equals(ext)) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private static boolean isVideo(String path) {
        return mimeType(path).startsWith("video/");
    }

    /** Images the JDK can decode, and videos (a poster frame). */
    private static boolean thumbExists(String path) {
        return isVideo(path) || mimeType(path).startsWith("image/")
                && ImageIO.getImageReadersBySuffix(extension(path)).hasNext();
    }

    /**
     * A poster frame for a video: dark, of the frame size read from the MP4 track header ("tkhd"
     * box), with a light play mark.
     */
    static BufferedImage videoPoster(File video) throws IOException {
        int width = DEFAULT_VIDEO_WIDTH;
        int height = DEFAULT_VIDEO_HEIGHT;
        int[] size = mp4FrameSize(video);
        if (size != null) {
            width = size[0];
            height = size[1];
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x20, 0x20));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xE0, 0xE0, 0xE0));
        int r = Math.max(2, Math.min(width, height) / 4);
        int cx = width / 2;
        int cy = height / 2;
        g.fillPolygon(new int[]{cx - r / 2, cx - r / 2, cx + r}, new int[]{cy - r, cy + r, cy}, 3);
        g.dispose();
        return image;
    }

    /** Width and height from the first video track header of an MP4 file, or null. */
    static int[] mp4FrameSize(File video) throws IOException {
        byte[] data = readAll(new FileInputStream(video), 4 * 1024 * 1024);
        for (int i = 4; i + 4 <= data.length; i++) {
            if (data[i] != 't' || data[i + 1] != 'k' || data[i + 2] != 'h' || data[i + 3] != 'd') {
                continue;
            }
            int boxSize = readInt(data, i - 4);
            int end = i - 4 + boxSize;
            if (boxSize < 84 || end > data.length) {
                continue;
            }
            int width = readInt(data, end - 8) >>> 16;
            int height = readInt(data, end - 4) >>> 16;
            if (width > 0 && height > 0) {
                return new int[]{width, height};
            }
        }
        return null;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /** Scaled down (never up) to fit the box, keeping its shape. */
    static BufferedImage scaleToFit(BufferedImage source, int boxWidth, int boxHeight) {
        double scale = Math.min(1.0, Math.min((double) boxWidth / source.getWidth(),
                (double) boxHeight / source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpeg".equals(format) ? "jpg" : format, out)) {
            throw new IOException("no ImageIO writer for " + format);
        }
        return out.toByteArray();
    }

    // ---- plumbing ----

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return params;
    }

    /** OAuth percent-encoding (RFC 3986 unreserved characters stay). */
    static String percentEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** Decodes %XX escapes only ("+" stays a plus). */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int high = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int low = high < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
            if (low >= 0) {
                out.write(high << 4 | low);
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        return readAll(in, Integer.MAX_VALUE);
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < limit && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message)
            throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error", message);
        sendJson(exchange, status, error);
    }

    private static void sendJson(HttpExchange exchange, int status, Object value)
            throws IOException {
        byte[] body = json(value).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body, body.length);
    }

    /** Sends the status and the body; a null body sends only the headers (HEAD). */
    private static void send(HttpExchange exchange, int status, byte[] body, long length)
            throws IOException {
        if (body == null) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object element : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(out, element);
            }
            out.append(']');
        } else {
            String s = value.toString();
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
