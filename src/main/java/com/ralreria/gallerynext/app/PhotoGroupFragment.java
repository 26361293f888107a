/*
 * Shows photos as groups in a header grid, with the grouping strategy named by the fragment's
 * "group-tag" argument. A PhotoGroupLoader built with that strategy loads the groups, which are
 * copied into a list the fragment owns. The adapter wraps that same list, so each reload refills
 * the list in place and notifies the adapter instead of replacing it. The adapter needs the
 * orientation when it is created, so the orientation is read before the loader starts and is
 * pushed to the adapter on configuration changes. Tapping a group opens a GroupViewerFragment for
 * that group with the same strategy.
 */
package com.ralreria.gallerynext.app;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.adapters.PhotoGroupAdapter;
import com.ralreria.gallerynext.common.ActionBarAutoHide;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.PhotoGroupLoader;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.views.GroupedPhotoView;
import com.ralreria.gallerynext.views.HeaderGridView;

import java.util.ArrayList;
import java.util.List;

public class PhotoGroupFragment extends GalleryFragment implements GroupedPhotoView.GroupPhotoClickListener,
        LoaderManager.LoaderCallbacks<List<PhotoGroupAdapter.Group>> {

    /**
     * the argument specifying which tag will be used to group photos together
     */
    public static final String PARAM_GROUP_STRATEGY_TAG = "group-tag";
    public static final String TAG = PhotoGroupFragment.class.getSimpleName();

    private static final int LOADER_ID_GROUPS = 1;
    private HeaderGridView mGrid;
    private PhotoGroupAdapter mPhotoGroupAdapter;
    /**
     * Owned here and shared with the adapter. It must be changed in place and followed by
     * notifyDataSetChanged, never swapped for another list.
     */
    private final ArrayList<PhotoGroupAdapter.Group> mGroups = new ArrayList<PhotoGroupAdapter.Group>();

    /**
     * the type of grouping strategy
     */
    private String mGroupStrategy;
    /**
     * Read before the loader starts and updated on rotation. It is handed to the adapter.
     */
    private int mOrientation;
    private View mHeader;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-setting the adapter makes the grid rebuild its cells for the new orientation. The
        // first visible position is restored afterwards. An adapter made later takes the new one.
        mOrientation = newConfig.orientation;
        if (mPhotoGroupAdapter != null) {
            mPhotoGroupAdapter.setOrientation(mOrientation);
            int position = mGrid.getFirstVisiblePosition();
            mGrid.setAdapter(mPhotoGroupAdapter);
            mGrid.setSelection(position);
            // The column count is read from resources, so it can differ by orientation.
            mGrid.setNumColumns(getResources().getInteger(R.integer.num_columns));
        }
        updateActionBarSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photogroup_content, container, false);
        initGrid(root);
        // Requires arguments carrying PARAM_GROUP_STRATEGY_TAG. The strategy is used by both the
        // loader and the adapter.
        mGroupStrategy = getArguments().getString(PARAM_GROUP_STRATEGY_TAG);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.add_photo_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProviderChooserFragment providerChooserFragment = new ProviderChooserFragment();
                providerChooserFragment.show(getFragmentManager(), "ProviderChooserFragment");
            }
        });
        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryUtils.startCameraActivity(getActivity());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The orientation is set before the loader is created, because the adapter built in
        // onLoadFinished uses it.
        mOrientation = getResources().getConfiguration().orientation;
        getLoaderManager().initLoader(LOADER_ID_GROUPS, null, this);
    }

    @Override
    protected void initGrid(View root) {
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGrid = (HeaderGridView) root.findViewById(android.R.id.list);
        mGrid.setOnTouchListener(new ActionBarAutoHide(getActivity()));
        updateActionBarSpace();
        mGridView = mGrid;
        mEmptyView = root.findViewById(android.R.id.empty);
        mEmptyButtonView = root.findViewById(R.id.empty_buttons);
    }

    private void updateActionBarSpace(){
        if (mHeader != null){
            mGrid.removeHeaderView(mHeader);
        }
        mHeader = ((GalleryActivity) getActivity()).getActionBarSpace();
        mGrid.addHeaderView(mHeader, null, false);
    }

    /**
     * Clears the shown groups at once and asks the loader to reload. The empty view is hidden so
     * it does not flash while the new source loads.
     */
    @Override
    public void onDataSourceChanged(DataSourceType type) {
        super.onDataSourceChanged(type);
        if (mIsAttached) {
            mEmptyView.setVisibility(View.GONE);
            mGroups.clear();
            if (mPhotoGroupAdapter != null)
                mPhotoGroupAdapter.notifyDataSetChanged();
            Loader<?> loader = getLoaderManager().getLoader(LOADER_ID_GROUPS);
            if (loader != null) {
                // onContentChanged starts a load at once if the loader is started. Otherwise it
                // marks the content as changed for the next start.
                loader.onContentChanged();
            }
        }
    }

    @Override
    public Loader<List<PhotoGroupAdapter.Group>> onCreateLoader(int id, Bundle args) {
        // The spinner is shown while syncing, or when nothing is on screen yet.
        if (isCurrentDataSourceSyncing() || mPhotoGroupAdapter == null || mPhotoGroupAdapter.getCount() == 0)
            showLoading(true);
        return new PhotoGroupLoader(getActivity(), mGroupStrategy);
    }

    @Override
    public void onLoadFinished(Loader<List<PhotoGroupAdapter.Group>> loader,
                               List<PhotoGroupAdapter.Group> data) {
        boolean isSyncing = isCurrentDataSourceSyncing();
        //Hide the spinner when the sync is finished regardless of results
        if (data.size() > 0 || !isSyncing)
            showLoading(false);

        // The empty view is attached to the grid only after a load returns no groups. It is hidden
        // again on every data source change.
        if (data.size() == 0) {
            showLoading(false);
            mGrid.setEmptyView(mEmptyView);
        }
        // The first load creates the adapter over mGroups. Later loads replace the list contents
        // in place.
        if (mPhotoGroupAdapter == null) {
            mGroups.addAll(data);
            mPhotoGroupAdapter = new PhotoGroupAdapter(getActivity(), mGroups, this, mGroupStrategy, mOrientation);
            mGrid.setAdapter(mPhotoGroupAdapter);
        } else {
            mGroups.clear();
            mGroups.addAll(data);
            mPhotoGroupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PhotoGroupAdapter.Group>> loader) {
        if (mPhotoGroupAdapter != null)
            mPhotoGroupAdapter.clear();
    }

    @Override
    public void onClick(GroupedPhotoView parent, View view, String name, String description, String bucket) {
        // The action bar is shown again because grid touches may have hidden it.
        getActivity().getActionBar().show();
        GroupViewerFragment.createAndShow(
                getActivity(),
                bucket,
                name,
                description,
                mGroupStrategy);
    }
}
