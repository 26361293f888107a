/*
 * Stand-in for the Facebook Android SDK 3.x login (com.facebook.Session/SessionState), a sign-in
 * service with no Maven Central artifact that fits: only the members GalleryNext calls.
 */
package com.facebook;

/**
 * The life cycle of a Session.
 */
public enum SessionState {
    /** New, with no token. */
    CREATED,
    /** New, with a token kept from an earlier login: opening it needs no login. */
    CREATED_TOKEN_LOADED,
    /** Opened: the access token is usable. */
    OPENED,
    /** The login failed or was given up before the session opened. */
    CLOSED_LOGIN_FAILED,
    /** Closed after being opened. */
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
