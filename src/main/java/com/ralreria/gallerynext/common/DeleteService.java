package com.ralreria.gallerynext.common;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.ProviderDatabase;

/*
* Service that makes an asynchronous call to delete remote media items.
 */
public class DeleteService extends IntentService {

    public DeleteService() {
        super(DeleteService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SQLiteDatabase db = ProviderDatabase.getInstance(this).getReadableDatabase();

        String[] projection = {"_id", "authority"};
        String whereClause = "hidden=1";
        String groupBy = "normalized_id";

        // Grouping by normalized_id yields one row per item among the hidden rows. SQLite picks
        // which _id represents each group.
        Cursor cursor = db.query(
                "images", projection, whereClause, null, groupBy, null, null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String itemID = cursor.getString(0);
                String authority = cursor.getString(1);
                DataSourceType sourceType =
                        DataSourceTypeManager.getProviderForAuthority(authority);
                //Make a call to the remote site to delete the media item. A row of no known
                //source is left as it is.
                if (sourceType != null && sourceType.deleteRemoteMedia(this, db, itemID)) {
                    //Deletion successful, delete the media from our local cache
                    db.delete("images",
                            "_id=?", new String[] {itemID});
                }
            }
            cursor.close();
        }
    }
}
