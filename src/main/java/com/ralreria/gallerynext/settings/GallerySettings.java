/*
 * Settings screen built on PreferenceActivity; it declares only a log tag.
 */
package com.ralreria.gallerynext.settings;

import android.preference.PreferenceActivity;

public class GallerySettings extends PreferenceActivity {

    private static final String TAG = "GallerySettings";

}
