package com.ralreria.route;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;
import android.util.Xml;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds Roku players with SSDP and publishes one route per player. A search (M-SEARCH for
 * "roku:ecp") is sent while the router asks for discovery of gallery or remote playback routes:
 * at once, then every ACTIVE_RESCAN_MS during an active scan or PASSIVE_RESCAN_MS otherwise. Each
 * answer's LOCATION is the player's descriptor URL; the descriptor gives the route's name. A
 * player missing from two searches in a row loses its route. Selecting a route creates a
 * RokuRouteController for that player.
 */
public class RokuRouteProvider extends MediaRouteProvider {
    private static final String LOGTAG = "RokuRouteProvider";

    /**
     * System property with the "host:port" searches are sent to; the SSDP multicast group when
     * unset.
     */
    static final String SSDP_ADDRESS_PROPERTY = "gallerynext.ssdp.address";
    static final String SSDP_DEFAULT_ADDRESS = "239.255.255.250:1900";
    static final String SEARCH_TARGET = "roku:ecp";

    /**
     * Answers are awaited this long after a search (the MX of the request, plus a second).
     */
    private static final int SEARCH_MX_SECONDS = 2;
    private static final int SEARCH_WINDOW_MS = (SEARCH_MX_SECONDS + 1) * 1000;
    private static final int ACTIVE_RESCAN_MS = 10000;
    private static final int PASSIVE_RESCAN_MS = 60000;
    private static final int DESCRIPTOR_TIMEOUT_MS = 5000;
    private static final int MISSED_SEARCHES_TO_DROP = 2;

    private static final String[] CONTROL_ACTIONS = {
            MediaControlIntent.ACTION_PLAY,
            MediaControlIntent.ACTION_GET_STATUS,
            MediaControlIntent.ACTION_PAUSE,
            MediaControlIntent.ACTION_RESUME,
            MediaControlIntent.ACTION_SEEK,
            MediaControlIntent.ACTION_STOP,
    };

    /**
     * A player found by a search.
     */
    static class Player {
        final String id;
        final URL descriptorUrl;
        final String name;
        final String model;
        int missedSearches;

        Player(String id, URL descriptorUrl, String name, String model) {
            this.id = id;
            this.descriptorUrl = descriptorUrl;
            this.name = name;
            this.model = model;
        }
    }

    /**
     * Players by route id; used on the main thread only.
     */
    private final LinkedHashMap<String, Player> players = new LinkedHashMap<String, Player>();
    private Discovery discovery;

    public RokuRouteProvider(Context context) {
        super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        boolean wanted = false;
        if (request != null) {
            MediaRouteSelector selector = request.getSelector();
            wanted = selector.hasControlCategory(LocalMediaServer.GALLERY_ROUTE)
                    || selector.hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        }

        if (!wanted) {
            if (discovery != null) {
                discovery.quit();
                discovery = null;
            }
            return;
        }

        if (discovery == null) {
            discovery = new Discovery(request.isActiveScan());
            discovery.start();
        }
        else {
            discovery.setActiveScan(request.isActiveScan());
        }
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        Player player = players.get(routeId);
        if (player == null)
            return null;
        Device device = new Device(new RemoteDeviceIdentity(player.descriptorUrl));
        return new RokuRouteController(getContext(), new Service(device));
    }

    /**
     * Adds a player that answered, on the main thread, and publishes the routes if it is new.
     */
    void onPlayerFound(Player player) {
        player.missedSearches = 0;
        if (players.put(player.id, player) != player)
            publishRoutes();
    }

    /**
     * Called on the main thread when a search's window has closed, with the players that
     * answered it. Players missing from MISSED_SEARCHES_TO_DROP searches in a row are dropped.
     */
    void onSearchCompleted(Map<String, Player> found) {
        boolean changed = false;
        for (Iterator<Player> it = players.values().iterator(); it.hasNext(); ) {
            Player player = it.next();
            if (found.containsKey(player.id))
                continue;
            player.missedSearches++;
            if (player.missedSearches >= MISSED_SEARCHES_TO_DROP) {
                it.remove();
                changed = true;
            }
        }
        for (Player player : found.values()) {
            player.missedSearches = 0;
            if (players.put(player.id, player) != player)
                changed = true;
        }
        if (changed)
            publishRoutes();
    }

