/*
 * Replacement for the Facebook Graph API at https://graph.facebook.com, for the tests and the
 * start. It serves a folder: "albums/<name>/" holds the user's albums (their images),
 * "photos_of_you/" the photos the user is tagged in, "videos/" the videos the user uploaded and
 * "videos_of_you/" (optional) the videos the user is tagged in. It answers /me/albums,
 * /<album>/photos (cursor paging), /me/photos and /me/videos (time paging with since/until),
 * /<id> for any object, and serves the images (scaled JPEGs) and videos it links to. The
 * access_token parameter is checked. Answers are computed from the folder at each request.
 */
package com.ralreria.gallerynext.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralreria.gallerynext.host.PicasaServer.JsonObjectBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each request is routed by its path: /media requests go to serveMedia without any token check,
 * while every other request must carry the one token given to the constructor and be a GET before
 * handle dispatches it. Every listing is rebuilt by walking the folder through albums, albumPhotos
 * and items, whose ids come from stableId of an album name or relative path, so ids stay the same
 * between requests while the items follow the folder's current contents. page does no sorting
 * itself; it slices the list it is given, which comes already ordered by ORDER. Its cursors encode
 * an item's time and id, so a cursor marks a place in that order rather than an index. Any
 * IllegalArgumentException thrown inside handle becomes a Graph-style JSON error with code 100.
 */
public class GraphServer implements HttpHandler {

    static final String HOST = "graph.facebook.com";
    private static final String BASE = "https://" + HOST;
    private static final int DEFAULT_LIMIT = 25;
    /** Longest sides of the smaller renditions listed in a photo's images. */
    private static final int[] IMAGE_SIDES = {960, 720, 480, 320, 130};
    private static final int PICTURE_SIDE = 130;
    /** Video renditions: the format filters' boxes. */
    private static final int[] FORMAT_SIDES = {130, 480};

    private final File mFolder;
    private final String mToken;

    /**
     * Serves the folder to the holder of the access token and registers itself on the host
     * network.
     */
    public GraphServer(File folder, String token) {
        mFolder = folder;
        mToken = token;
        HostNetwork.start();
        HostNetwork.register(HOST, this);
    }

    /** A photo, video or album: a file or folder with its id and time. */
    private static final class Item {
        final long id;
        final File file;
        final boolean video;
        final Item album;
        final long time;

        Item(long id, File file, boolean video, Item album, long time) {
            this.id = id;
            this.file = file;
            this.video = video;
            this.album = album;
            this.time = time;
        }

        boolean isAlbum() {
            return file.isDirectory();
        }
    }

