/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 *
 * Calls go over HTTP to the Dropbox API v1 (see RESTUtility for the settings that move its base
 * URLs).
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropbox API v1 calls made with a linked session.
 */
public class DropboxAPI<SESS_T extends Session> {

    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * GET /1/account/info.
     */
    public Account accountInfo() throws DropboxException {
        JSONObject reply = asObject(request("GET", "/account/info", new String[]{
                "locale", locale()}));
        return new Account(reply);
    }

    /**
     * POST /1/delta: one page of the changes since {@code cursor} (null or "" for all), limited
     * to the paths under {@code pathPrefix} when it is not null.
     */
    public DeltaPage<Entry> delta(String cursor, String pathPrefix) throws DropboxException {
        JSONObject reply = asObject(request("POST", "/delta", new String[]{
                "cursor", cursor == null ? "" : cursor,
                "locale", locale(),
                "path_prefix", pathPrefix}));
        try {
            JSONArray rawEntries = reply.getJSONArray("entries");
            List<DeltaEntry<Entry>> entries = new ArrayList<DeltaEntry<Entry>>(rawEntries.length());
            for (int i = 0; i < rawEntries.length(); i++) {
                // Each entry is [lowercased path, metadata]; null metadata means the path is gone.
                JSONArray pair = rawEntries.getJSONArray(i);
                JSONObject metadata = pair.optJSONObject(1);
                entries.add(new DeltaEntry<Entry>(pair.getString(0),
                        metadata == null ? null : new Entry(metadata)));
            }
            return new DeltaPage<Entry>(reply.getBoolean("reset"), entries,
                    reply.getString("cursor"), reply.getBoolean("has_more"));
        } catch (JSONException e) {
            throw new DropboxException("Unreadable delta reply", e);
        }
    }

    /**
     * POST /1/fileops/delete: deletes a file or folder.
     */
    public void delete(String path) throws DropboxException {
        request("POST", "/fileops/delete", new String[]{
                "root", session.getAccessType().toString(),
                "path", path,
                "locale", locale()});
    }

    private Object request(String method, String target, String[] params)
            throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("The session is not linked to an account");
        }
        return RESTUtility.execute(method, session, session.getAPIServer(), target, params);
    }

    private static JSONObject asObject(Object reply) throws DropboxException {
        if (!(reply instanceof JSONObject)) {
            throw new DropboxException("Expected a JSON object from Dropbox, got " + reply);
        }
        return (JSONObject) reply;
    }

    private static String locale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The signed-in account.
     */
    public static class Account {
        public final String displayName;

        Account(JSONObject json) throws DropboxException {
            try {
                displayName = json.getString("display_name");
            } catch (JSONException e) {
                throw new DropboxException("Unreadable account info reply", e);
            }
        }
    }

    /**
     * Metadata of a file or folder.
     */
    public static class Entry {
        public final String path;
        public final boolean isDir;
        public final String mimeType;
        /**
         * Last change on the server, "EEE, dd MMM yyyy HH:mm:ss Z".
         */
        public final String modified;
        /**
         * Modification time the uploading client reported, same format.
         */
        public final String clientMtime;
        public final boolean thumbExists;

        Entry(JSONObject json) throws JSONException {
            path = json.getString("path");
            isDir = json.optBoolean("is_dir", false);
            mimeType = json.optString("mime_type", null);
            modified = json.optString("modified", null);
            clientMtime = json.optString("client_mtime", null);
            thumbExists = json.optBoolean("thumb_exists", false);
        }

        /**
         * The last component of the path.
         */
        public String fileName() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }
    }

    /**
     * One page of a delta listing.
     */
    public static class DeltaPage<MD> {
        /**
         * True when the client must forget what it knows before applying these entries.
         */
        public final boolean reset;
        public final List<DeltaEntry<MD>> entries;
        /**
         * Passed to the next delta call.
         */
        public final String cursor;
        /**
         * True when more entries are waiting: call delta again at once.
         */
        public final boolean hasMore;

        DeltaPage(boolean reset, List<DeltaEntry<MD>> entries, String cursor, boolean hasMore) {
            this.reset = reset;
            this.entries = Collections.unmodifiableList(entries);
            this.cursor = cursor;
            this.hasMore = hasMore;
        }
    }

    /**
     * A changed path: metadata is null when it was deleted.
     */
    public static class DeltaEntry<MD> {
        public final String lcPath;
        public final MD metadata;

        DeltaEntry(String lcPath, MD metadata) {
            this.lcPath = lcPath;
            this.metadata = metadata;
        }
    }
}
