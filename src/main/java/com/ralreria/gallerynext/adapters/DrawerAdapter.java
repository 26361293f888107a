/*
 * Supplies the navigation drawer list with three kinds of rows: section titles, view-type entries
 * with an icon, and data-source entries that show a spinning sync icon. The constructor registers
 * the adapter with ProviderHelper. On each sync state change it posts to the UI thread, asks the
 * activity to refresh its drawer entries, then invalidates the list so every row is rebuilt with
 * the current sync state. The context passed in must be a GalleryActivity.
 */
package com.ralreria.gallerynext.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.DrawerDataSourceTypeItem;
import com.ralreria.gallerynext.app.DrawerItem;
import com.ralreria.gallerynext.app.DrawerTitleItem;
import com.ralreria.gallerynext.app.DrawerViewTypeItem;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderHelper;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> implements ProviderHelper.ProviderSyncStateChanged {
    private final LayoutInflater mLayoutInflater;
    private final GalleryActivity mActivity;

    public DrawerAdapter(Activity context, int textViewResourceId, List<DrawerItem> objects) {
        super(context, textViewResourceId, objects);
        // The cast throws ClassCastException for any other activity; the GalleryActivity is needed
        // later for runOnUiThread and updateDrawerForProviders.
        mActivity = (GalleryActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        // From here on, sync changes reach onProviderSyncStateChanged for the lifetime of this
        // registration.
        ProviderHelper.registerForProviderSyncChanges(this);
    }

    @Override
    public int getItemViewType(int position) {
        // The list uses this value to pick a recycle bin, so each item's type must be in the range
        // 0 to getViewTypeCount() - 1.
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        // One count per row kind handled in getView: separator, view type and data source.
        return 3;
    }

    private Animation getSyncAnimation() {
        // Pivots relative to the view itself, so 0.5f, 0.5f spins the icon about its centre. The
        // linear interpolator gives a constant speed of one turn per 1000 ms, repeated until
        // cleared.
        Animation syncingIcon = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        syncingIcon.setRepeatCount(Animation.INFINITE);
        syncingIcon.setInterpolator(new LinearInterpolator());
        syncingIcon.setDuration(1000);
        return syncingIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DrawerItem item = getItem(position);

        View view;
        switch (item.getType()) {
            case DrawerItem.SEPARATOR_TYPE:
                view = getSectionTitleView(convertView, parent, item);
                break;
            case DrawerItem.VIEW_TYPE:
                view = getViewTypeView(convertView, parent, item);
                break;
            case DrawerItem.DATA_SOURCE_TYPE:
                view = getDataSourceView(convertView, parent, item);
                break;
            default:
                // Reached only by an item whose type none of the three row builders handles.
                throw new AssertionError("Unknown view type");
        }
        return view;
    }

    private View getSectionTitleView(View convertView, ViewGroup parent, DrawerItem item) {
        DrawerTitleItem drawerTitleItem = (DrawerTitleItem) item;
        // Title rows, like view-type rows, ignore convertView and are inflated fresh on every
        // call; only data-source rows reuse a recycled view.
        TextView view = (TextView) mLayoutInflater.inflate(R.layout.drawer_separator,
                parent, false);
        view.setText(drawerTitleItem.getLabel());
        return view;
    }

    private View getViewTypeView(View convertView, ViewGroup parent, DrawerItem item) {
        DrawerViewTypeItem drawerViewTypeItem = (DrawerViewTypeItem) item;
        View view = mLayoutInflater.inflate(R.layout.drawer_list_view_type_item, parent, false);
        TextView tv = (TextView) view.findViewById(R.id.label);
        tv.setText(drawerViewTypeItem.getLabel());
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(drawerViewTypeItem.getIconResId());
        tv.setTextColor(Color.WHITE);
        return view;
    }

    private View getDataSourceView(View convertView, ViewGroup parent, DrawerItem item) {
        View view = convertView;
        if (view == null) {
            // Inflated with no parent, so layout params come from the list when the row is
            // attached.
            view = View.inflate(mActivity, R.layout.drawer_list_item, null);
        }
        DrawerDataSourceTypeItem drawerDataSourceTypeItem = (DrawerDataSourceTypeItem) item;
        TextView tv = (TextView) view.findViewById(R.id.label);
        tv.setText(drawerDataSourceTypeItem.getLabel());

        DataSourceType dataSourceType = drawerDataSourceTypeItem.getDataSourceType();
        ImageView syncIcon = (ImageView) view.findViewById(R.id.sync);
        // The all-sources entry never shows the icon; any other source shows it, spinning, only
        // while ProviderHelper reports that source as syncing.
        if (dataSourceType != DataSourceType.TYPE_ALL
                && ProviderHelper.isProviderSyncing(getContext(), dataSourceType)) {
            syncIcon.setVisibility(View.VISIBLE);
            syncIcon.startAnimation(getSyncAnimation());
        } else {
            // A recycled row may still carry the spin from an earlier bind, so the animation is
            // cleared before the icon is hidden.
            syncIcon.clearAnimation();
            syncIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onProviderSyncStateChanged(DataSourceType dataSourceType, boolean isSyncing) {
        // Adapter and list changes have to happen on the UI thread, so the work is posted there
        // rather than done in the caller's thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.updateDrawerForProviders();
                // The drawer items are refreshed first, so the invalidated list rebuilds from the
                // updated entries and re-queries each source's sync state.
                notifyDataSetInvalidated();
            }
        });
    }
}
