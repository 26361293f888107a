/*
 * Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which Maven Central does not
 * serve: only the members GalleryNext calls.
 */
package com.dropbox.client2.exception;

/**
 * Any failure of a Dropbox API call: an unlinked session, a network error, an HTTP error status
 * or a reply that cannot be read.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
