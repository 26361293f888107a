/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 */
package com.dropbox.client2.session;

import org.apache.http.HttpRequest;

/**
 * What DropboxAPI needs of a session: the hosts to talk to, the root the app may reach, whether
 * an account is linked and the signing of requests.
 */
public interface Session {

    /**
     * The part of the account the app may reach. Its string form is the root used in API paths
     * ("/files/dropbox/...") and in the "root" parameter of file operations.
     */
    enum AccessType {
        DROPBOX("dropbox");

        private final String root;

        AccessType(String root) {
            this.root = root;
        }

        @Override
        public String toString() {
            return root;
        }
    }

    AccessType getAccessType();

    /**
     * Host of the metadata calls (account info, delta, file operations).
     */
    String getAPIServer();

    /**
     * Host of file contents and thumbnails.
     */
    String getContentServer();

    boolean isLinked();

    /**
     * Adds the OAuth Authorization header (PLAINTEXT signature) to the request.
     */
    void sign(HttpRequest request);
}
