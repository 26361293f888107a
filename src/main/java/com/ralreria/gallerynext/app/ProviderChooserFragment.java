/*
 * Offers a dialog of data sources the user can still add. TYPE_ALL and TYPE_LOCAL are never
 * offered. Picasa appears only if some account is not yet configured, and every other type appears
 * only if it is not yet signed in. Choosing Picasa opens the account chooser, and choosing another
 * type starts its sign-in. The host activity must be a GalleryActivity, since it is cast in
 * onAttach and used throughout the dialog.
 */
package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.picasa.PicasaConfiguration;

import java.util.ArrayList;

public class ProviderChooserFragment extends DialogFragment {
    private GalleryActivity mGalleryActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateDialog, so the field is set before the list is built.
        mGalleryActivity = (GalleryActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> itemLabels = new ArrayList<String>();
        // Kept parallel to itemLabels, so the clicked index "which" selects the matching type. If
        // no type qualifies, the dialog shows only its title.
        final ArrayList<DataSourceType> types = new ArrayList<DataSourceType>();
        for (DataSourceType type : DataSourceType.values()) {
            if (type != DataSourceType.TYPE_ALL && type != DataSourceType.TYPE_LOCAL) {
                if (type == DataSourceType.TYPE_PICASA) {
                    if (PicasaConfiguration.getUnConfiguredAccounts(mGalleryActivity).size() > 0) {
                        itemLabels.add(type.getDataSourceString(mGalleryActivity));
                        types.add(type);
                    }
                } else if (!type.isProviderAuthenticated(mGalleryActivity)) {
                    itemLabels.add(type.getDataSourceString(mGalleryActivity));
                    types.add(type);
                }
            }
        }
        return new AlertDialog.Builder(mGalleryActivity)
                .setTitle(R.string.add_data_source_title)
                .setItems(itemLabels.toArray(new String[itemLabels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataSourceType type = types.get(which);
                        if (type == DataSourceType.TYPE_PICASA) {
                            PicasaConfiguration.PicasaAccountChooserFragment.showForAdd(mGalleryActivity);
                        } else if (!type.isProviderAuthenticated(mGalleryActivity)) {
                            type.signIntoProvider(mGalleryActivity);
                        }
                        dialog.dismiss();

                    }
                })
                .create();
    }
}
