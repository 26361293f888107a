/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 */
package com.dropbox.client2.session;

/**
 * The app's consumer key and secret.
 */
public final class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
