/*
 * Host stand-in: a Roku player on 127.0.0.1, for casting (job 17). It speaks what the app's route
 * provider and RokuRouteController use of a real player:
 * - SSDP: an M-SEARCH for "roku:ecp" (or "ssdp:all") sent to its UDP port gets the answer a Roku
 *   gives: ST roku:ecp, LOCATION of its device descriptor, USN uuid:roku:ecp:<serial>.
 * - The UPnP device descriptor at "/" (friendlyName, modelName, serialNumber, UDN).
 * - ECP: POST /keypress/<key> (Play toggles play/pause, Rev rewinds and plays, Home stops), and
 *   POST /input/<channel> with the "play on Roku" parameters: a=sta starts media u of type t
 *   (p picture, v video, a audio), calling back the app at h; a=sto stops.
 * On a start it fetches u (keeping the bytes), then reports playing by GET
 * http://<h>/state-change/<session>/play; a pause is reported with .../pause; finishPlayback()
 * reports the end with GET http://<h>/event/song/finished. Everything received is recorded for
 * tests to read. It does not decode or show the media.
 */
package com.ralreria.gallerynext.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RokuDevice {
    public static final String SEARCH_TARGET = "roku:ecp";

    public static final String STATE_IDLE = "idle";
    public static final String STATE_PLAYING = "play";
    public static final String STATE_PAUSED = "pause";
    public static final String STATE_STOPPED = "stop";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_ERROR = "error";

    private static final int FETCH_TIMEOUT_MS = 60000;
    /** Callbacks give up waiting for the app's answer after this. */
    private static final int CALLBACK_READ_TIMEOUT_MS = 1000;

    private final String friendlyName;
    private final String serialNumber;

    private HttpServer httpServer;
    private DatagramSocket ssdpSocket;
    private Thread ssdpThread;
    /** Fetches and callbacks run here one at a time, in the order the requests came. */
    private ExecutorService worker;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> keypresses = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    private int searchCount;
    private Map<String, String> lastInput;
    private String state = STATE_IDLE;
    private int session;
    private String callbackHost;
    private String mediaUrl;
    private int mediaStatus;
    private String mediaContentType;
    private byte[] mediaBytes;

    public RokuDevice(String friendlyName) {
        this.friendlyName = friendlyName;
        // The serial is random for each instance, so every run gets a new USN and UDN, unlike a
        // real player, whose serial number belongs to the hardware and stays the same.
        this.serialNumber = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
                .toUpperCase(Locale.US);
    }

    /**
     * Opens the HTTP port and the SSDP port, both on 127.0.0.1 and chosen by the system.
     */
    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RokuDevice-worker");
                t.setDaemon(true);
                return t;
            }
        });

        httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    onHttpRequest(exchange);
                }
                finally {
                    exchange.close();
                }
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RokuDevice-http");
                t.setDaemon(true);
                return t;
            }
        }));
        httpServer.start();

        ssdpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        ssdpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches();
            }
        }, "RokuDevice-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    public synchronized void stop() {
        if (ssdpSocket != null) {
            ssdpSocket.close();
            ssdpSocket = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    /**
     * "127.0.0.1:<port>": the value for the app's "gallerynext.ssdp.address" property.
     */
    public synchronized String getSsdpAddress() {
        return "127.0.0.1:" + ssdpSocket.getLocalPort();
    }

    /**
     * The descriptor URL given as LOCATION, with a trailing slash as a Roku gives it.
     */
    public synchronized String getLocation() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    public String getUsn() {
        return "uuid:roku:ecp:" + serialNumber;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public synchronized int getSearchCount() {
        return searchCount;
    }

    /** Every HTTP request as "METHOD /path?query", in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Keys of POST /keypress/<key>, in order. */
    public List<String> getKeypresses() {
        synchronized (keypresses) {
            return new ArrayList<String>(keypresses);
        }
    }

    /** Paths called back on the app, with " -> <status>" or " -> no answer", in order. */
    public List<String> getCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<String>(callbacks);
        }
    }

    /** Decoded parameters of the last POST /input request, or null. */
    public synchronized Map<String, String> getLastInput() {
        return lastInput == null ? null : new LinkedHashMap<String, String>(lastInput);
    }

    /** One of the STATE_ values. */
    public synchronized String getState() {
        return state;
    }

    /** The u of the last start. */
    public synchronized String getMediaUrl() {
        return mediaUrl;
    }

    /** HTTP status of the last media fetch (0 before it completes, -1 when it failed). */
    public synchronized int getMediaStatus() {
        return mediaStatus;
    }

    public synchronized String getMediaContentType() {
        return mediaContentType;
    }

    /** The body of the last media fetch, or null before it completes. */
    public synchronized byte[] getMediaBytes() {
        return mediaBytes;
    }

    /**
     * The media has played to its end: the app hears /event/song/finished.
     */
    public void finishPlayback() {
        final String host;
        final int callbackSession;
        synchronized (this) {
            if (!STATE_PLAYING.equals(state) && !STATE_PAUSED.equals(state))
                return;
            state = STATE_FINISHED;
            host = callbackHost;
            callbackSession = session;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                callBack(host, callbackSession, "/event/song/finished");
            }
        });
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        DatagramSocket socket;
        synchronized (this) {
            socket = ssdpSocket;
        }
        while (socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            }
            catch (IOException e) {
                return;
            }
            String message = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String[] lines = message.split("\r?\n");
            // Only the request line and the MAN and ST headers are checked here; MX is ignored and
            // the answer is sent at once rather than after a random delay of up to MX seconds, as
            // the SSDP rules ask of a real device.
            if (lines.length == 0 || !lines[0].trim().startsWith("M-SEARCH * HTTP/1.1"))
                continue;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
            }
            String st = headers.get("ST");
            if (!"\"ssdp:discover\"".equals(headers.get("MAN"))
                    || !(SEARCH_TARGET.equals(st) || "ssdp:all".equals(st))) {
                continue;
            }
            String location;
            synchronized (this) {
                if (httpServer == null)
                    return;
                location = getLocation();
            }
            String answer = "HTTP/1.1 200 OK\r\n"
                    + "Cache-Control: max-age=3600\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n"
                    + "Location: " + location + "\r\n"
                    + "USN: " + getUsn() + "\r\n"
                    + "\r\n";
            byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
            try {
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                synchronized (this) {
                    searchCount++;
                }
            }
            catch (SocketException e) {
                return;
            }
            catch (IOException e) {
                // the searcher went away; keep answering others
            }
        }
    }

    private void onHttpRequest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.US);
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        drain(exchange.getRequestBody());

        if (path.equals("/")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = descriptor().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
            return;
        }

        if (path.startsWith("/keypress/") || path.startsWith("/input/")) {
            if (!method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (path.startsWith("/keypress/"))
                onKeypress(decode(path.substring("/keypress/".length())));
            else
                onInput(parseQuery(query));
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        // Any other path answers 404, including ECP queries such as /query/device-info or
        // /query/apps that a real Roku serves.
        exchange.sendResponseHeaders(404, -1);
    }

    /**
     * The model name, model number and description are fixed here, whereas a real player reports
     * its own model.
     */
    private String descriptor() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
                + "<manufacturer>Roku</manufacturer>\n"
                + "<manufacturerURL>http://www.roku.com/</manufacturerURL>\n"
                + "<modelDescription>Roku Streaming Player Network Media</modelDescription>\n"
                + "<modelName>Roku 3</modelName>\n"
                + "<modelNumber>4200X</modelNumber>\n"
                + "<serialNumber>" + serialNumber + "</serialNumber>\n"
                + "<UDN>uuid:roku:ecp:" + serialNumber + "</UDN>\n"
                + "<serviceList>\n"
                + "<service>\n"
                + "<serviceType>urn:roku-com:service:ecp:1</serviceType>\n"
                + "<serviceId>urn:roku-com:serviceId:ecp1-0</serviceId>\n"
                + "<controlURL/>\n"
                + "<eventSubURL/>\n"
                + "<SCPDURL>ecp_SCPD.xml</SCPDURL>\n"
                + "</service>\n"
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private void onKeypress(String key) {
        keypresses.add(key);
        final String host;
        final int callbackSession;
        final String report;
        synchronized (this) {
            host = callbackHost;
            callbackSession = session;
            if ("Play".equals(key) && STATE_PLAYING.equals(state)) {
                state = STATE_PAUSED;
                report = "pause";
            }
            else if (("Play".equals(key) || "Rev".equals(key))
                    && (STATE_PAUSED.equals(state) || STATE_PLAYING.equals(state))) {
                state = STATE_PLAYING;
                report = "play";
            }
            else {
                // Keys other than Play, Rev and Home are only recorded and change no state,
                // whereas a real player acts on them, for example by moving through its menus.
                // Home outside playback leaves any other state as it is.
                if ("Home".equals(key) && !STATE_IDLE.equals(state))
                    state = STATE_STOPPED;
                report = null;
            }
        }
        if (report != null) {
            submit(new Runnable() {
                @Override
                public void run() {
                    callBack(host, callbackSession, "/state-change/" + callbackSession + "/" + report);
                }
            });
        }
    }

    private void onInput(Map<String, String> params) {
        final String action = params.get("a");
        final String url = params.get("u");
        final String host = params.get("h");
        final int startedSession;
        synchronized (this) {
            lastInput = params;
            if ("sto".equals(action)) {
                if (!STATE_IDLE.equals(state))
                    state = STATE_STOPPED;
                return;
            }
            if (!"sta".equals(action) || url == null)
                return;
            session++;
            startedSession = session;
            callbackHost = host;
            mediaUrl = url;
            mediaStatus = 0;
            mediaContentType = null;
            mediaBytes = null;
            state = STATE_IDLE;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                fetchAndPlay(startedSession, url, host);
            }
        });
    }

    /**
     * Play is reported only after the whole body has been downloaded into memory, unlike a real
     * player, which streams the media. A download that is still running is not cancelled when a
     * newer start arrives; its result is simply dropped once the session number no longer matches.
     */
    private void fetchAndPlay(int startedSession, String url, String host) {
        int status = -1;
        String contentType = null;
        byte[] body = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(FETCH_TIMEOUT_MS);
            conn.setReadTimeout(FETCH_TIMEOUT_MS);
            status = conn.getResponseCode();
            contentType = conn.getContentType();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            body = in == null ? new byte[0] : readAll(in);
        }
        catch (IOException e) {
            status = -1;
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }

        boolean playing;
        synchronized (this) {
            if (startedSession != session)
                return;
            mediaStatus = status;
            mediaContentType = contentType;
            mediaBytes = body;
            playing = status >= 200 && status < 300 && STATE_IDLE.equals(state);
            if (playing)
                state = STATE_PLAYING;
            else if (STATE_IDLE.equals(state))
                state = STATE_ERROR;
        }
        if (playing)
            callBack(host, startedSession, "/state-change/" + startedSession + "/play");
    }

    /**
     * GET http://<host><path> on the app; its answer (or the lack of one) is recorded.
     */
    private void callBack(String host, int callbackSession, String path) {
        if (host == null)
            return;
        String result;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + host + path).openConnection();
            conn.setConnectTimeout(FETCH_TIMEOUT_MS);
            conn.setReadTimeout(CALLBACK_READ_TIMEOUT_MS);
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null)
                drain(in);
            result = String.valueOf(status);
        }
        catch (IOException e) {
            result = "no answer";
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
        callbacks.add(path + " -> " + result);
    }

    private synchronized void submit(Runnable work) {
        if (worker != null)
            worker.submit(work);
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        try {
            while (in.read(buffer) != -1) {
                // discard
            }
        }
        finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        finally {
            in.close();
        }
        return out.toByteArray();
    }
}
