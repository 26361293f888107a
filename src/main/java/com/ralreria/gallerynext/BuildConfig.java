package com.ralreria.gallerynext;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
