package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.content.Intent;

import com.ralreria.gallerynext.data.GalleryLoader;

/**
 * Base of the gallery's activities: tells whether the activity was started to pick an item, and
 * which media the intent asks for.
 */
public class DataSourceTypeActivity extends Activity {

    public boolean isPickMode() {
        String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
    }

    /**
     * image/* gives images only, video/* videos only, any other type both.
     */
    public GalleryLoader.MediaType getMediaType() {
        String type = getIntent().getType();
        if (type != null && type.startsWith("image/")) {
            return GalleryLoader.MediaType.IMAGES_ONLY;
        } else if (type != null && type.startsWith("video/")) {
            return GalleryLoader.MediaType.VIDEOS_ONLY;
        }
        return GalleryLoader.MediaType.IMAGES_AND_VIDEOS;
    }
}
