/*
 * Looks up title, album, source name and date taken for one image URI off the UI thread, then
 * writes them into four text views under a root view. URIs beginning with "ion" are read from the
 * app's own "images" table. Other URIs are read through the content resolver, either as the
 * content URI itself or by matching a file path against the external images store. The root view
 * is held weakly, so if it is gone when the lookup finishes the results are dropped. Any detail
 * that is empty is shown with the "not available" string.
 */
package com.ralreria.gallerynext.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.util.GalleryUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Loads image details in the background and fills them into the given root view on completion.
 */
public class ImageDetailsTask extends AsyncTask<String, Void, ImageDetailsTask.DetailCategories> {

    private static final String TAG = ImageDetailsTask.class.getSimpleName();

    /**
     * If the view has been collected by the time onPostExecute runs, nothing is filled in.
     */
    private WeakReference<View> mRootView;
    private Context mContext;
    /**
     * Resolved once in the constructor, on the creating thread, and reused after the lookup.
     */
    private final String mNotAvailableString;

    /**
     * Full English month name, day and year, whatever the device locale. SimpleDateFormat is not
     * thread-safe, so formatting below is done under a lock on this instance.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM d, y", Locale.ENGLISH);

    public ImageDetailsTask(View rootView) {
        mRootView = new WeakReference<View>(rootView);
        mContext = rootView.getContext();
        mNotAvailableString = mContext.getString(R.string.info_not_available);
    }

    @Override
    protected DetailCategories doInBackground(String... params) {
        // Only the first URI passed to execute is used.
        return loadDetails(params[0]);
    }

    @Override
    protected void onPostExecute(DetailCategories result) {
        View img = mRootView.get();
        if (img != null) {
            result.fillIn(img, mNotAvailableString);
        }
    }

    // loads the details for the given uri, either from the provider database
    // (ion uris) or from the media store
    private DetailCategories loadDetails(String uri) {
        DetailCategories result = new DetailCategories();

        Uri parsedUri = Uri.parse(uri);

        boolean isIon = uri.startsWith("ion");
        String source = null;

        // columns to query
        Cursor cursor = null;
        ArrayList<String> baseSelection = new ArrayList<>();
        baseSelection.add("title");
        baseSelection.add("bucket_display_name");
        baseSelection.add("mime_type");
        baseSelection.add("datetaken");
        // The combined TYPE_ALL source cannot name the origin from the URI alone, so the row's
        // authority column is also fetched. For a single provider, the source name comes straight
        // from its type.
        if (isIon) {
            DataSourceType type = DataSourceTypeManager.getProviderForAuthority(parsedUri.getAuthority());
            if (type == DataSourceType.TYPE_ALL) {
                baseSelection.add("authority");
            } else {
                source = type.getDataSourceString(mContext);
            }
            SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();
            // Under TYPE_ALL the last path segment is a normalized_id, as in the content_url that
            // AlbumGroupStrategy builds; for a single provider it is the row _id.
            String idColumn = type == DataSourceType.TYPE_ALL ? "normalized_id" : "_id";
            String[] selectionArray = new String[baseSelection.size()];
            baseSelection.toArray(selectionArray);
            // Only original rows are matched.
            String whereClause = idColumn + "=? AND is_original=1";
            String[] whereArgs = new String[] { parsedUri.getLastPathSegment() };
            cursor = db.query("images", selectionArray, whereClause, whereArgs, null , null, null);
            // Reads the authority of the first matching row to name the real source.
            if (type == DataSourceType.TYPE_ALL && cursor.moveToFirst()) {
                String authority = cursor.getString(cursor.getColumnIndex("authority"));
                DataSourceType sourceType = DataSourceTypeManager.getProviderForAuthority(authority);
                source = sourceType.getDataSourceString(mContext);
            }
        } else {
            String[] selectionArray = new String[baseSelection.size()];
            baseSelection.toArray(selectionArray);
            String where = null;
            String[] whereArgs = null;
            if (parsedUri.getScheme().equals("file")) {
                where = "_data LIKE ?";
                whereArgs = new String[] { "%" + uri.replaceFirst("file://", "") + "%" };
            }
            // A content uri names its item itself; a file uri is matched by path in all images.
            cursor = mContext.getContentResolver().query("content".equals(parsedUri.getScheme()) ? parsedUri
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectionArray, where, whereArgs, null);
            // Every non-ion URI is reported as the local source.
            source = DataSourceType.TYPE_LOCAL.getDataSourceString(mContext);
        }

        try {
            // Indexes follow the order of baseSelection: 0 is title, 1 is album, 2 is mime type
            // (not read here) and 3 is date taken. The authority column, when added, is index 4.
            if (cursor != null && cursor.moveToFirst()){
                result.title = cursor.getString(0);
                result.title = GalleryUtils.stripFileExtension(result.title);
                result.album = cursor.getString(1);
                result.source = source;
                synchronized (mSimpleDateFormat) {
                    // datetaken is read as milliseconds since the epoch, which the Date
                    // constructor expects.
                    result.takenOn = mSimpleDateFormat.format(new Date(cursor.getLong(3)));
                }
            }

        } catch (Exception e) {
            // On any error the partly filled result is still returned; unset fields show as not
            // available.
            Log.e(TAG, "exception in createDetailsDialog", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Internal helper object to transport details around.
     */
    final static class DetailCategories{
        /**
         * The order sets the order in which views are filled; each id is expected to exist under
         * the root view.
         */
        private final int[] SUPPORTED_IDS = new int[]{
                R.id.photo_date, R.id.photo_album, R.id.photo_source, R.id.photo_title
        };

        String title;
        String source;
        String album;
        String takenOn;

        /**
         * Updates the UI with the information in the detail object. For missing details a
         * "Not available" string is set.
         *
         * @param view Holder view.
         */
        public void fillIn(View view, String notAvailable) {
            for (int id : SUPPORTED_IDS) {
                // TextUtils.isEmpty treats both null and "" as empty, so an unset field falls
                // through to the not-available text.
                String value = "";
                switch (id) {
                    case R.id.photo_title:
                        value = title;
                        break;
                    case R.id.photo_date:
                        value = takenOn;
                        break;
                    case R.id.photo_album:
                        value = album;
                        break;
                    case R.id.photo_source:
                        value = source;
                        break;
                }
                if(TextUtils.isEmpty(value)){
                    value = notAvailable; // "Not available"
                }
                TextView txtView = (TextView) view.findViewById(id);
                txtView.setText(value);
            }
        }
    }
}