    /** Newest first, then by id, as the Graph lists edges. */
    private static final Comparator<Item> ORDER = new Comparator<Item>() {
        @Override
        public int compare(Item a, Item b) {
            int c = Long.compare(b.time, a.time);
            return c != 0 ? c : Long.compare(b.id, a.id);
        }
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        if (parts[0].equals("media")) {
            serveMedia(exchange, parts);
            return;
        }
        Map<String, String> query = HostNetwork.query(exchange);
        String token = query.get("access_token");
        if (token == null || token.isEmpty()) {
            error(exchange, "An active access token must be used to query information about the "
                    + "current user.", "OAuthException", 2500);
            return;
        }
        if (!token.equals(mToken)) {
            error(exchange, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        // Only GET is answered here; the Graph API also accepts POST on edges such as /me/photos
        // to create objects, which this stub refuses with error code 3.
        if (!exchange.getRequestMethod().equals("GET")) {
            error(exchange, "(#3) Application does not have the capability to make this API call.",
                    "OAuthException", 3);
            return;
        }
        String fields = query.get("fields");
        try {
            if (parts.length == 2 && parts[0].equals("me")) {
                String type = query.get("type");
                if (parts[1].equals("albums")) {
                    List<Item> albums = albums();
                    page(exchange, query, albums, fields, false);
                } else if (parts[1].equals("photos") || parts[1].equals("videos")) {
                    boolean video = parts[1].equals("videos");
                    List<Item> items;
                    if (type == null || type.equals("tagged")) {
                        items = items(new File(mFolder, video ? "videos_of_you" : "photos_of_you"),
                                video, null);
                    } else if (type.equals("uploaded")) {
                        items = video ? items(new File(mFolder, "videos"), true, null)
                                : albumPhotos(null);
                    } else {
                        throw new IllegalArgumentException("(#100) type must be one of the "
                                + "following values: tagged, uploaded");
                    }
                    page(exchange, query, items, fields, true);
                } else {
                    unknown(exchange, parts[1]);
                }
                return;
            }
            Item item = parts.length <= 2 ? find(parts[0]) : null;
            if (item == null) {
                unknown(exchange, parts[0]);
            } else if (parts.length == 1) {
                HostNetwork.sendJson(exchange, 200, filter(json(item), fields), false);
            } else if (parts[1].equals("photos") && item.isAlbum()) {
                page(exchange, query, albumPhotos(item), fields, false);
            } else {
                unknown(exchange, parts[1]);
            }
        } catch (IllegalArgumentException e) {
            error(exchange, e.getMessage(), "OAuthException", 100);
        }
    }

    // ---- paging ----

    /**
     * Sends a page of the (ordered) items. Time paging answers since/until and gives next and
     * previous links with until and since; cursor paging answers before/after.
     */
    private void page(HttpExchange exchange, Map<String, String> query, List<Item> all,
            String fields, boolean timePaging) throws IOException {
        int limit = number(query, "limit", DEFAULT_LIMIT);
        if (limit <= 0) {
            throw new IllegalArgumentException("(#100) limit must be positive");
        }
        List<Item> items = new ArrayList<Item>();
        long since = number(query, "since", Long.MIN_VALUE);
        long until = number(query, "until", Long.MAX_VALUE);
        for (Item item : all) {
            long seconds = item.time / 1000;
            if (!timePaging || (seconds >= since && seconds <= until)) {
                items.add(item);
            }
        }
        String after = timePaging ? ("1".equals(query.get("__previous")) ? null
                : query.get("__paging_token")) : query.get("after");
        String before = timePaging ? ("1".equals(query.get("__previous"))
                ? query.get("__paging_token") : null) : query.get("before");
        int from = 0;
        int to = Math.min(items.size(), limit);
        if (after != null) {
            from = position(items, key(after), false);
            to = Math.min(items.size(), from + limit);
        } else if (before != null) {
            to = position(items, key(before), true);
            from = Math.max(0, to - limit);
        }
        JsonArray data = new JsonArray();
        for (Item item : items.subList(from, to)) {
            data.add(filter(json(item), fields));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        if (from < to) {
            Item first = items.get(from);
            Item last = items.get(to - 1);
            JsonObject paging = new JsonObject();
            if (timePaging) {
                paging.addProperty("previous", link(exchange, query,
                        new String[] {"since", "until", "__paging_token", "__previous"},
                        "since", String.valueOf(first.time / 1000),
                        "__paging_token", cursor(first), "__previous", "1"));
                if (to < items.size()) {
                    paging.addProperty("next", link(exchange, query,
                            new String[] {"until", "__paging_token", "__previous"},
                            "until", String.valueOf(last.time / 1000),
                            "__paging_token", cursor(last)));
                }
            } else {
                JsonObject cursors = new JsonObject();
                cursors.addProperty("before", cursor(first));
                cursors.addProperty("after", cursor(last));
                paging.add("cursors", cursors);
                if (from > 0) {
                    paging.addProperty("previous", link(exchange, query,
                            new String[] {"before", "after"}, "before", cursor(first)));
                }
                if (to < items.size()) {
                    paging.addProperty("next", link(exchange, query,
                            new String[] {"before", "after"}, "after", cursor(last)));
                }
            }
            body.add("paging", paging);
        }
        HostNetwork.sendJson(exchange, 200, body, false);
    }

    /**
     * The index of the first item after the key's place in the order, or (before) of the first
     * item at or after it.
     */
    private static int position(List<Item> items, Item key, boolean before) {
        for (int i = 0; i < items.size(); i++) {
            int c = ORDER.compare(items.get(i), key);
            if (before ? c >= 0 : c > 0) {
                return i;
            }
        }
        return items.size();
    }

    /** An opaque cursor: the item's place in the order (time and id). */
    private static String cursor(Item item) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                (item.time + ":" + item.id).getBytes(StandardCharsets.UTF_8));
    }

    private static Item key(String cursor) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(cursor.trim()),
                    StandardCharsets.UTF_8).split(":");
            return new Item(Long.parseLong(parts[1]), new File(""), false, null,
                    Long.parseLong(parts[0]));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("(#100) Invalid cursor: " + cursor);
        }
    }

    /** The request's own URL without the named parameters, with the given ones added. */
    private static String link(HttpExchange exchange, Map<String, String> query, String[] drop,
            String... add) {
        Map<String, String> params = new LinkedHashMap<String, String>(query);
        for (String name : drop) {
            params.remove(name);
        }
        for (int i = 0; i < add.length; i += 2) {
            params.put(add[i], add[i + 1]);
        }
        StringBuilder url = new StringBuilder(BASE).append(exchange.getRequestURI().getRawPath());
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(HostNetwork.encode(param.getKey())).append('=')
                    .append(HostNetwork.encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static long number(Map<String, String> query, String name, long otherwise) {
        String value = query.get(name);
        if (value == null) {
            return otherwise;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("(#100) " + name + " must be a number");
        }
    }

    private static int number(Map<String, String> query, String name, int otherwise) {
        return (int) Math.min(Integer.MAX_VALUE, number(query, name, (long) otherwise));
    }

    // ---- JSON of the objects ----

    private JsonObject json(Item item) throws IOException {
        if (item.isAlbum()) {
            List<Item> photos = albumPhotos(item);
            long created = item.file.lastModified();
            for (Item photo : photos) {
                created = Math.min(created, photo.time);
            }
            return new JsonObjectBuilder()
                    .put("id", String.valueOf(item.id))
                    .put("name", item.file.getName())
                    .put("count", photos.size())
                    .put("type", "normal")
                    .put("created_time", time(created))
                    .put("updated_time", time(item.time))
                    .put("link", "https://www.facebook.com/album.php?fbid=" + item.id)
                    .get();
        }
        int[] size = HostNetwork.Media.size(item.file);
        String media = BASE + "/media/" + item.id + "/";
        String jpegName = HostNetwork.segment(item.video ? item.file.getName() + ".jpg"
                : item.file.getName());
        JsonObjectBuilder json = new JsonObjectBuilder()
                .put("id", String.valueOf(item.id))
                .put("created_time", time(item.time))
                .put("updated_time", time(item.time));
        if (item.album != null) {
            json.put("album", new JsonObjectBuilder().put("id", String.valueOf(item.album.id))
                    .put("name", item.album.file.getName()).get());
        }
        if (item.video) {
            json.put("source", media + "v/" + HostNetwork.segment(item.file.getName()));
            json.put("picture", media + "s" + PICTURE_SIDE + "/" + jpegName);
            JsonArray format = new JsonArray();
            for (int side : FORMAT_SIDES) {
                if (Math.max(size[0], size[1]) > side) {
                    int[] fitted = HostNetwork.Media.fit(size, side);
                    format.add(new JsonObjectBuilder()
                            .put("filter", side + "x" + side)
                            .put("picture", media + "s" + side + "/" + jpegName)
                            .put("width", fitted[0])
                            .put("height", fitted[1]).get());
                }
            }
            format.add(new JsonObjectBuilder()
                    .put("filter", "native")
                    .put("picture", media + "p/" + jpegName)
                    .put("width", size[0])
                    .put("height", size[1]).get());
            json.put("format", format);
        } else {
            json.put("source", media + "o/" + jpegName);
            json.put("picture", media + "s" + PICTURE_SIDE + "/" + jpegName);
            json.put("width", size[0]);
            json.put("height", size[1]);
            JsonArray images = new JsonArray();
            images.add(new JsonObjectBuilder().put("height", size[1]).put("width", size[0])
                    .put("source", media + "o/" + jpegName).get());
            for (int side : IMAGE_SIDES) {
                if (Math.max(size[0], size[1]) > side) {
                    int[] fitted = HostNetwork.Media.fit(size, side);
                    images.add(new JsonObjectBuilder().put("height", fitted[1])
                            .put("width", fitted[0])
                            .put("source", media + "s" + side + "/" + jpegName).get());
                }
            }
            json.put("images", images);
            json.put("link", "https://www.facebook.com/photo.php?fbid=" + item.id);
        }
        double[] position = HostNetwork.Media.latLong(item.file);
        if (position != null) {
            json.put("place", new JsonObjectBuilder()
                    .put("id", String.valueOf(HostNetwork.Media.stableId(
                            "facebook place " + position[0] + "," + position[1])))
                    .put("location", new JsonObjectBuilder()
                            .put("latitude", position[0])
                            .put("longitude", position[1]).get())
                    .get());
        }
        return json.get();
    }

    /** Only the asked fields (and the id) when "fields" is given. */
    private static JsonObject filter(JsonObject object, String fields) {
        // With no fields parameter the whole built object is returned, whereas the Graph API then
        // returns only a default set of fields for photos, videos and albums.
        if (fields == null) {
            return object;
        }
        JsonObject filtered = new JsonObject();
        filtered.add("id", object.get("id"));
        // Names are matched only at the top level, so the Graph API's nested field syntax such as
        // images{source} finds no key here and that field is left out.
        for (String field : fields.split(",")) {
            JsonElement value = object.get(field.trim());
            if (value != null) {
                filtered.add(field.trim(), value);
            }
        }
        return filtered;
    }

    // ---- the folder ----

    private List<Item> albums() {
        List<Item> albums = new ArrayList<Item>();
        for (File folder : HostNetwork.Media.folders(new File(mFolder, "albums"))) {
            long updated = folder.lastModified();
            for (File f : HostNetwork.Media.list(folder)) {
                updated = Math.max(updated, f.lastModified());
            }
            albums.add(new Item(HostNetwork.Media.stableId("facebook album " + folder.getName()),
                    folder, false, null, updated));
        }
        Collections.sort(albums, ORDER);
        return albums;
    }

    /** The photos of one album, or of all albums when album is null. */
    private List<Item> albumPhotos(Item album) {
        List<Item> photos = new ArrayList<Item>();
        for (Item a : album == null ? albums() : Collections.singletonList(album)) {
            photos.addAll(items(a.file, false, a));
        }
        Collections.sort(photos, ORDER);
        return photos;
    }

    /** The images (or videos) of a folder, newest first. */
    private List<Item> items(File folder, boolean video, Item album) {
        List<Item> items = new ArrayList<Item>();
        for (File f : HostNetwork.Media.list(folder)) {
            if (HostNetwork.Media.isVideo(f) == video) {
                String relative = mFolder.toURI().relativize(f.toURI()).getPath();
                items.add(new Item(HostNetwork.Media.stableId("facebook " + relative), f, video,
                        album, f.lastModified()));
            }
        }
        Collections.sort(items, ORDER);
        return items;
    }

    private Item find(String id) {
        List<Item> all = new ArrayList<Item>(albums());
        all.addAll(albumPhotos(null));
        all.addAll(items(new File(mFolder, "photos_of_you"), false, null));
        all.addAll(items(new File(mFolder, "videos"), true, null));
        all.addAll(items(new File(mFolder, "videos_of_you"), true, null));
        for (Item item : all) {
            if (String.valueOf(item.id).equals(id)) {
                return item;
            }
        }
        return null;
    }

    // ---- media ----

    private void serveMedia(HttpExchange exchange, String[] parts) throws IOException {
        // /media/<id>/<o|v|p|sN>/<name>
        Item item = parts.length == 4 ? find(parts[1]) : null;
        if (item == null || item.isAlbum()) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        String spec = parts[2];
        if (spec.equals(item.video ? "v" : "o")) {
            HostNetwork.sendFile(exchange, item.file,
                    HostNetwork.Media.mimeType(item.file.getName()));
            return;
        }
        int side = -1;
        if (spec.equals("p") && item.video) {
            side = 0;
        } else if (spec.startsWith("s")) {
            try {
                side = Integer.parseInt(spec.substring(1));
            } catch (NumberFormatException e) {
                side = -1;
            }
        }
        if (side < 0 || (side == 0 && !item.video)) {
            HostNetwork.sendText(exchange, 404, "Not found");
            return;
        }
        HostNetwork.send(exchange, 200, "image/jpeg", HostNetwork.Media.jpeg(item.file, side));
    }

    // ---- answers ----

    private static void unknown(HttpExchange exchange, String name) throws IOException {
        error(exchange, "Unsupported get request. Object with ID '" + name + "' does not exist, "
                + "cannot be loaded due to missing permissions, or does not support this "
                + "operation.", "GraphMethodException", 100);
    }

    private static void error(HttpExchange exchange, String message, String type, int code)
            throws IOException {
        JsonObject error = new JsonObjectBuilder().put("message", message).put("type", type)
                .put("code", code).get();
        JsonObject body = new JsonObject();
        body.add("error", error);
        HostNetwork.sendJson(exchange, 400, body, false);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
