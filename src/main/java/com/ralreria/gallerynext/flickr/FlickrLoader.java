/*
 * Loader bound to the Flickr authority; it keeps the shared FlickrHelper instance, fetched once in
 * the constructor.
 */
package com.ralreria.gallerynext.flickr;

import android.content.Context;

import com.ralreria.gallerynext.common.BaseLoader;

public class FlickrLoader extends BaseLoader {
    FlickrHelper helper;

    public FlickrLoader(Context context) {
        super(context);
        helper = FlickrHelper.getInstance();
    }

    @Override
    public String getAuthority() {
        return FlickrHelper.AUTHORITY;
    }
}
