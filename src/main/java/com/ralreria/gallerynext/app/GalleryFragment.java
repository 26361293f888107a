package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.ralreria.gallerynext.data.DataSourceObserver;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.ProviderHelper;
import com.ralreria.gallerynext.views.HeaderGridView;

/**
 * Base of the views shown in GalleryActivity's content: a grid with a progress view and an empty
 * view, reloaded when the data source changes.
 */
public abstract class GalleryFragment extends Fragment implements DataSourceObserver {

    protected View mProgressContainer;
    protected View mEmptyView;
    protected View mEmptyButtonView;
    protected HeaderGridView mGridView;
    protected boolean mIsAttached;

    protected abstract void initGrid(View root);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsAttached = false;
    }

    /**
     * May be called before the fragment is attached; the selection is then already stored in
     * GalleryApp by the activity.
     */
    public void setDataSourceType(DataSourceType type) {
        if (mIsAttached) {
            ((GalleryApp) getActivity().getApplication()).mDataSourceType = type;
        }
        onDataSourceChanged(type);
    }

    /**
     * Subclasses reload their data here and call super.
     */
    @Override
    public void onDataSourceChanged(DataSourceType type) {
    }

    public void showLoading(boolean loading) {
        mProgressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * The All source has no sync service of its own.
     */
    public boolean isCurrentDataSourceSyncing() {
        DataSourceType type = DataSourceTypeManager.getDataSourceType(getActivity());
        return type != DataSourceType.TYPE_ALL && ProviderHelper.isProviderSyncing(getActivity(), type);
    }
}
