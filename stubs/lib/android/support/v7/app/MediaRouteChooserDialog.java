/*
 * Stand-in for android.support.v7.app.MediaRouteChooserDialog of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: only the members GalleryNext calls. While
 * shown it scans actively for routes matching its selector and lists them (enabled, not the
 * default route, sorted by name) in a ListView with id android.R.id.list; "Searching for
 * devices..." (android.R.id.empty) shows while there are none. Tapping a route selects it and
 * closes the dialog.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaRouteChooserDialog extends Dialog {
    private final MediaRouter mRouter;
    private final MediaRouterCallback mCallback = new MediaRouterCallback();
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private RouteAdapter mAdapter;
    private boolean mStarted;

    public MediaRouteChooserDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
        mRouter = MediaRouter.getInstance(getContext());
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        if (!mSelector.equals(selector)) {
            mSelector = selector;
            // mStarted plays the part of the library dialog's attached-to-window flag, so a
            // selector change only re-registers the callback between onStart and onStop.
            if (mStarted) {
                mRouter.removeCallback(mCallback);
                mRouter.addCallback(selector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
            refreshRoutes();
        }
    }

    /**
     * Lists a route when it is enabled, is not the default route and matches the selector.
     */
    public boolean onFilterRoute(MediaRouter.RouteInfo route) {
        return !route.isDefault() && route.isEnabled() && route.matchesSelector(mSelector);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title here, and the searching text below, are fixed English strings. The library
        // dialog takes them from its localized resources and inflates its layout from resources
        // instead of building its views in code.
        setTitle("Connect to device");

        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        mAdapter = new RouteAdapter(context);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(mAdapter);

        TextView empty = new TextView(context);
        empty.setId(android.R.id.empty);
        empty.setText("Searching for devices\u2026");
        empty.setPadding(padding, padding, padding, padding);
        list.setEmptyView(empty);

        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * This stub registers its active-scan callback in onStart and removes it in onStop. The
     * library dialog does this when it is attached to and detached from its window.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    private void refreshRoutes() {
        if (mAdapter == null)
            return;
        ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (onFilterRoute(route))
                routes.add(route);
        }
        Collections.sort(routes, new Comparator<MediaRouter.RouteInfo>() {
            @Override
            public int compare(MediaRouter.RouteInfo lhs, MediaRouter.RouteInfo rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(routes);
        mAdapter.notifyDataSetChanged();
    }

    private final class RouteAdapter extends ArrayAdapter<MediaRouter.RouteInfo>
            implements AdapterView.OnItemClickListener {
        RouteAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                Context context = getContext();
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        context.getResources().getDisplayMetrics());
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                TextView name = new TextView(context);
                name.setId(android.R.id.text1);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                TextView description = new TextView(context);
                description.setId(android.R.id.text2);
                row.addView(name);
                row.addView(description);
            }
            MediaRouter.RouteInfo route = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(route.getName());
            TextView description = (TextView) row.findViewById(android.R.id.text2);
            description.setText(route.getDescription());
            description.setVisibility(TextUtils.isEmpty(route.getDescription()) ? View.GONE : View.VISIBLE);
            row.setEnabled(route.isEnabled());
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaRouter.RouteInfo route = getItem(position);
            if (route.isEnabled()) {
                route.select();
                dismiss();
            }
        }
    }

    private final class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismiss();
        }
    }
}
