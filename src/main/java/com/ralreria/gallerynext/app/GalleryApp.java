package com.ralreria.gallerynext.app;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;

import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.GroupManager;
import com.ralreria.gallerynext.mediastore.MediaStoreSync;
import com.koushikdutta.ion.Ion;
import com.ralreria.route.RokuRouteProvider;

import java.util.HashMap;

/**
 * Holds the selected data source and one Ion loader per source. The loaders are registered with
 * the default Ion instance and the "fullimage_cache" instance, so ion://authority/id uris load.
 */
public class GalleryApp extends Application {

    /**
     * Log tag, and the name of the preferences file that holds the initial-sync flag.
     */
    public static final String TAG = "GalleryApp";

    public DataSourceType mDataSourceType = DataSourceType.TYPE_ALL;

    private final HashMap<DataSourceType, BaseLoader> mLoaders = new HashMap<DataSourceType, BaseLoader>();
    private ContentObserver mMediaObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The grouping strategies create their observers with new Handler(), so they are made
        // here on the main thread.
        GroupManager.getInstance(this);
        Ion ion = Ion.getDefault(this);
        Ion fullImages = Ion.getInstance(this, "fullimage_cache");
        for (DataSourceType type : DataSourceType.values()) {
            BaseLoader loader = type.getLoader(this);
            mLoaders.put(type, loader);
            ion.configure().insertLoader(loader);
            fullImages.configure().insertLoader(loader);
        }
        // Roku devices found on the network become cast routes.
        MediaRouter.getInstance(this).addProvider(new RokuRouteProvider(this));
    }

    public BaseLoader getLoaderForType(DataSourceType type) {
        return mLoaders.get(type);
    }

    /**
     * Starts MediaStoreSync whenever the device's images or videos change. Registered once.
     */
    public void registerForMediaProviderChanges(GalleryActivity activity) {
        if (mMediaObserver != null) {
            return;
        }
        mMediaObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                startService(new Intent(GalleryApp.this, MediaStoreSync.class));
            }
        };
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
        getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
    }
}
