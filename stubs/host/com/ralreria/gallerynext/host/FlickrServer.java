/*
 * Replacement server, for the tests only: Flickr (www.flickr.com) as flickrj-android 2.0.8 uses
 * it, over plain HTTP on 127.0.0.1:80 (the library always talks to www.flickr.com:80; the test
 * JVM maps that name to 127.0.0.1 with -Djdk.net.hosts.file, and binding port 80 needs root).
 * It serves a folder as one user's photostream: each sub-folder is a photoset (files at any depth
 * in it), files directly in the folder are photos in no set. Images are photos, .mp4/.mov/...
 * files videos; other files are not shown.
 *
 * What it answers, computed from the folder and the request (the folder is rescanned on every
 * request, so files a test adds or removes show at once):
 * - OAuth 1.0a: GET /services/oauth/request_token, the user's approval (authorize(), approve(),
 *   or GET /services/oauth/authorize, which approves at once and redirects to the callback),
 *   POST /services/oauth/access_token. HMAC-SHA1 signatures are checked for real (consumer
 *   secret & token secret), as are the consumer key, tokens, verifiers and nonces.
 * - REST at /services/rest (format=json; without nojsoncallback=1 the reply is wrapped in
 *   jsonFlickrApi(...)): flickr.test.login, flickr.photosets.getList, flickr.photosets.getPhotos,
 *   flickr.photos.getNotInSet, flickr.photos.getSizes, flickr.photos.delete (removes the file).
 *   Unsigned calls need api_key; signed ones a valid access token (98 "Invalid auth token") and
 *   signature (96 "Invalid signature"); methods that need a login or more permission answer 99.
 *   Paging (per_page, page) is computed; pages past the end are empty.
 * - Image and video bytes at the URLs it hands out, all on http://www.flickr.com:
 *   /static/<server>/<id>_<secret>[_<suffix>].jpg (scaled JPEGs: squares 75 and 150, others
 *   scaled down to fit 100, 240, 320, 500, 640, 800 or 1024), the original at
 *   /static/<server>/<id>_<originalsecret>_o.<format>, and a video's file at
 *   /photos/<user>/<id>/play/site|mobile/<secret>/. The stills of a video are a poster frame of
 *   its shape (the host does not decode video).
 * Dates: a file present when the server starts counts as uploaded at its modification time, one
 * that appears later at the time the server first sees it; the date taken is the EXIF
 * DateTimeOriginal, else the upload time (datetakenunknown=1); latitude and longitude come from
 * the EXIF GPS tags ("0" when none).
 */
package com.ralreria.gallerynext.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Every request goes through serve, which routes it by path to the OAuth, REST or media handlers.
 * The REST and media handlers rescan the folder and then read albums, loose and mediaById while
 * holding the object's lock. The OAuth handlers, approve and authorize share the request and
 * access token maps under the same lock. Photo ids, secrets, servers and farms are hashed from the
 * lower-cased path, so a file keeps the same id across rescans. start must run before any request
 * is answered.
 */
public class FlickrServer {
    public static final String HOST = "www.flickr.com";
    public static final int PORT = 80;

    private static final String BASE_URL = "http://" + HOST;
    private static final String[] PERMISSIONS = {"none", "read", "write", "delete"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "mov", "3gp", "avi", "mkv",
            "webm", "mpg", "mpeg"};

    /**
     * Flickr's sizes: extras name (url_<name>), URL suffix, label, box (squares are cropped to
     * it, the others scaled down to fit it), and whether a photo always has it (otherwise only
     * when the original is larger).
     */
    private static final Object[][] SIZES = {
            {"sq", "s", "Square", 75, true, true},
            {"q", "q", "Large Square", 150, true, true},
            {"t", "t", "Thumbnail", 100, false, true},
            {"s", "m", "Small", 240, false, true},
            {"n", "n", "Small 320", 320, false, false},
            {"m", "", "Medium", 500, false, true},
            {"z", "z", "Medium 640", 640, false, false},
            {"c", "c", "Medium 800", 800, false, false},
            {"l", "b", "Large", 1024, false, false},
    };
    /** Video renditions: label, play path, longest side. */
    private static final Object[][] VIDEO_SIZES = {
            {"Site MP4", "site", 640},
            {"Mobile MP4", "mobile", 480},
    };

    private static final Pattern STATIC_PATH =
            Pattern.compile("/static/(\\d+)/(\\d+)_([0-9a-f]+)(?:_([a-z]))?\\.(\\w+)");
    private static final Pattern PLAY_PATH =
            Pattern.compile("/photos/([^/]+)/(\\d+)/play/(site|mobile)/([0-9a-f]+)/?");

    private final File folder;
    private final String apiKey;
    private final String apiSecret;
    private final String userId;
    private final String userName;

    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Token> requestTokens = new HashMap<String, Token>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Set<String> nonces = new HashSet<String>();
    /** Upload time (ms) of each file by its path below the folder. */
    private final Map<String, Long> uploaded = new HashMap<String, Long>();
    /** What was read from each file, by path, for its current length and time. */
    private final Map<String, Info> infoCache = new HashMap<String, Info>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    // The folder as last scanned.
    private final List<Album> albums = new ArrayList<Album>();
    private final List<Media> loose = new ArrayList<Media>();
    private final Map<String, Media> mediaById = new HashMap<String, Media>();

    private static final class Token {
        String token;
        String secret;
        String callback;
        String verifier;
        /** Granted permission, "none" until the user approves a request token. */
        String perms = "none";
    }

