/*
 * Host stand-in: the network between the app and the replacement servers, for the tests and the
 * start. One https server on the loopback address, port 443, speaking TLSv1.2 only (AndroidAsync
 * 1.2.4 stalls on TLS 1.3), with a certificate that the JDK's keytool makes here for the online
 * services' host names. A request goes to the handler registered for its Host header.
 *
 * The JVM must resolve those names to the loopback address and trust the certificate:
 *   -Djdk.net.hosts.file=<file listing localhost and the names>
 *   -Dgallerynext.host.tls=<folder for the key stores>
 *   -Djavax.net.ssl.trustStore=<that folder>/truststore.jks
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * start() must run before the first TLS use, since the trust store is read then.
 */
package com.ralreria.gallerynext.host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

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
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class HostNetwork {

    /** The https host names the certificate is made for. */
    private static final String[] TLS_HOSTS = {
            "picasaweb.google.com", "graph.facebook.com", "api.dropbox.com",
            "api-content.dropbox.com", "www.dropbox.com", "localhost"
    };
    private static final String PASSWORD = "changeit";

    private HostNetwork() {
    }

    /**
     * Makes the key stores if needed and starts the https server; later calls do nothing.
     */
    public static void start() {
        String folder = System.getProperty("gallerynext.host.tls");
        if (folder == null) {
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            if (trustStore == null) {
                throw new IllegalStateException("set -Dgallerynext.host.tls and "
                        + "-Djavax.net.ssl.trustStore=<that folder>/truststore.jks");
            }
            folder = new File(trustStore).getAbsoluteFile().getParent();
        }
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File expected = new File(folder, "truststore.jks").getAbsoluteFile();
        if (trustStore == null || !new File(trustStore).getAbsoluteFile().equals(expected)) {
            throw new IllegalStateException("clients trust the servers only with "
                    + "-Djavax.net.ssl.trustStore=" + expected
                    + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        }
        call("start", folder);
    }

    /**
     * Routes the requests for the host name (without port) to the handler, replacing any earlier
     * one.
     */
    public static void register(String host, HttpHandler handler) {
        call("register", host.toLowerCase(Locale.US), handler);
    }

    /**
     * Robolectric loads the test classes once per sandbox, but the port and the table of handlers
     * are one per JVM: they live in the Shared class of the loader above the sandboxes, reached
     * with JDK types only.
     */
    private static void call(String name, Object... args) {
        String resource = Shared.class.getName().replace('.', '/') + ".class";
        ClassLoader loader = HostNetwork.class.getClassLoader();
        for (ClassLoader l = loader.getParent(); l != null; l = l.getParent()) {
            if (l.getResource(resource) != null) {
                loader = l;
            }
        }
        try {
            Class<?> shared = Class.forName(Shared.class.getName(), true, loader);
            for (Method m : shared.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(null, args);
                    return;
                }
            }
            throw new IllegalStateException(name);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Shared {
        private static final ConcurrentMap<String, HttpHandler> HANDLERS =
                new ConcurrentHashMap<String, HttpHandler>();
        private static HttpsServer sServer;

        static void register(String host, HttpHandler handler) {
            HANDLERS.put(host, handler);
        }

        static synchronized void start(String folder) throws Exception {
            if (sServer != null) {
                return;
            }
            // AndroidAsync 1.2.4 stalls on an abbreviated (resumed) TLS handshake, which its
            // second connection to a host would make: no session tickets here, and the sessions
            // kept are dropped as each connection starts, so every connection makes a full one.
            System.setProperty("jdk.tls.server.enableSessionTicketExtension", "false");
            File dir = new File(folder);
            File keyStore = new File(dir, "keystore.jks");
            File trustStore = new File(dir, "truststore.jks");
            if (!keyStore.isFile() || !trustStore.isFile()) {
                makeKeyStores(dir, keyStore, trustStore);
            }
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(keyStore);
            try {
                keys.load(in, PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    javax.net.ssl.SSLSessionContext sessions = getSSLContext().getServerSessionContext();
                    for (java.util.Enumeration<byte[]> ids = sessions.getIds(); ids.hasMoreElements();) {
                        javax.net.ssl.SSLSession session = sessions.getSession(ids.nextElement());
                        if (session != null) {
                            session.invalidate();
                        }
                    }
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setProtocols(new String[] {"TLSv1.2"});
                    params.setSSLParameters(ssl);
                }
            });
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "host-network");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
            sServer = server;
        }

        private static void dispatch(HttpExchange exchange) throws IOException {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
                HttpHandler handler = host == null ? null
                        : HANDLERS.get(host.toLowerCase(Locale.US));
                if (handler == null) {
                    byte[] body = ("no server for host " + host + "\n")
                            .getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                    exchange.sendResponseHeaders(404, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    handler.handle(exchange);
                }
            } catch (Throwable t) {
                System.err.println("HostNetwork: " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " failed");
                t.printStackTrace();
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (IOException | RuntimeException ignored) {
                    // headers were already sent
                }
            } finally {
                exchange.close();
            }
        }

        private static void makeKeyStores(File dir, File keyStore, File trustStore)
                throws IOException, InterruptedException {
            dir.mkdirs();
            File work = Files.createTempDirectory(dir.toPath(), "keytool").toFile();
            File keys = new File(work, "keystore.jks");
            File cert = new File(work, "host.cer");
            File trust = new File(work, "truststore.jks");
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : TLS_HOSTS) {
                san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            }
            keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + TLS_HOSTS[0], "-ext", san.toString(),
                    "-storetype", "JKS", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                    "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "host", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "host", "-file", cert.getPath(),
                    "-storetype", "JKS", "-keystore", trust.getPath(), "-storepass", PASSWORD);
            Files.move(keys.toPath(), keyStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(trust.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
            cert.delete();
            work.delete();
        }

        private static void keytool(String... args) throws IOException, InterruptedException {
            String javaHome = System.getenv("JAVA_HOME");
            if (javaHome == null) {
                javaHome = System.getProperty("java.home");
            }
            File tool = new File(javaHome, "bin/keytool");
            List<String> command = new ArrayList<String>();
            command.add(tool.canExecute() ? tool.getPath() : "keytool");
            for (String arg : args) {
                command.add(arg);
            }
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(process.getInputStream(), output);
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: "
                        + new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- helpers shared by the replacement servers ----

    /** The query's parameters, decoded; the first of a repeated name wins. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            // A malformed percent escape comes back as the raw text instead of URLDecoder's
            // IllegalArgumentException, so a bad parameter still reaches the handler.
            return s;
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name encoded as one path segment of a URL. */
    static String segment(String name) {
        // URLEncoder writes form encoding, where a space becomes '+', but a '+' in a path stays a
        // literal plus, so spaces are rewritten as %20; for example "My Trip" becomes "My%20Trip".
        return encode(name).replace("+", "%20");
    }

    /**
     * Sends the body (none for HEAD). Never gzipped: AndroidAsync 1.2.4 fails on gzipped bodies
     * (its gzip header reader throws), and identity is always an acceptable encoding.
     */
    static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else if (body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange exchange, int code, JsonElement json, boolean pretty)
            throws IOException {
        GsonBuilder gson = new GsonBuilder().disableHtmlEscaping();
        if (pretty) {
            gson.setPrettyPrinting();
        }
        send(exchange, code, "application/json; charset=UTF-8",
                gson.create().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * What the servers read from a folder of media: kinds, ids, pixel sizes, GPS positions and
     * scaled JPEGs. Video is not decoded: its pixel size comes from the MP4 track header (640x480
     * without one) and its poster frame is drawn as a dark frame with a play mark.
     */
    static final class Media {
        private static final int DEFAULT_VIDEO_WIDTH = 640;
        private static final int DEFAULT_VIDEO_HEIGHT = 480;
        private static final Map<String, byte[]> JPEGS = new LinkedHashMap<String, byte[]>(
                16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                return size() > 64;
            }
        };

        private Media() {
        }

        static String mimeType(String name) {
            String lower = name.toLowerCase(Locale.US);
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (lower.endsWith(".png")) {
                return "image/png";
            } else if (lower.endsWith(".gif")) {
                return "image/gif";
            } else if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
                return "video/mp4";
            } else if (lower.endsWith(".3gp")) {
                return "video/3gpp";
            }
            return null;
        }

        static boolean isVideo(File file) {
            String type = mimeType(file.getName());
            return type != null && type.startsWith("video/");
        }

        /** The media files of a folder (not of its sub-folders), by name. */
        static List<File> list(File folder) {
            List<File> files = new ArrayList<File>();
            File[] children = folder.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isFile() && !f.isHidden() && mimeType(f.getName()) != null) {
                        files.add(f);
                    }
                }
            }
            java.util.Collections.sort(files);
            return files;
        }

        static List<File> folders(File folder) {
            List<File> folders = new ArrayList<File>();
            File[] children = folder.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isDirectory() && !f.isHidden()) {
                        folders.add(f);
                    }
                }
            }
            java.util.Collections.sort(folders);
            return folders;
        }

        /** A positive 16-digit number that depends only on the seed. */
        static long stableId(String seed) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-1")
                        .digest(seed.getBytes(StandardCharsets.UTF_8));
                long value = 0;
                for (int i = 0; i < 8; i++) {
                    value = (value << 8) | (hash[i] & 0xff);
                }
                return 1000000000000000L + (value & Long.MAX_VALUE) % 9000000000000000L;
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Width and height of an image (from its header) or a video. */
        static int[] size(File file) throws IOException {
            if (isVideo(file)) {
                return videoSize(file);
            }
            ImageInputStream in = ImageIO.createImageInputStream(file);
            if (in == null) {
                throw new IOException("cannot read " + file);
            }
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) {
                    throw new IOException("not an image: " + file);
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[] {reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            } finally {
                in.close();
            }
        }

        /** The size scaled to fit a square of the given side, never enlarged. */
        static int[] fit(int[] size, int side) {
            int longest = Math.max(size[0], size[1]);
            if (side <= 0 || longest <= side) {
                return new int[] {size[0], size[1]};
            }
            return new int[] {
                    Math.max(1, Math.round(size[0] * (float) side / longest)),
                    Math.max(1, Math.round(size[1] * (float) side / longest))
            };
        }

        /**
         * A JPEG of the image (or of the video's poster frame) fitted into a square of the given
         * side; side 0 keeps the full size.
         */
        static byte[] jpeg(File file, int side) throws IOException {
            String key = file.getPath() + "|" + file.lastModified() + "|" + file.length() + "|"
                    + side;
            synchronized (JPEGS) {
                byte[] cached = JPEGS.get(key);
                if (cached != null) {
                    return cached;
                }
            }
            BufferedImage source;
            if (isVideo(file)) {
                source = poster(videoSize(file));
            } else {
                source = ImageIO.read(file);
                if (source == null) {
                    throw new IOException("not an image: " + file);
                }
            }
            int[] size = fit(new int[] {source.getWidth(), source.getHeight()}, side);
            BufferedImage scaled = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size[0], size[1]);
            g.drawImage(source, 0, 0, size[0], size[1], null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(scaled, "jpg", out)) {
                throw new IOException("no JPEG writer");
            }
            byte[] bytes = out.toByteArray();
            synchronized (JPEGS) {
                JPEGS.put(key, bytes);
            }
            return bytes;
        }

        private static BufferedImage poster(int[] size) {
            BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, size[0], size[1]);
            int side = Math.min(size[0], size[1]) / 3;
            int x = size[0] / 2 - side / 3;
            int y = size[1] / 2;
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[] {x, x, x + side * 2 / 3}, new int[] {y - side / 2,
                    y + side / 2, y}, 3);
            g.dispose();
            return image;
        }

        /** Width and height from the first video track header (tkhd) of an MP4 file. */
        static int[] videoSize(File file) throws IOException {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                int[] size = findTrackSize(in, 0, in.length());
                return size != null ? size : new int[] {DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT};
            } finally {
                in.close();
            }
        }

        private static int[] findTrackSize(RandomAccessFile in, long start, long end)
                throws IOException {
            long pos = start;
            while (pos + 8 <= end) {
                in.seek(pos);
                long boxSize = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                String name = new String(type, StandardCharsets.ISO_8859_1);
                int header = 8;
                if (boxSize == 1) {
                    boxSize = in.readLong();
                    header = 16;
                } else if (boxSize == 0) {
                    boxSize = end - pos;
                }
                if (boxSize < header || pos + boxSize > end) {
                    return null;
                }
                if (name.equals("moov") || name.equals("trak")) {
                    int[] size = findTrackSize(in, pos + header, pos + boxSize);
                    if (size != null) {
                        return size;
                    }
                } else if (name.equals("tkhd")) {
                    in.seek(pos + header);
                    int version = in.readUnsignedByte();
                    // flags, times, track id, reserved, duration, reserved, layer, group,
                    // volume, reserved, matrix
                    long skip = 3 + (version == 1 ? 32 : 20) + 8 + 8 + 36;
                    if (header + 1 + skip + 8 <= boxSize) {
                        in.seek(pos + header + 1 + skip);
                        int width = in.readInt() >>> 16;
                        int height = in.readInt() >>> 16;
                        if (width > 0 && height > 0) {
                            return new int[] {width, height};
                        }
                    }
                }
                pos += boxSize;
            }
            return null;
        }

        /**
         * Latitude and longitude from the EXIF GPS tags of a JPEG, or null.
         */
        static double[] latLong(File file) {
            if (!"image/jpeg".equals(mimeType(file.getName()))) {
                return null;
            }
            try {
                byte[] exif = exifSegment(file);
                return exif == null ? null : gps(exif);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private static byte[] exifSegment(File file) throws IOException {
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.BufferedInputStream(new FileInputStream(file)));
            try {
                if (in.readUnsignedShort() != 0xffd8) {
                    return null;
                }
                while (true) {
                    int marker = in.readUnsignedShort();
                    if ((marker & 0xff00) != 0xff00 || marker == 0xffda || marker == 0xffd9) {
                        return null;
                    }
                    int length = in.readUnsignedShort() - 2;
                    byte[] data = new byte[length];
                    in.readFully(data);
                    if (marker == 0xffe1 && length > 6 && data[0] == 'E' && data[1] == 'x'
                            && data[2] == 'i' && data[3] == 'f') {
                        byte[] tiff = new byte[length - 6];
                        System.arraycopy(data, 6, tiff, 0, tiff.length);
                        return tiff;
                    }
                }
            } finally {
                in.close();
            }
        }

        private static double[] gps(byte[] tiff) {
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(tiff);
            buf.order(tiff[0] == 'I' ? java.nio.ByteOrder.LITTLE_ENDIAN
                    : java.nio.ByteOrder.BIG_ENDIAN);
            int ifd0 = buf.getInt(4);
            int gpsIfd = -1;
            int count = buf.getShort(ifd0) & 0xffff;
            for (int i = 0; i < count; i++) {
                int entry = ifd0 + 2 + i * 12;
                if ((buf.getShort(entry) & 0xffff) == 0x8825) {
                    gpsIfd = buf.getInt(entry + 8);
                }
            }
            if (gpsIfd < 0) {
                return null;
            }
            String latRef = null;
            String lonRef = null;
            Double lat = null;
            Double lon = null;
            count = buf.getShort(gpsIfd) & 0xffff;
            for (int i = 0; i < count; i++) {
                int entry = gpsIfd + 2 + i * 12;
                int tag = buf.getShort(entry) & 0xffff;
                if (tag == 1) {
                    latRef = String.valueOf((char) buf.get(entry + 8));
                } else if (tag == 3) {
                    lonRef = String.valueOf((char) buf.get(entry + 8));
                } else if (tag == 2 || tag == 4) {
                    int offset = buf.getInt(entry + 8);
                    double value = 0;
                    double unit = 1;
                    for (int k = 0; k < 3; k++) {
                        long num = buf.getInt(offset + k * 8) & 0xffffffffL;
                        long den = buf.getInt(offset + k * 8 + 4) & 0xffffffffL;
                        if (den != 0) {
                            value += (double) num / den / unit;
                        }
                        unit *= 60;
                    }
                    if (tag == 2) {
                        lat = value;
                    } else {
                        lon = value;
                    }
                }
            }
            if (lat == null || lon == null) {
                return null;
            }
            return new double[] {"S".equals(latRef) ? -lat : lat, "W".equals(lonRef) ? -lon : lon};
        }
    }
}