    /**
     * One route per player, taking the gallery's media and remote playback requests.
     */
    private void publishRoutes() {
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (Player player : players.values()) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(LocalMediaServer.GALLERY_ROUTE);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            for (String action : CONTROL_ACTIONS)
                filter.addAction(action);
            builder.addRoute(new MediaRouteDescriptor.Builder(player.id, player.name)
                    .setDescription(player.model)
                    .addControlFilter(filter)
                    .build());
        }
        setDescriptor(builder.build());
    }

    /**
     * Sends searches from its own socket and collects the answers, until quit.
     */
    class Discovery extends Thread {
        private final Object lock = new Object();
        private boolean activeScan;
        private boolean searchNow;
        private volatile boolean quit;
        private DatagramSocket socket;
        /**
         * Players seen before, by descriptor URL, so a descriptor is read once per player.
         */
        private final HashMap<String, Player> known = new HashMap<String, Player>();

        Discovery(boolean activeScan) {
            super("RokuDiscovery");
            setDaemon(true);
            this.activeScan = activeScan;
        }

        /**
         * Turning active scanning on searches at once.
         */
        void setActiveScan(boolean activeScan) {
            synchronized (lock) {
                if (activeScan && !this.activeScan)
                    searchNow = true;
                this.activeScan = activeScan;
                lock.notifyAll();
            }
        }

        void quit() {
            quit = true;
            synchronized (lock) {
                lock.notifyAll();
                if (socket != null)
                    socket.close();
            }
        }

        @Override
        public void run() {
            try {
                DatagramSocket s = new DatagramSocket();
                synchronized (lock) {
                    if (quit) {
                        s.close();
                        return;
                    }
                    socket = s;
                }
                while (!quit) {
                    try {
                        final Map<String, Player> found = search(s);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onSearchCompleted(found);
                            }
                        });
                    }
                    catch (IOException e) {
                        // An unreachable network fails this search only; the next one is tried
                        // after the usual wait.
                        if (!quit)
                            Log.w(LOGTAG, "Search failed", e);
                    }
                    if (quit)
                        break;

                    synchronized (lock) {
                        long end = System.currentTimeMillis() + (activeScan ? ACTIVE_RESCAN_MS : PASSIVE_RESCAN_MS);
                        while (!quit && !searchNow) {
                            long wait = end - System.currentTimeMillis();
                            if (wait <= 0)
                                break;
                            lock.wait(wait);
                        }
                        searchNow = false;
                    }
                }
            }
            catch (Exception e) {
                if (!quit)
                    Log.e(LOGTAG, "Discovery failed", e);
            }
            finally {
                synchronized (lock) {
                    if (socket != null)
                        socket.close();
                }
            }
        }

        /**
         * Sends one M-SEARCH and returns the players that answer within the search window.
         */
        Map<String, Player> search(DatagramSocket s) throws IOException {
            String address = System.getProperty(SSDP_ADDRESS_PROPERTY, SSDP_DEFAULT_ADDRESS);
            int colon = address.lastIndexOf(':');
            String host = address.substring(0, colon);
            int port = Integer.parseInt(address.substring(colon + 1));

            String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + address + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + SEARCH_MX_SECONDS + "\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n"
                    + "\r\n";
            byte[] bytes = request.getBytes(Charset.forName("US-ASCII"));
            s.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));

            LinkedHashMap<String, Player> found = new LinkedHashMap<String, Player>();
            byte[] buffer = new byte[4096];
            long end = System.currentTimeMillis() + SEARCH_WINDOW_MS;
            while (!quit) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    break;
                s.setSoTimeout((int) wait);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                }
                catch (SocketTimeoutException e) {
                    break;
                }
                final Player player = onAnswer(new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), Charset.forName("UTF-8")));
                if (player != null && !found.containsKey(player.id)) {
                    found.put(player.id, player);
                    // Published at once, not at the end of the window.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onPlayerFound(player);
                        }
                    });
                }
            }
            return found;
        }

        /**
         * Runs the work on the main thread unless this discovery has been replaced or quit.
         */
        private void post(final Runnable work) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (discovery == Discovery.this)
                        work.run();
                }
            });
        }

        /**
         * Reads an answer to the search: "HTTP/1.1 200 OK" with ST roku:ecp, a LOCATION and
         * usually a USN, which becomes the route id (the LOCATION when there is none).
         */
        Player onAnswer(String answer) {
            String[] lines = answer.split("\r?\n");
            if (lines.length == 0 || !lines[0].trim().toUpperCase(Locale.US).startsWith("HTTP/1.1 200"))
                return null;
            HashMap<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0)
                    continue;
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US),
                        lines[i].substring(colon + 1).trim());
            }
            String location = headers.get("LOCATION");
            if (!SEARCH_TARGET.equalsIgnoreCase(headers.get("ST")) || location == null || location.length() == 0)
                return null;

            Player player = known.get(location);
            if (player == null) {
                player = readDescriptor(headers.get("USN"), location);
                if (player == null)
                    return null;
                known.put(location, player);
            }
            return player;
        }

        /**
         * Reads the player's name and model from its descriptor. The controller appends ECP
         * paths ("/keypress/Play") to the descriptor URL, so it is kept without a trailing slash.
         */
        Player readDescriptor(String usn, String location) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(location);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(DESCRIPTOR_TIMEOUT_MS);
                conn.setReadTimeout(DESCRIPTOR_TIMEOUT_MS);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(LOGTAG, "Descriptor " + location + " answered " + conn.getResponseCode());
                    return null;
                }

                String friendlyName = null;
                String modelName = null;
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event != XmlPullParser.START_TAG)
                            continue;
                        if ("friendlyName".equals(parser.getName()) && friendlyName == null)
                            friendlyName = parser.nextText().trim();
                        else if ("modelName".equals(parser.getName()) && modelName == null)
                            modelName = parser.nextText().trim();
                    }
                }
                finally {
                    in.close();
                }

                if (friendlyName == null || friendlyName.length() == 0)
                    friendlyName = "Roku";
                if (modelName == null || modelName.length() == 0)
                    modelName = "Roku";

                String base = location;
                while (base.endsWith("/"))
                    base = base.substring(0, base.length() - 1);
                String id = usn != null && usn.length() > 0 ? usn : location;
                return new Player(id, new URL(base), friendlyName, modelName);
            }
            catch (Exception e) {
                Log.w(LOGTAG, "Could not read descriptor " + location, e);
                return null;
            }
            finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
    }
}