    /** A photo or video. */
    private static final class Media {
        File file;
        String path;
        String id;
        String secret;
        String originalSecret;
        String server;
        int farm;
        boolean video;
        String format;
        String title;
        /** Seconds. */
        long uploaded;
        long lastUpdate;
        String dateTaken;
        boolean takenUnknown;
        Info info;
    }

    private static final class Info {
        long length;
        long mtime;
        int width;
        int height;
        /** "yyyy-MM-dd HH:mm:ss" from EXIF, or null. */
        String dateTaken;
        Double latitude;
        Double longitude;
    }

    private static final class Album {
        String id;
        String title;
        File dir;
        final List<Media> media = new ArrayList<Media>();
    }

    /** A Flickr error reply. */
    private static final class FlickrError extends Exception {
        final int code;

        FlickrError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** REST methods that answer 105 "Service currently unavailable", as Flickr does when down. */
    public final Set<String> unavailable = Collections.synchronizedSet(new HashSet<String>());

    public FlickrServer(File folder, String apiKey, String apiSecret, String userId,
            String userName) {
        this.folder = folder;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.userId = userId;
        this.userName = userName;
    }

    /** Scans the folder and opens 127.0.0.1:80. */
    public synchronized void start() throws IOException {
        scan(true);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "FlickrServer-http");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The user's approval of a request token in the browser, granting "delete" permission.
     *
     * @return the verifier that Flickr passes to the callback
     */
    public synchronized String authorize(String requestToken) {
        Token token = requestTokens.get(requestToken);
        if (token == null) {
            throw new IllegalArgumentException("Unknown request token " + requestToken);
        }
        return approve(token, "delete");
    }

    /**
     * The user opening the authorisation URL the app built (.../services/oauth/authorize?
     * oauth_token=...&perms=...) and approving it.
     *
     * @return the callback URL the browser is sent to, with oauth_token and oauth_verifier (for
     *         the "oob" callback, just the verifier)
     */
    public synchronized String approve(String authorizationUrl) {
        URI uri = URI.create(authorizationUrl);
        if (!HOST.equalsIgnoreCase(uri.getHost())
                || !"/services/oauth/authorize".equals(uri.getPath())) {
            throw new IllegalArgumentException("Not a Flickr authorisation URL: "
                    + authorizationUrl);
        }
        Map<String, String> params = DropboxServer.parseForm(uri.getRawQuery());
        Token token = requestTokens.get(params.get("oauth_token"));
        String perms = params.get("perms");
        if (token == null || perms == null || Arrays.asList(PERMISSIONS).indexOf(perms) < 1) {
            throw new IllegalArgumentException("Bad authorisation URL: " + authorizationUrl);
        }
        String verifier = approve(token, perms);
        return callbackUrl(token, verifier);
    }

    private String approve(Token token, String perms) {
        token.perms = perms;
        token.verifier = randomHex(16);
        return token.verifier;
    }

    private static String callbackUrl(Token token, String verifier) {
        if ("oob".equals(token.callback)) {
            return verifier;
        }
        return token.callback + (token.callback.contains("?") ? "&" : "?")
                + "oauth_token=" + DropboxServer.percentEncode(token.token)
                + "&oauth_verifier=" + DropboxServer.percentEncode(verifier);
    }

    /**
     * Makes an access token valid (with "delete" permission), as one got through the sign-in
     * would be, for tests that store a login without going through it.
     */
    public synchronized void addAccessToken(String token, String tokenSecret) {
        Token access = new Token();
        access.token = token;
        access.secret = tokenSecret;
        access.perms = "delete";
        accessTokens.put(token, access);
    }

    /** Requests received so far: "METHOD /path", or "METHOD flickr.method" for REST calls. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---- the folder ----

    private void scan(boolean initial) {
        albums.clear();
        loose.clear();
        mediaById.clear();
        long now = System.currentTimeMillis();
        Set<String> seen = new HashSet<String>();
        File[] children = sortedChildren(folder);
        for (File child : children) {
            if (child.isDirectory()) {
                Album album = new Album();
                album.dir = child;
                album.title = child.getName();
                album.id = "72157" + digits("set:" + child.getName().toLowerCase(Locale.US), 12);
                collect(child, child.getName(), album.media, initial, now, seen);
                if (!album.media.isEmpty()) {
                    albums.add(album);
                }
            } else {
                Media media = media(child, child.getName(), initial, now);
                if (media != null) {
                    loose.add(media);
                    seen.add(media.path);
                }
            }
        }
        // Newest uploads first, as Flickr lists a photostream.
        Collections.sort(loose, new Comparator<Media>() {
            @Override
            public int compare(Media a, Media b) {
                return a.uploaded != b.uploaded ? Long.compare(b.uploaded, a.uploaded)
                        : a.path.compareTo(b.path);
            }
        });
        uploaded.keySet().retainAll(seen);
        infoCache.keySet().retainAll(seen);
    }

    private void collect(File dir, String path, List<Media> into, boolean initial, long now,
            Set<String> seen) {
        for (File child : sortedChildren(dir)) {
            String childPath = path + "/" + child.getName();
            if (child.isDirectory()) {
                collect(child, childPath, into, initial, now, seen);
            } else {
                Media media = media(child, childPath, initial, now);
                if (media != null) {
                    into.add(media);
                    seen.add(media.path);
                }
            }
        }
    }

    private static File[] sortedChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = a.getName().compareToIgnoreCase(b.getName());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        return children;
    }

    /** The photo or video a file is, or null for any other file. */
    private Media media(File file, String path, boolean initial, long now) {
        if (!file.isFile()) {
            return null;
        }
        String ext = extension(file.getName());
        boolean video = Arrays.asList(VIDEO_EXTENSIONS).contains(ext);
        if (!video && !ImageIO.getImageReadersBySuffix(ext).hasNext()) {
            return null;
        }
        Info info = info(file, path, video);
        if (info == null) {
            return null;
        }
        Long upload = uploaded.get(path);
        if (upload == null) {
            upload = initial ? file.lastModified() : now;
            uploaded.put(path, upload);
        }

        Media media = new Media();
        media.file = file;
        media.path = path;
        media.video = video;
        media.info = info;
        String key = path.toLowerCase(Locale.US);
        media.id = String.valueOf(10000000000L + Long.parseLong(digits("photo:" + key, 10)));
        while (mediaById.containsKey(media.id)) {
            media.id = String.valueOf(Long.parseLong(media.id) + 1);
        }
        mediaById.put(media.id, media);
        media.secret = hex("secret:" + key, 10);
        media.originalSecret = hex("original:" + key, 10);
        media.server = String.valueOf(1000 + Long.parseLong(digits("server:" + key, 6)) % 9000);
        media.farm = 1 + (int) (Long.parseLong(digits("farm:" + key, 6)) % 9);
        media.format = video ? "jpg" : "jpeg".equals(ext) ? "jpg" : ext;
        int dot = file.getName().lastIndexOf('.');
        media.title = dot > 0 ? file.getName().substring(0, dot) : file.getName();
        media.uploaded = upload / 1000;
        media.lastUpdate = Math.max(media.uploaded, file.lastModified() / 1000);
        media.takenUnknown = info.dateTaken == null;
        media.dateTaken = info.dateTaken != null ? info.dateTaken
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(upload));
        return media;
    }

