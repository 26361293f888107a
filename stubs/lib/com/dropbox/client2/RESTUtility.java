/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 *
 * URLs keep the SDK's host names, but the base URL used for a host comes from a setting so that
 * a local server can stand in for Dropbox: the system property "dropbox.api.url" (default
 * https://api.dropbox.com) for api.dropbox.com and "dropbox.content.url" (default
 * https://api-content.dropbox.com) for api-content.dropbox.com.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.message.BasicHttpRequest;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Builds Dropbox URLs and runs signed API requests.
 */
public class RESTUtility {

    /**
     * Host name, then the system property naming the base URL used for it.
     */
    private static final String[][] BASE_URL_SETTINGS = {
            {"api.dropbox.com", "dropbox.api.url"},
            {"api-content.dropbox.com", "dropbox.content.url"},
    };

    private static final int TIMEOUT_MS = 30000;

    private RESTUtility() {
    }

    /**
     * Builds the URL of an API target, for example
     * {@code buildURL("api-content.dropbox.com", 1, "/thumbnails/dropbox/a b.jpg", {"size", "s"})}
     * gives https://api-content.dropbox.com/1/thumbnails/dropbox/a%20b.jpg?size=s.
     *
     * @param host      one of the session's hosts
     * @param apiVersion the API version, the URL's first path segment
     * @param target    the path below the version, starting with "/"
     * @param params    query keys and values, alternating; pairs with a null value are left out
     */
    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        if (!target.startsWith("/")) {
            target = "/" + target;
        }
        String path;
        try {
            // The URI constructor percent-encodes what a path may not hold (spaces, "?", "#").
            path = new URI(null, null, "/" + apiVersion + target, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad Dropbox path: " + target, e);
        }
        String url = baseUrl(host) + path;
        String query = encodeParams(params);
        return query.isEmpty() ? url : url + "?" + query;
    }

    private static String baseUrl(String host) {
        String base = "https://" + host;
        for (String[] setting : BASE_URL_SETTINGS) {
            if (setting[0].equalsIgnoreCase(host)) {
                base = System.getProperty(setting[1], base);
            }
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static String encodeParams(String[] params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return query.toString();
    }

    /**
     * Runs a signed API request and parses its JSON reply.
     *
     * @param method "GET" (params go in the query) or "POST" (params go in a form body)
     * @return the reply as a JSONObject or JSONArray
     * @throws DropboxException on a network error, a status other than 200 or a reply that is not
     *                          JSON
     */
    static Object execute(String method, Session session, String host, String target,
            String[] params) throws DropboxException {
        boolean post = "POST".equals(method);
        String url = buildURL(host, 1, target, post ? null : params);

        BasicHttpRequest signed = new BasicHttpRequest(method, url);
        session.sign(signed);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization",
                    signed.getFirstHeader("Authorization").getValue());
            if (post) {
                byte[] body = encodeParams(params).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            String reply = in == null ? "" : readFully(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DropboxException("Dropbox " + method + " " + target + " failed: HTTP "
                        + status + " " + reply);
            }
            return new JSONTokener(reply).nextValue();
        } catch (IOException e) {
            throw new DropboxException("Dropbox " + method + " " + target + " failed", e);
        } catch (JSONException e) {
            throw new DropboxException("Dropbox " + method + " " + target
                    + " gave an unreadable reply", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
