/*
 * Replacement for the Picasa Web Albums data API (GData version 2, JSON) at
 * https://picasaweb.google.com, for the tests and the start: it serves a folder, each sub-folder
 * an album and each image or video file in it an entry, and answers what the app asks (album list,
 * album feed with paging, a photo's feed with a fresh video link, delete), checking the
 * "GoogleLogin auth=" token. The image and video URLs it hands out point back at it. Answers are
 * computed from the folder at each request.
 */
package com.ralreria.gallerynext.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PicasaServer implements HttpHandler {

    static final String HOST = "picasaweb.google.com";
    private static final String BASE = "https://" + HOST;
    private static final String FEED = "/data/feed/api/user/";
    private static final String ENTRY = "/data/entry/api/user/";
    /** Video links stay valid this long, as Google's expiring video links did. */
    private static final long VIDEO_LINK_SECONDS = 3 * 60 * 60;
    private static final int DEFAULT_MAX_RESULTS = 1000;
    private static final String[] DEFAULT_THUMBSIZES = {"72", "144", "288"};

    private final File mFolder;
    private final String mUser;
    private final String mToken;
    private final byte[] mLinkKey = new byte[16];

    /**
     * Serves the folder as the albums of the account (e.g. "someone@gmail.com") whose lh2 token is
     * the given one, and registers itself on the host network.
     */
    public PicasaServer(File folder, String user, String token) {
        mFolder = folder;
        mUser = user;
        mToken = token;
        new SecureRandom().nextBytes(mLinkKey);
        HostNetwork.start();
        HostNetwork.register(HOST, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/media/") || path.startsWith("/video/")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                HostNetwork.sendText(exchange, 405, "Method not allowed");
                return;
            }
            serveMedia(exchange, path);
            return;
        }
        boolean feed = path.startsWith(FEED);
        if (!feed && !path.startsWith(ENTRY)) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the "GoogleLogin auth=" form with this one token is accepted, and every feed and
        // entry request without it gets 401 here. The web albums also answered requests without
        // authorization, returning the account's public albums, and they took other authorization
        // schemes.
        if (auth == null || !auth.startsWith("GoogleLogin auth=")) {
            HostNetwork.sendText(exchange, 401, "Authorization required");
            return;
        }
        if (!auth.substring("GoogleLogin auth=".length()).trim().equals(mToken)) {
            HostNetwork.sendText(exchange, 403, "Token invalid");
            return;
        }
        // user/<u>[/albumid/<a>[/photoid/<p>]]
        String[] parts = path.substring((feed ? FEED : ENTRY).length()).split("/");
        if (!isUser(parts[0]) || (parts.length != 1 && parts.length != 3 && parts.length != 5)
                || (parts.length >= 3 && !parts[1].equals("albumid"))
                || (parts.length == 5 && !parts[3].equals("photoid"))) {
            HostNetwork.sendText(exchange, 404, "Unknown user or resource");
            return;
        }
        Map<String, String> query = HostNetwork.query(exchange);
        boolean pretty = "true".equals(query.get("prettyprint"));
        if (method.equals("DELETE")) {
            if (parts.length != 5 || feed) {
                HostNetwork.sendText(exchange, 405, "Method not allowed");
            } else {
                delete(exchange, parts[2], parts[4]);
            }
            return;
        }
        // Besides DELETE of a photo entry, only GET and HEAD are served. Uploads (POST to an album
        // feed) and edits (PUT of an entry), which the web albums accepted, get 405 here.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            HostNetwork.sendText(exchange, 405, "Method not allowed");
            return;
        }
        if (!feed && parts.length != 5) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        Options options;
        try {
            options = new Options(query);
        } catch (NumberFormatException e) {
            HostNetwork.sendText(exchange, 400, "Invalid request: " + e.getMessage());
            return;
        }
        if (parts.length == 1) {
            String kind = query.get("kind");
            // Only kind=album is accepted on the user feed. The web albums also took other kinds
            // there, such as photo for the account's recent photos, tag or comment, which get 400
            // here.
            if (kind != null && !kind.equals("album")) {
                HostNetwork.sendText(exchange, 400, "Invalid kind: " + kind);
                return;
            }
            HostNetwork.sendJson(exchange, 200, userFeed(options), pretty);
            return;
        }
        File album = album(parts[2]);
        if (album == null) {
            HostNetwork.sendText(exchange, 404, "No album found.");
            return;
        }
        if (parts.length == 3) {
            String kind = query.get("kind");
            if (kind != null && !kind.equals("photo")) {
                HostNetwork.sendText(exchange, 400, "Invalid kind: " + kind);
                return;
            }
            HostNetwork.sendJson(exchange, 200, albumFeed(album, options), pretty);
            return;
        }
        File photo = photo(album, parts[4]);
        if (photo == null) {
            HostNetwork.sendText(exchange, 404, "Photo not found");
            return;
        }
        JsonObject entry = photoEntry(album, photo, options);
        JsonObject root = root();
        if (feed) {
            // A photo's feed holds the photo's own fields (and its comments, none here).
            entry.add("id", text(BASE + FEED + canonical() + "/albumid/" + albumId(album)
                    + "/photoid/" + photoId(album, photo)));
            root.add("feed", entry);
        } else {
            root.add("entry", entry);
        }
        HostNetwork.sendJson(exchange, 200, root, pretty);
    }

    // ---- feeds ----

    private JsonObject userFeed(Options options) throws IOException {
        List<File> albums = HostNetwork.Media.folders(mFolder);
        final Map<File, Long> updated = new java.util.HashMap<File, Long>();
        for (File album : albums) {
            updated.put(album, albumUpdated(album));
        }
        // newest album first, as the web albums listed them
        Collections.sort(albums, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(updated.get(b), updated.get(a));
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        JsonObject feed = new JsonObject();
        feed.add("id", text(BASE + FEED + canonical()));
        feed.add("updated", text(time(newest(albums, updated))));
        feed.add("title", text(canonical()));
        feed.add("gphoto$user", text(canonical()));
        feed.add("gphoto$nickname", text(mUser));
        JsonArray entries = new JsonArray();
        for (File album : page(albums, options, feed)) {
            List<File> files = HostNetwork.Media.list(album);
            JsonObject entry = new JsonObject();
            entry.add("id", text(BASE + ENTRY + canonical() + "/albumid/" + albumId(album)));
            entry.add("gphoto$id", text(String.valueOf(albumId(album))));
            entry.add("gphoto$name", text(album.getName()));
            entry.add("title", text(album.getName()));
            entry.add("published", text(time(albumPublished(album, files))));
            entry.add("updated", text(time(updated.get(album))));
            entry.add("gphoto$timestamp", text(String.valueOf(albumPublished(album, files))));
            entry.add("gphoto$numphotos", new JsonObjectBuilder().put("$t", files.size()).get());
            // Every album is reported as "private" here, whatever the folder. The web albums
            // reported each album's own setting (public, private or protected).
            entry.add("gphoto$access", text("private"));
            entry.add("gphoto$user", text(canonical()));
            entries.add(entry);
        }
        if (entries.size() > 0) {
            feed.add("entry", entries);
        }
        JsonObject root = root();
        root.add("feed", feed);
        return root;
    }

    private JsonObject albumFeed(File album, Options options) throws IOException {
        List<File> files = HostNetwork.Media.list(album);
        final Map<File, Long> times = new java.util.HashMap<File, Long>();
        for (File f : files) {
            times.put(f, f.lastModified());
        }
        // album order: oldest first
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(times.get(a), times.get(b));
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        JsonObject feed = new JsonObject();
        feed.add("id", text(BASE + FEED + canonical() + "/albumid/" + albumId(album)));
        feed.add("updated", text(time(albumUpdated(album))));
        feed.add("title", text(album.getName()));
        feed.add("gphoto$id", text(String.valueOf(albumId(album))));
        feed.add("gphoto$name", text(album.getName()));
        feed.add("gphoto$numphotos", new JsonObjectBuilder().put("$t", files.size()).get());
        feed.add("gphoto$user", text(canonical()));
        JsonArray entries = new JsonArray();
        for (File photo : page(files, options, feed)) {
            entries.add(photoEntry(album, photo, options));
        }
        if (entries.size() > 0) {
            feed.add("entry", entries);
        }
        JsonObject root = root();
        root.add("feed", feed);
        return root;
    }

    private JsonObject photoEntry(File album, File photo, Options options) throws IOException {
        long aid = albumId(album);
        long pid = photoId(album, photo);
        int[] size = HostNetwork.Media.size(photo);
        boolean video = HostNetwork.Media.isVideo(photo);
        long time = photo.lastModified();
        String mediaBase = BASE + "/media/" + aid + "/" + pid + "/";
        String jpegName = HostNetwork.segment(video ? photo.getName() + ".jpg"
                : photo.getName());

        JsonObject entry = new JsonObject();
        entry.addProperty("gd$etag", etag(photo));
        entry.add("id", text(BASE + ENTRY + canonical() + "/albumid/" + aid + "/photoid/" + pid));
        entry.add("published", text(time(time)));
        entry.add("updated", text(time(time)));
        entry.add("title", text(photo.getName()));
        entry.add("gphoto$id", text(String.valueOf(pid)));
        entry.add("gphoto$albumid", text(String.valueOf(aid)));
        entry.add("gphoto$width", text(String.valueOf(size[0])));
        entry.add("gphoto$height", text(String.valueOf(size[1])));
        entry.add("gphoto$size", text(String.valueOf(photo.length())));
        entry.add("gphoto$timestamp", text(String.valueOf(time)));
        if (video) {
            entry.add("gphoto$videostatus", text("final"));
        }

        JsonArray contents = new JsonArray();
        int[] contentSize = HostNetwork.Media.fit(size, options.imgmax);
        String spec = options.imgmax > 0 ? "s" + options.imgmax : "d";
        contents.add(new JsonObjectBuilder()
                .put("url", mediaBase + spec + "/" + jpegName)
                .put("height", contentSize[1])
                .put("width", contentSize[0])
                .put("type", video ? "image/jpeg" : HostNetwork.Media.mimeType(photo.getName()))
                .put("medium", "image").get());
        if (video) {
            contents.add(new JsonObjectBuilder()
                    .put("url", videoUrl(aid, pid, photo))
                    .put("height", size[1])
                    .put("width", size[0])
                    .put("type", "video/mpeg4")
                    .put("medium", "video").get());
        }
        JsonArray thumbnails = new JsonArray();
        for (int side : options.thumbsizes) {
            int[] thumb = HostNetwork.Media.fit(size, side);
            thumbnails.add(new JsonObjectBuilder()
                    .put("url", mediaBase + "s" + side + "/" + jpegName)
                    .put("height", thumb[1])
                    .put("width", thumb[0]).get());
        }
        JsonObject group = new JsonObject();
        group.add("media$content", contents);
        group.add("media$thumbnail", thumbnails);
        group.add("media$title", new JsonObjectBuilder().put("$t", photo.getName())
                .put("type", "plain").get());
        // The description is always empty here, where the web albums carried the photo's caption.
        group.add("media$description", new JsonObjectBuilder().put("$t", "")
                .put("type", "plain").get());
        entry.add("media$group", group);

        double[] position = HostNetwork.Media.latLong(photo);
        if (position != null) {
            JsonObject point = new JsonObject();
            point.add("gml$pos", text(position[0] + " " + position[1]));
            JsonObject where = new JsonObject();
            where.add("gml$Point", point);
            entry.add("georss$where", where);
        }
        return entry;
    }

    // ---- delete ----

    private void delete(HttpExchange exchange, String albumId, String photoId) throws IOException {
        File album = album(albumId);
        File photo = album == null ? null : photo(album, photoId);
        if (photo == null) {
            HostNetwork.sendText(exchange, 404, "Photo not found");
            return;
        }
        String match = exchange.getRequestHeaders().getFirst("If-Match");
        if (match == null) {
            HostNetwork.sendText(exchange, 403,
                    "If-Match or If-None-Match header or entry etag attribute required");
            return;
        }
        if (!match.trim().equals("*") && !match.trim().equals(etag(photo))) {
            HostNetwork.sendText(exchange, 412, "Mismatch: etags = [" + etag(photo) + "]");
            return;
        }
        if (!photo.delete()) {
            HostNetwork.sendText(exchange, 500, "Could not delete");
            return;
        }
        HostNetwork.send(exchange, 200, null, new byte[0]);
    }

    // ---- media ----

    private void serveMedia(HttpExchange exchange, String path) throws IOException {
        // /media/<albumid>/<photoid>/<d|sN>/<name> or /video/<albumid>/<photoid>/<name>
        String[] parts = path.substring(1).split("/");
        boolean video = parts[0].equals("video");
        if (parts.length != (video ? 4 : 5)) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        File album = album(parts[1]);
        File photo = album == null ? null : photo(album, parts[2]);
        if (photo == null) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        if (video) {
            Map<String, String> query = HostNetwork.query(exchange);
            String expire = query.get("expire");
            if (!HostNetwork.Media.isVideo(photo) || expire == null
                    || !sign(parts[1] + "/" + parts[2] + "/" + expire).equals(query.get("sig"))) {
                HostNetwork.sendText(exchange, 403, "Forbidden");
                return;
            }
            if (Long.parseLong(expire) < System.currentTimeMillis() / 1000) {
                HostNetwork.sendText(exchange, 403, "Link expired");
                return;
            }
            HostNetwork.sendFile(exchange, photo, HostNetwork.Media.mimeType(photo.getName()));
            return;
        }
        String spec = parts[3];
        if (spec.equals("d") && !HostNetwork.Media.isVideo(photo)) {
            HostNetwork.sendFile(exchange, photo, HostNetwork.Media.mimeType(photo.getName()));
            return;
        }
        int side;
        try {
            side = spec.equals("d") ? 0 : Integer.parseInt(spec.substring(1));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        if (!spec.equals("d") && (!spec.startsWith("s") || side <= 0)) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        HostNetwork.send(exchange, 200, "image/jpeg", HostNetwork.Media.jpeg(photo, side));
    }

    private String videoUrl(long aid, long pid, File photo) {
        long expire = System.currentTimeMillis() / 1000 + VIDEO_LINK_SECONDS;
        return BASE + "/video/" + aid + "/" + pid + "/" + HostNetwork.segment(photo.getName())
                + "?expire=" + expire + "&sig=" + sign(aid + "/" + pid + "/" + expire);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mLinkKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the folder ----

    private boolean isUser(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.equals(canonical()) || lower.equals(mUser.toLowerCase(Locale.US))
                || lower.equals("default");
    }

    /** The user name as the app writes it in URLs. */
    private String canonical() {
        String user = mUser.toLowerCase(Locale.US);
        if (user.contains("@gmail.") || user.contains("@googlemail.")) {
            user = user.substring(0, user.indexOf('@'));
        }
        return user;
    }

    private long albumId(File album) {
        return HostNetwork.Media.stableId("picasa album " + album.getName());
    }

    private long photoId(File album, File photo) {
        return HostNetwork.Media.stableId("picasa photo " + album.getName() + "/"
                + photo.getName());
    }

    private File album(String id) {
        for (File album : HostNetwork.Media.folders(mFolder)) {
            if (String.valueOf(albumId(album)).equals(id)) {
                return album;
            }
        }
        return null;
    }

    private File photo(File album, String id) {
        for (File photo : HostNetwork.Media.list(album)) {
            if (String.valueOf(photoId(album, photo)).equals(id)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * The album changes when a file in it changes or when files are added or removed (which
     * changes the folder's own time).
     */
    private static long albumUpdated(File album) {
        long newest = album.lastModified();
        for (File f : HostNetwork.Media.list(album)) {
            newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }

    private static long albumPublished(File album, List<File> files) {
        long oldest = Long.MAX_VALUE;
        for (File f : files) {
            oldest = Math.min(oldest, f.lastModified());
        }
        return files.isEmpty() ? album.lastModified() : oldest;
    }

    private static long newest(List<File> albums, Map<File, Long> updated) {
        long newest = 0;
        for (File album : albums) {
            newest = Math.max(newest, updated.get(album));
        }
        return newest;
    }

    private static String etag(File photo) {
        return "\"" + Long.toHexString(HostNetwork.Media.stableId(photo.lastModified() + "/"
                + photo.length())) + "\"";
    }

    // ---- JSON ----

    private static JsonObject root() {
        JsonObject root = new JsonObject();
        root.addProperty("version", "1.0");
        root.addProperty("encoding", "UTF-8");
        return root;
    }

    private static JsonObject text(String value) {
        return new JsonObjectBuilder().put("$t", value).get();
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The 1-based start-index/max-results window of the list; writes the openSearch fields.
     */
    private static <T> List<T> page(List<T> all, Options options, JsonObject feed) {
        feed.add("openSearch$totalResults", new JsonObjectBuilder().put("$t", all.size()).get());
        feed.add("openSearch$startIndex", new JsonObjectBuilder()
                .put("$t", options.startIndex).get());
        feed.add("openSearch$itemsPerPage", new JsonObjectBuilder()
                .put("$t", options.maxResults).get());
        int from = Math.min(all.size(), options.startIndex - 1);
        int to = (int) Math.min(all.size(), (long) from + options.maxResults);
        return new ArrayList<T>(all.subList(from, to));
    }

    private static final class Options {
        final int startIndex;
        final int maxResults;
        final int imgmax;
        final List<Integer> thumbsizes = new ArrayList<Integer>();

        Options(Map<String, String> query) {
            startIndex = query.containsKey("start-index")
                    ? Integer.parseInt(query.get("start-index")) : 1;
            maxResults = query.containsKey("max-results")
                    ? Integer.parseInt(query.get("max-results")) : DEFAULT_MAX_RESULTS;
            String max = query.get("imgmax");
            imgmax = max == null || max.equals("d") ? 0 : Integer.parseInt(max.replace("u", ""));
            String[] sizes = query.containsKey("thumbsize") ? query.get("thumbsize").split(",")
                    : DEFAULT_THUMBSIZES;
            for (String size : sizes) {
                // Each size must be a bare positive integer. A "c" (cropped) or "u" (uncropped)
                // suffix, which the web albums accepted on thumbsize, fails to parse and answers
                // 400 here.
                int side = Integer.parseInt(size.trim());
                if (side <= 0) {
                    throw new NumberFormatException("thumbsize " + size);
                }
                thumbsizes.add(side);
            }
            if (startIndex < 1 || maxResults < 0) {
                throw new NumberFormatException("start-index or max-results");
            }
        }
    }

    /** Builds a JSON object in insertion order. */
    static final class JsonObjectBuilder {
        private final JsonObject mObject = new JsonObject();

        JsonObjectBuilder put(String name, Object value) {
            if (value instanceof Number) {
                mObject.add(name, new JsonPrimitive((Number) value));
            } else if (value instanceof Boolean) {
                mObject.add(name, new JsonPrimitive((Boolean) value));
            } else if (value instanceof com.google.gson.JsonElement) {
                mObject.add(name, (com.google.gson.JsonElement) value);
            } else {
                mObject.add(name, new JsonPrimitive(String.valueOf(value)));
            }
            return this;
        }

        JsonObject get() {
            return mObject;
        }
    }
}