    /** Size, EXIF date and position of a file, read once for each version of it. */
    private Info info(File file, String path, boolean video) {
        Info cached = infoCache.get(path);
        if (cached != null && cached.length == file.length()
                && cached.mtime == file.lastModified()) {
            return cached;
        }
        Info info = new Info();
        info.length = file.length();
        info.mtime = file.lastModified();
        try {
            if (video) {
                int[] size = DropboxServer.mp4FrameSize(file);
                info.width = size != null ? size[0] : DropboxServer.DEFAULT_VIDEO_WIDTH;
                info.height = size != null ? size[1] : DropboxServer.DEFAULT_VIDEO_HEIGHT;
            } else {
                ImageInputStream in = ImageIO.createImageInputStream(file);
                try {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                    if (!readers.hasNext()) {
                        return null;
                    }
                    ImageReader reader = readers.next();
                    reader.setInput(in);
                    info.width = reader.getWidth(0);
                    info.height = reader.getHeight(0);
                    reader.dispose();
                } finally {
                    in.close();
                }
                readExif(file, info);
            }
        } catch (IOException e) {
            return null;
        }
        infoCache.put(path, info);
        return info;
    }

    private Album album(String id) {
        for (Album album : albums) {
            if (album.id.equals(id)) {
                return album;
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> params = DropboxServer.parseForm(uri.getRawQuery());
            if ("POST".equals(method)) {
                params.putAll(DropboxServer.parseForm(new String(
                        DropboxServer.readAll(exchange.getRequestBody()),
                        StandardCharsets.UTF_8)));
            }
            String host = uri.getHost() != null ? uri.getHost()
                    : exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = HOST;
            }
            host = host.toLowerCase(Locale.US);
            if (host.endsWith(":" + PORT)) {
                host = host.substring(0, host.length() - (":" + PORT).length());
            }
            String signedUrl = "http://" + host + path;

            if ("/services/rest".equals(path) || "/services/rest/".equals(path)) {
                requests.add(method + " " + params.get("method"));
                rest(exchange, method, signedUrl, params);
                return;
            }
            requests.add(method + " " + path);
            if ("/services/oauth/request_token".equals(path)) {
                requestToken(exchange, method, signedUrl, params);
            } else if ("/services/oauth/access_token".equals(path)) {
                accessToken(exchange, method, signedUrl, params);
            } else if ("/services/oauth/authorize".equals(path)) {
                authorizePage(exchange, params);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                media(exchange, "HEAD".equals(method), path);
            } else {
                sendText(exchange, 405, "text/plain", "Method not allowed");
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- OAuth ----

    /**
     * Checks an OAuth request: consumer key, signature method, nonce and HMAC-SHA1 signature
     * with the consumer secret and the token secret.
     *
     * @return the oauth_problem, or null when it is fine
     */
    private String oauthProblem(String method, String url, Map<String, String> params,
            String tokenSecret) {
        if (params.containsKey("oauth_consumer_key")
                && !apiKey.equals(params.get("oauth_consumer_key"))) {
            return "consumer_key_unknown";
        }
        if (!"HMAC-SHA1".equals(params.get("oauth_signature_method"))) {
            return "signature_method_rejected";
        }
        String signature = params.get("oauth_signature");
        if (signature == null || params.get("oauth_nonce") == null
                || params.get("oauth_timestamp") == null) {
            return "parameter_absent";
        }
        if (!signature.equals(sign(method, url, params, tokenSecret))) {
            return "signature_invalid";
        }
        if (!nonces.add(params.get("oauth_nonce") + "|" + params.get("oauth_timestamp") + "|"
                + params.get("oauth_token"))) {
            return "nonce_used";
        }
        return null;
    }

    private String sign(String method, String url, Map<String, String> params,
            String tokenSecret) {
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!"oauth_signature".equals(param.getKey())) {
                pairs.add(new String[]{DropboxServer.percentEncode(param.getKey()),
                        DropboxServer.percentEncode(param.getValue())});
            }
        }
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair[0]).append('=').append(pair[1]);
        }
        String base = method.toUpperCase(Locale.US) + "&"
                + DropboxServer.percentEncode(url.toLowerCase(Locale.US)) + "&"
                + DropboxServer.percentEncode(normalized.toString());
        String key = DropboxServer.percentEncode(apiSecret) + "&"
                + DropboxServer.percentEncode(tokenSecret == null ? "" : tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private void requestToken(HttpExchange exchange, String method, String url,
            Map<String, String> params) throws IOException {
        String reply;
        synchronized (this) {
            String problem = params.containsKey("oauth_consumer_key")
                    ? oauthProblem(method, url, params, "") : "parameter_absent";
            if (problem == null && params.get("oauth_callback") == null) {
                problem = "parameter_absent";
            }
            if (problem != null) {
                sendText(exchange, 401, "text/plain", "oauth_problem=" + problem);
                return;
            }
            Token token = new Token();
            token.token = newToken();
            token.secret = randomHex(16);
            token.callback = params.get("oauth_callback");
            requestTokens.put(token.token, token);
            reply = "oauth_callback_confirmed=true&oauth_token="
                    + DropboxServer.percentEncode(token.token) + "&oauth_token_secret="
                    + DropboxServer.percentEncode(token.secret);
        }
        sendText(exchange, 200, "text/plain", reply);
    }

    private void accessToken(HttpExchange exchange, String method, String url,
            Map<String, String> params) throws IOException {
        String reply;
        synchronized (this) {
            Token request = requestTokens.get(params.get("oauth_token"));
            String problem;
            if (request == null) {
                problem = "token_rejected";
            } else {
                problem = oauthProblem(method, url, params, request.secret);
                if (problem == null && (request.verifier == null
                        || !request.verifier.equals(params.get("oauth_verifier")))) {
                    problem = "verifier_invalid";
                }
            }
            if (problem != null) {
                sendText(exchange, 401, "text/plain", "oauth_problem=" + problem);
                return;
            }
            requestTokens.remove(request.token);
            Token access = new Token();
            access.token = newToken();
            access.secret = randomHex(16);
            access.perms = request.perms;
            accessTokens.put(access.token, access);
            reply = "fullname=" + DropboxServer.percentEncode(userName)
                    + "&oauth_token=" + DropboxServer.percentEncode(access.token)
                    + "&oauth_token_secret=" + DropboxServer.percentEncode(access.secret)
                    + "&user_nsid=" + DropboxServer.percentEncode(userId)
                    + "&username=" + DropboxServer.percentEncode(userName);
        }
        sendText(exchange, 200, "text/plain", reply);
    }

    /** The authorisation page: the signed-in user approves at once. */
    private void authorizePage(HttpExchange exchange, Map<String, String> params)
            throws IOException {
        String location;
        synchronized (this) {
            Token token = requestTokens.get(params.get("oauth_token"));
            String perms = params.get("perms");
            if (token == null || perms == null || Arrays.asList(PERMISSIONS).indexOf(perms) < 1) {
                sendText(exchange, 400, "text/plain", "Invalid authorisation request");
                return;
            }
            location = callbackUrl(token, approve(token, perms));
            if ("oob".equals(token.callback)) {
                sendText(exchange, 200, "text/plain", "Your verifier: " + location);
                return;
            }
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private String newToken() {
        return "72157" + String.format(Locale.US, "%012d",
                (random.nextLong() & Long.MAX_VALUE) % 1000000000000L) + "-" + randomHex(16);
    }

    private String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    // ---- REST ----

    private void rest(HttpExchange exchange, String httpMethod, String url,
            Map<String, String> params) throws IOException {
        // Any format other than json gets error 111 in this stub, including Flickr's default XML
        // format (format=rest) or a request with no format at all, whereas Flickr answers those in
        // XML.
        if (!"json".equals(params.get("format"))) {
            sendText(exchange, 200, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n\t<err"
                            + " code=\"111\" msg=\"Format not supported here: use format=json\""
                            + " />\n</rsp>\n");
            return;
        }
        Map<String, Object> reply;
        try {
            synchronized (this) {
                scan(false);
                reply = call(httpMethod, url, params);
            }
            reply.put("stat", "ok");
        } catch (FlickrError e) {
            reply = new LinkedHashMap<String, Object>();
            reply.put("stat", "fail");
            reply.put("code", e.code);
            reply.put("message", e.getMessage());
        }
        String text = DropboxServer.json(reply);
        if (!"1".equals(params.get("nojsoncallback"))) {
            text = "jsonFlickrApi(" + text + ")";
        }
        sendText(exchange, 200, "application/json; charset=utf-8", text);
    }

    /** Runs one REST method. */
    private Map<String, Object> call(String httpMethod, String url, Map<String, String> params)
            throws FlickrError {
        String method = params.get("method");
        if (method == null) {
            throw new FlickrError(112, "Method \"\" not found");
        }
        String perms = "none";
        if (params.containsKey("oauth_signature") || params.containsKey("oauth_token")) {
            Token token = accessTokens.get(params.get("oauth_token"));
            if (token == null) {
                throw new FlickrError(98, "Invalid auth token");
            }
            if (!params.containsKey("oauth_signature")) {
                throw new FlickrError(97, "Missing signature");
            }
            String problem = oauthProblem(httpMethod, url, params, token.secret);
            if ("consumer_key_unknown".equals(problem)) {
                throw new FlickrError(100, "Invalid API Key (Key not found)");
            } else if (problem != null) {
                throw new FlickrError(96, "Invalid signature");
            }
            perms = token.perms;
        } else if (!apiKey.equals(params.get("api_key"))) {
            throw new FlickrError(100, "Invalid API Key (Key not found)");
        }

        if (unavailable.contains(method)) {
            throw new FlickrError(105, "Service currently unavailable");
        }
        if ("flickr.test.login".equals(method)) {
            need(perms, "read");
            Map<String, Object> user = new LinkedHashMap<String, Object>();
            user.put("id", userId);
            user.put("username", content(userName));
            return reply("user", user);
        } else if ("flickr.photosets.getList".equals(method)) {
            return getList(params, perms);
        } else if ("flickr.photosets.getPhotos".equals(method)) {
            return getPhotos(params);
        } else if ("flickr.photos.getNotInSet".equals(method)) {
            need(perms, "read");
            return getNotInSet(params);
        } else if ("flickr.photos.getSizes".equals(method)) {
            return getSizes(params);
        } else if ("flickr.photos.delete".equals(method)) {
            need(perms, "delete");
            Media media = mediaById.get(params.get("photo_id"));
            if (media == null) {
                throw new FlickrError(1, "Photo \"" + params.get("photo_id") + "\" not found");
            }
            if (!media.file.delete()) {
                throw new FlickrError(105, "Service currently unavailable: could not delete");
            }
            scan(false);
            return new LinkedHashMap<String, Object>();
        }
        throw new FlickrError(112, "Method \"" + method + "\" not found");
    }

    private static void need(String granted, String needed) throws FlickrError {
        List<String> order = Arrays.asList(PERMISSIONS);
        if (order.indexOf(granted) < order.indexOf(needed)) {
            throw new FlickrError(99, "Insufficient permissions. Method requires " + needed
                    + " privileges; " + granted + " granted.");
        }
    }

    private Map<String, Object> getList(Map<String, String> params, String perms)
            throws FlickrError {
        String user = params.get("user_id");
        if (user == null && "none".equals(perms)) {
            throw new FlickrError(2, "No user specified");
        }
        if (user != null && !user.equals(userId)) {
            throw new FlickrError(1, "User not found");
        }
        int[] paging = paging(params, 500, 500, albums.size(), params.containsKey("per_page")
                || params.containsKey("page"));
        List<Object> sets = new ArrayList<Object>();
        for (Album album : albums.subList(paging[2], paging[3])) {
            Media primary = album.media.get(0);
            int photos = 0;
            long created = Long.MAX_VALUE;
            long updated = album.dir.lastModified() / 1000;
            for (Media media : album.media) {
                photos += media.video ? 0 : 1;
                created = Math.min(created, media.uploaded);
                updated = Math.max(updated, media.lastUpdate);
            }
            int videos = album.media.size() - photos;
            Map<String, Object> set = new LinkedHashMap<String, Object>();
            set.put("id", album.id);
            set.put("primary", primary.id);
            set.put("secret", primary.secret);
            set.put("server", primary.server);
            set.put("farm", primary.farm);
            set.put("photos", photos);
            set.put("videos", videos);
            set.put("title", content(album.title));
            set.put("description", content(""));
            set.put("needs_interstitial", 0);
            set.put("visibility_can_see_set", 1);
            // View and comment counts are always "0" here, unlike Flickr, which reports the set's
            // real counts.
            set.put("count_views", "0");
            set.put("count_comments", "0");
            set.put("count_photos", photos);
            set.put("count_videos", videos);
            set.put("can_comment", 1);
            // The creation date here is the earliest upload time of the set's media, not the time
            // the set was created as on Flickr.
            set.put("date_create", String.valueOf(created));
            set.put("date_update", String.valueOf(updated));
            sets.add(set);
        }
        Map<String, Object> photosets = new LinkedHashMap<String, Object>();
        photosets.put("cancreate", 1);
        photosets.put("page", paging[0]);
        photosets.put("pages", paging[4]);
        photosets.put("perpage", paging[1]);
        photosets.put("total", albums.size());
        photosets.put("photoset", sets);
        return reply("photosets", photosets);
    }

    private Map<String, Object> getPhotos(Map<String, String> params) throws FlickrError {
        Album album = album(params.get("photoset_id"));
        if (album == null) {
            throw new FlickrError(1, "Photoset \"" + params.get("photoset_id") + "\" not found");
        }
        List<Media> media = filterMedia(album.media, params);
        int[] paging = paging(params, 500, 500, media.size(), true);
        Set<String> extras = extras(params);
        List<Object> photos = new ArrayList<Object>();
        for (Media m : media.subList(paging[2], paging[3])) {
            Map<String, Object> photo = photo(m, extras, false);
            photo.put("isprimary", m == album.media.get(0) ? "1" : "0");
            photos.add(photo);
        }
        Map<String, Object> set = new LinkedHashMap<String, Object>();
        set.put("id", album.id);
        set.put("primary", album.media.get(0).id);
        set.put("owner", userId);
        set.put("ownername", userName);
        set.put("photo", photos);
        set.put("page", String.valueOf(paging[0]));
        set.put("per_page", String.valueOf(paging[1]));
        set.put("perpage", String.valueOf(paging[1]));
        set.put("pages", String.valueOf(paging[4]));
        set.put("total", String.valueOf(media.size()));
        set.put("title", album.title);
        return reply("photoset", set);
    }

    private Map<String, Object> getNotInSet(Map<String, String> params) throws FlickrError {
        List<Media> media = new ArrayList<Media>();
        Long minUpload = date(params.get("min_upload_date"));
        Long maxUpload = date(params.get("max_upload_date"));
        Long minTaken = date(params.get("min_taken_date"));
        Long maxTaken = date(params.get("max_taken_date"));
        for (Media m : filterMedia(loose, params)) {
            Long taken = date(m.dateTaken);
            if (minUpload != null && m.uploaded < minUpload
                    || maxUpload != null && m.uploaded > maxUpload
                    || minTaken != null && taken < minTaken
                    || maxTaken != null && taken > maxTaken) {
                continue;
            }
            media.add(m);
        }
        int[] paging = paging(params, 100, 500, media.size(), true);
        Set<String> extras = extras(params);
        List<Object> photos = new ArrayList<Object>();
        for (Media m : media.subList(paging[2], paging[3])) {
            photos.add(photo(m, extras, true));
        }
        Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("page", paging[0]);
        list.put("pages", paging[4]);
        list.put("perpage", paging[1]);
        list.put("total", String.valueOf(media.size()));
        list.put("photo", photos);
        return reply("photos", list);
    }

    private Map<String, Object> getSizes(Map<String, String> params) throws FlickrError {
        Media media = mediaById.get(params.get("photo_id"));
        if (media == null) {
            throw new FlickrError(1, "Photo not found");
        }
        List<Object> sizes = new ArrayList<Object>();
        for (Object[] spec : SIZES) {
            int[] size = sizeOf(media, spec);
            if (size != null) {
                sizes.add(size((String) spec[2], size, imageUrl(media, (String) spec[1]),
                        pageUrl(media, (String) spec[0]), "photo"));
            }
        }
        sizes.add(size("Original", new int[]{media.info.width, media.info.height},
                imageUrl(media, "o"), pageUrl(media, "o"), "photo"));
        if (media.video) {
            for (Object[] spec : VIDEO_SIZES) {
                int[] size = fit(media.info.width, media.info.height, (Integer) spec[2]);
                sizes.add(size((String) spec[0], size, BASE_URL + "/photos/" + userId + "/"
                        + media.id + "/play/" + spec[1] + "/" + media.secret + "/",
                        pageUrl(media, (String) spec[1]), "video"));
            }
        }
        Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("canblog", 0);
        list.put("canprint", 0);
        list.put("candownload", 1);
        list.put("size", sizes);
        return reply("sizes", list);
    }

    private static Map<String, Object> size(String label, int[] size, String source, String url,
            String media) {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("label", label);
        entry.put("width", size[0]);
        entry.put("height", size[1]);
        entry.put("source", source);
        entry.put("url", url);
        entry.put("media", media);
        return entry;
    }

    /** A photo element with the extras asked for. */
    private Map<String, Object> photo(Media m, Set<String> extras, boolean withOwner) {
        Map<String, Object> photo = new LinkedHashMap<String, Object>();
        photo.put("id", m.id);
        if (withOwner) {
            photo.put("owner", userId);
        }
        photo.put("secret", m.secret);
        photo.put("server", m.server);
        photo.put("farm", m.farm);
        photo.put("title", m.title);
        // Every photo is reported as public and not restricted to friends or family, whatever
        // privacy Flickr would hold for it.
        photo.put("ispublic", 1);
        photo.put("isfriend", 0);
        photo.put("isfamily", 0);
        // The description, license, tags, machine tags and views extras are fixed empty or zero
        // values in this stub, unlike Flickr, which gives each photo's own.
        if (extras.contains("description")) {
            photo.put("description", content(""));
        }
        if (extras.contains("license")) {
            photo.put("license", "0");
        }
        if (extras.contains("date_upload")) {
            photo.put("dateupload", String.valueOf(m.uploaded));
        }
        if (extras.contains("date_taken")) {
            photo.put("datetaken", m.dateTaken);
            photo.put("datetakengranularity", "0");
            photo.put("datetakenunknown", m.takenUnknown ? "1" : "0");
        }
        if (extras.contains("owner_name")) {
            photo.put("ownername", userName);
        }
        if (extras.contains("icon_server")) {
            photo.put("iconserver", "0");
            photo.put("iconfarm", 0);
        }
        if (extras.contains("original_format")) {
            photo.put("originalsecret", m.originalSecret);
            photo.put("originalformat", m.format);
        }
        if (extras.contains("last_update")) {
            photo.put("lastupdate", String.valueOf(m.lastUpdate));
        }
        if (extras.contains("geo")) {
            boolean geo = m.info.latitude != null && m.info.longitude != null;
            photo.put("latitude", geo ? (Object) coordinate(m.info.latitude) : "0");
            photo.put("longitude", geo ? (Object) coordinate(m.info.longitude) : "0");
            // A geotagged photo always gets accuracy 16 here, whereas Flickr reports the accuracy
            // stored with the photo's location.
            photo.put("accuracy", geo ? "16" : "0");
            photo.put("context", 0);
        }
        if (extras.contains("tags")) {
            photo.put("tags", "");
        }
        if (extras.contains("machine_tags")) {
            photo.put("machine_tags", "");
        }
        if (extras.contains("o_dims")) {
            photo.put("o_width", String.valueOf(m.info.width));
            photo.put("o_height", String.valueOf(m.info.height));
        }
        if (extras.contains("views")) {
            photo.put("views", "0");
        }
        if (extras.contains("media")) {
            photo.put("media", m.video ? "video" : "photo");
            photo.put("media_status", "ready");
        }
        for (Object[] spec : SIZES) {
            int[] size = sizeOf(m, spec);
            if (size != null && extras.contains("url_" + spec[0])) {
                photo.put("url_" + spec[0], imageUrl(m, (String) spec[1]));
                photo.put("height_" + spec[0], size[1]);
                photo.put("width_" + spec[0], size[0]);
            }
        }
        if (extras.contains("url_o")) {
            photo.put("url_o", imageUrl(m, "o"));
            photo.put("height_o", m.info.height);
            photo.put("width_o", m.info.width);
        }
        return photo;
    }

    /** A coordinate as Flickr gives it: a number with at most 6 decimals. */
    private static Number coordinate(double value) {
        return new java.math.BigDecimal(value).setScale(6, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    /** Width and height of a size of a photo, or null when the photo has no such size. */
    private static int[] sizeOf(Media media, Object[] spec) {
        int box = (Integer) spec[3];
        if ((Boolean) spec[4]) {
            return new int[]{box, box};
        }
        if (!(Boolean) spec[5] && Math.max(media.info.width, media.info.height) <= box) {
            return null;
        }
        return fit(media.info.width, media.info.height, box);
    }

    /** Scaled down (never up) so that the longest side is at most box. */
    private static int[] fit(int width, int height, int box) {
        double scale = Math.min(1.0, (double) box / Math.max(width, height));
        return new int[]{Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))};
    }

    private String imageUrl(Media media, String suffix) {
        if ("o".equals(suffix)) {
            return BASE_URL + "/static/" + media.server + "/" + media.id + "_"
                    + media.originalSecret + "_o." + media.format;
        }
        return BASE_URL + "/static/" + media.server + "/" + media.id + "_" + media.secret
                + (suffix.isEmpty() ? "" : "_" + suffix) + ".jpg";
    }

    private String pageUrl(Media media, String size) {
        return BASE_URL + "/photos/" + userId + "/" + media.id + "/sizes/" + size + "/";
    }

    private static List<Media> filterMedia(List<Media> media, Map<String, String> params) {
        String kind = params.get("media");
        if (kind == null || "all".equals(kind)) {
            return media;
        }
        List<Media> kept = new ArrayList<Media>();
        for (Media m : media) {
            if (m.video == "videos".equals(kind)) {
                kept.add(m);
            }
        }
        return kept;
    }

    private static Set<String> extras(Map<String, String> params) {
        Set<String> extras = new HashSet<String>();
        String list = params.get("extras");
        if (list != null) {
            for (String extra : list.split("[, ]+")) {
                extras.add(extra.trim().toLowerCase(Locale.US));
            }
        }
        return extras;
    }

    /**
     * Page, per page, first and end index, and page count for a list of total items.
     *
     * @param paged false to give everything on one page (methods whose paging is optional)
     */
    private static int[] paging(Map<String, String> params, int perPageDefault, int perPageMax,
            int total, boolean paged) {
        int perPage = paged ? number(params.get("per_page"), perPageDefault) : Math.max(total, 1);
        if (perPage < 1) {
            perPage = perPageDefault;
        }
        perPage = paged ? Math.min(perPage, perPageMax) : perPage;
        int page = Math.max(1, number(params.get("page"), 1));
        int pages = (total + perPage - 1) / perPage;
        long first = Math.min((long) (page - 1) * perPage, total);
        int end = (int) Math.min(first + perPage, total);
        return new int[]{page, perPage, (int) first, end, pages};
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A unix time or a "yyyy-MM-dd HH:mm:ss" date as seconds, or null. */
    private static Long date(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.matches("[0-9]+")) {
            return Long.parseLong(value);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)
                    .getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }

    private static Map<String, Object> content(String text) {
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("_content", text);
        return content;
    }

    private static Map<String, Object> reply(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put(key, value);
        return reply;
    }

    // ---- image and video bytes ----

    private void media(HttpExchange exchange, boolean head, String path) throws IOException {
        Media media;
        String suffix = null;
        boolean play = false;
        synchronized (this) {
            scan(false);
            Matcher image = STATIC_PATH.matcher(path);
            Matcher video = PLAY_PATH.matcher(path);
            if (image.matches()) {
                media = mediaById.get(image.group(2));
                suffix = image.group(4) == null ? "" : image.group(4);
                boolean original = "o".equals(suffix);
                if (media != null && (!media.server.equals(image.group(1))
                        || !(original ? media.originalSecret : media.secret).equals(image.group(3))
                        || !(original ? media.format : "jpg").equals(image.group(5)))) {
                    media = null;
                }
            } else if (video.matches()) {
                media = mediaById.get(video.group(2));
                play = true;
                if (media != null && (!media.video || !userId.equals(video.group(1))
                        || !media.secret.equals(video.group(4)))) {
                    media = null;
                }
            } else {
                media = null;
            }
        }
        if (media == null) {
            sendText(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }

        byte[] bytes;
        String type = "image/jpeg";
        if (play) {
            bytes = Files.readAllBytes(media.file.toPath());
            type = "video/" + ("mov".equals(extension(media.file.getName())) ? "quicktime" : "mp4");
        } else if ("o".equals(suffix) && !media.video) {
            bytes = Files.readAllBytes(media.file.toPath());
            type = "image/" + ("jpg".equals(media.format) ? "jpeg" : media.format);
        } else {
            BufferedImage source = media.video ? DropboxServer.videoPoster(media.file)
                    : ImageIO.read(media.file);
            if (source == null) {
                sendText(exchange, 415, "text/plain", "Cannot read " + path);
                return;
            }
            Object[] spec = null;
            for (Object[] s : SIZES) {
                if (s[1].equals(suffix)) {
                    spec = s;
                }
            }
            int[] size = spec == null ? null : sizeOf(media, spec);
            if (spec == null && !"o".equals(suffix) || spec != null && size == null) {
                sendText(exchange, 404, "text/plain", "No such size: " + path);
                return;
            }
            BufferedImage scaled;
            if (spec == null) {
                scaled = DropboxServer.scaleToFit(source, source.getWidth(), source.getHeight());
            } else if ((Boolean) spec[4]) {
                scaled = square(source, size[0]);
            } else {
                scaled = DropboxServer.scaleToFit(source, size[0], size[1]);
            }
            bytes = DropboxServer.encode(scaled, "jpeg");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The middle square of the image, scaled to side x side. */
    private static BufferedImage square(BufferedImage source, int side) {
        int crop = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - crop) / 2;
        int y = (source.getHeight() - crop) / 2;
        BufferedImage square = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = square.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, side, side, x, y, x + crop, y + crop, null);
        g.dispose();
        return square;
    }

    // ---- EXIF ----

    /** Reads DateTimeOriginal and the GPS position from a JPEG's EXIF block, if it has one. */
    private static void readExif(File file, Info info) throws IOException {
        byte[] data = DropboxServer.readAll(new FileInputStream(file), 256 * 1024);
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            return;
        }
        int p = 2;
        while (p + 4 <= data.length && (data[p] & 0xff) == 0xff) {
            int marker = data[p + 1] & 0xff;
            if (marker == 0xd9 || marker == 0xda) {
                return;
            }
            int length = (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
            if (marker == 0xe1 && p + 10 <= data.length
                    && new String(data, p + 4, 6, StandardCharsets.ISO_8859_1)
                    .equals("Exif\0\0")) {
                try {
                    readTiff(data, p + 10, Math.min(data.length, p + 2 + length), info);
                } catch (RuntimeException e) {
                    // A damaged EXIF block: the file keeps no EXIF values.
                }
                return;
            }
            p += 2 + length;
        }
    }

    private static void readTiff(byte[] data, int base, int end, Info info) {
        boolean little = data[base] == 'I';
        Map<Integer, int[]> ifd0 = readIfd(data, base, base + u32(data, base + 4, little), end,
                little);
        int[] exifPointer = ifd0.get(0x8769);
        if (exifPointer != null) {
            Map<Integer, int[]> exif = readIfd(data, base,
                    base + u32(data, exifPointer[2], little), end, little);
            String taken = ascii(data, base, exif.get(0x9003), little);
            if (taken == null) {
                taken = ascii(data, base, exif.get(0x9004), little);
            }
            if (taken != null && taken.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
                info.dateTaken = taken.substring(0, 10).replace(':', '-') + taken.substring(10);
            }
        }
        int[] gpsPointer = ifd0.get(0x8825);
        if (gpsPointer != null) {
            Map<Integer, int[]> gps = readIfd(data, base, base + u32(data, gpsPointer[2], little),
                    end, little);
            Double latitude = degrees(data, base, gps.get(2), little);
            Double longitude = degrees(data, base, gps.get(4), little);
            String latitudeRef = ascii(data, base, gps.get(1), little);
            String longitudeRef = ascii(data, base, gps.get(3), little);
            if (latitude != null && longitude != null) {
                info.latitude = "S".equals(latitudeRef) ? -latitude : latitude;
                info.longitude = "W".equals(longitudeRef) ? -longitude : longitude;
            }
        }
    }

    /** Tag to {type, count, position of the value or offset field}. */
    private static Map<Integer, int[]> readIfd(byte[] data, int base, int start, int end,
            boolean little) {
        Map<Integer, int[]> entries = new HashMap<Integer, int[]>();
        int count = u16(data, start, little);
        for (int i = 0; i < count; i++) {
            int entry = start + 2 + 12 * i;
            if (entry + 12 > end) {
                break;
            }
            entries.put(u16(data, entry, little), new int[]{u16(data, entry + 2, little),
                    u32(data, entry + 4, little), entry + 8});
        }
        return entries;
    }

    /** Where an entry's value is: in the entry when it fits in 4 bytes, else at its offset. */
    private static int valueAt(byte[] data, int base, int[] entry, int unit, boolean little) {
        return entry[1] * unit <= 4 ? entry[2] : base + u32(data, entry[2], little);
    }

    private static String ascii(byte[] data, int base, int[] entry, boolean little) {
        if (entry == null || entry[0] != 2) {
            return null;
        }
        int at = valueAt(data, base, entry, 1, little);
        String s = new String(data, at, entry[1], StandardCharsets.ISO_8859_1);
        int nul = s.indexOf('\0');
        return (nul < 0 ? s : s.substring(0, nul)).trim();
    }

    /** Degrees from three rationals (degrees, minutes, seconds). */
    private static Double degrees(byte[] data, int base, int[] entry, boolean little) {
        if (entry == null || entry[0] != 5 || entry[1] < 3) {
            return null;
        }
        int at = valueAt(data, base, entry, 8, little);
        double value = 0;
        double unit = 1;
        for (int i = 0; i < 3; i++) {
            long numerator = u32(data, at + 8 * i, little) & 0xffffffffL;
            long denominator = u32(data, at + 8 * i + 4, little) & 0xffffffffL;
            if (denominator != 0) {
                value += (double) numerator / denominator / unit;
            }
            unit *= 60;
        }
        return value;
    }

    private static int u16(byte[] data, int at, boolean little) {
        return little ? (data[at] & 0xff) | (data[at + 1] & 0xff) << 8
                : (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
    }

    private static int u32(byte[] data, int at, boolean little) {
        return little ? u16(data, at, true) | u16(data, at + 2, true) << 16
                : u16(data, at, false) << 16 | u16(data, at + 2, false);
    }

    // ---- plumbing ----

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Stable digits derived from a text, for ids. */
    private static String digits(String text, int count) {
        long value = hash(text) & Long.MAX_VALUE;
        StringBuilder digits = new StringBuilder(Long.toString(value));
        while (digits.length() < count) {
            digits.append(Long.toString(hash(text + digits) & Long.MAX_VALUE));
        }
        return digits.substring(0, count);
    }

    private static String hex(String text, int count) {
        return String.format(Locale.US, "%016x", hash(text)).substring(0, count);
    }

    private static long hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = value << 8 | digest[i] & 0xff;
            }
            return value;
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
