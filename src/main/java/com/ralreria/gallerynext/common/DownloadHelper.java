/*
 * Downloads every URL key of the map into a temporary sharing folder on a background thread,
 * naming each file from the URL's last path segment and the map value as its extension. A
 * horizontal progress dialog gives each item an equal share of 100 and fills that share as bytes
 * arrive. When the loop ends, the dialog is cancelled. If no file was saved, a failure toast is
 * shown; otherwise the callback gets the local file URIs. The first failure stops the loop, but
 * files saved before it are still reported.
 */
package com.ralreria.gallerynext.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.Toast;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadHelper {

    public interface DownloadCallback {
        public void onDownloadCompleted(ArrayList<Uri> fileUris);
    }

    private final Activity mActivity;

    public DownloadHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Keys are remote URIs and values are file extensions. The dialog is created and shown
     * directly, so this must be called on the UI thread.
     */
    public void startDownload(final HashMap<String, String> mediaUris, final DownloadCallback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.downloading_image_title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> fileUris = new ArrayList<>();
                File tempFolder = GalleryUtils.getFolderForTemporarySharing(mActivity);
                // Each item's share of the bar: with 4 items each gets 25. An empty map gives an
                // infinite value that is never used, because the loop is skipped and the failure
                // toast is shown.
                final float perItem = 100f / mediaUris.size();
                for (String uriKey : mediaUris.keySet()) {
                    Uri uri = Uri.parse(uriKey);
                    // For a key ending in "/abc" with value "jpg", the file is "abc.jpg" in the
                    // temporary folder.
                    File mediaFile = new File(tempFolder, uri.getLastPathSegment() + "." + mediaUris.get(uriKey));
                    try {
                        mediaFile.createNewFile();
                        // Readable by every user, not only the owner (the second argument is
                        // false).
                        mediaFile.setReadable(true, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that cannot be created ends the whole loop, not just this item.
                        break;
                    }
                    try {
                        // Progress is read before this item starts, so the callback adds this
                        // item's fraction on top. Example: for the second of 4 items the base is
                        // 25, and at half downloaded the bar shows 25 + 0.5 * 25 = 37.
                        final int currentProgress = progressDialog.getProgress();
                        Ion.with(mActivity, uri.toString()).progress(new ProgressCallback() {
                            @Override
                            public void onProgress(int downloaded, int total) {
                                float percentageDownloaded = (float) downloaded / (float) total;
                                percentageDownloaded *= perItem;
                                progressDialog.setProgress((int) (currentProgress + percentageDownloaded));
                            }
                        }).write(mediaFile).get();
                        fileUris.add(Uri.fromFile(mediaFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // This code runs on the worker thread, so the dialog is cancelled through the UI
                // thread.
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });
                // Empty when the map was empty or the first item already failed.
                if (fileUris.isEmpty()) {
                    mActivity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, R.string.downloading_image_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (callback != null) {
                    // Called on the worker thread, not the UI thread.
                    callback.onDownloadCompleted(fileUris);
                }
            }
        }).start();
    }
}
