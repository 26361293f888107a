package com.ralreria.gallerynext.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The full-screen viewer's pager. During a slideshow it keeps the screen on.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideShowMode(boolean slideShowMode) {
        setKeepScreenOn(slideShowMode);
    }
}
