/*
 * Stand-in for android.support.v7.media.MediaRouter of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: only the members GalleryNext, its route
 * provider and the chooser dialog use.
 *
 * One router per application (a new application gets a new router). It knows the routes
 * published by the providers added to it, plus a default route standing for the device itself
 * (package "android", no controller). Selecting a route asks its provider for a RouteController
 * (onCreateRouteController, then onSelect); the previously selected route's controller gets
 * onUnselect and onRelease. Control requests sent to the selected route go to its controller; any
 * other request, or one the controller declines, gets onError(null, null). Callbacks hear of
 * routes matching their selector (all routes with CALLBACK_FLAG_UNFILTERED_EVENTS), from the main
 * looper. Callbacks added with CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or
 * CALLBACK_FLAG_REQUEST_DISCOVERY make up the discovery request handed to every provider.
 */
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library router, this stub never checks the calling thread, where the library throws
 * IllegalStateException off the main thread. It also knows only the providers passed to
 * addProvider, not the route provider services of other installed applications.
 */
public final class MediaRouter {
    private static final String TAG = "MediaRouter";

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 1 << 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";
    private static final String SYSTEM_PACKAGE = "android";

    private static MediaRouter sInstance;

    private final Context mApplicationContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
    private final ArrayList<ProviderInfo> mProviders = new ArrayList<ProviderInfo>();
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final ProviderCallback mProviderCallback = new ProviderCallback();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedRouteController;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;

    private MediaRouter(Context applicationContext) {
        mApplicationContext = applicationContext;
        ProviderInfo system = new ProviderInfo(null, SYSTEM_PACKAGE,
                new ComponentName(SYSTEM_PACKAGE, MediaRouter.class.getName()));
        mProviders.add(system);
        IntentFilter liveAudio = new IntentFilter();
        liveAudio.addCategory("android.media.intent.category.LIVE_AUDIO");
        liveAudio.addCategory("android.media.intent.category.LIVE_VIDEO");
        // The library's default route comes from its system route provider, which sets its name
        // and filters for the device. Here it is built in code with the fixed name Phone and a
        // single live audio and video filter. Its ProviderInfo has no provider instance, so
        // selecting it never creates a controller.
        mDefaultRoute = new RouteInfo(system, DEFAULT_ROUTE_ID);
        mDefaultRoute.update(new MediaRouteDescriptor.Builder(DEFAULT_ROUTE_ID, "Phone")
                .addControlFilter(liveAudio)
                .build());
        system.mRoutes.add(mDefaultRoute);
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * Returns the router of the context's application, creating it on first use.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        // The library keeps one router object per context, and all of them share one process-wide
        // state that is never torn down. This stub keeps a single router and replaces it when the
        // application context differs. The old router's callbacks are cleared, its providers are
        // detached and its controller is released, so a router obtained earlier hears no further
        // route events.
        if (sInstance == null || sInstance.mApplicationContext != app) {
            // A new application (under a test host, the next test's) gets a new router; the old
            // one lets go of its providers and releases its controller.
            if (sInstance != null)
                sInstance.shutdown();
            sInstance = new MediaRouter(app);
        }
        return sInstance;
    }

    private void shutdown() {
        mCallbackRecords.clear();
        for (ProviderInfo info : mProviders) {
            if (info.mProvider != null) {
                info.mProvider.setCallback(null);
                info.mProvider.setDiscoveryRequest(null);
            }
        }
        if (mSelectedRouteController != null) {
            mSelectedRouteController.onUnselect();
            mSelectedRouteController.onRelease();
            mSelectedRouteController = null;
        }
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null)
            throw new IllegalArgumentException("route must not be null");
        if (!mRoutes.contains(route)) {
            Log.w(TAG, "Ignoring attempt to select removed route: " + route);
            return;
        }
        if (!route.mEnabled) {
            Log.w(TAG, "Ignoring attempt to select disabled route: " + route);
            return;
        }
        setSelectedRoute(route);
    }

    /**
     * Makes the routes the provider publishes known, now and whenever it publishes again.
     */
    public void addProvider(MediaRouteProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("provider must not be null");
        if (findProvider(provider) != null)
            return;
        ProviderInfo info = new ProviderInfo(provider, provider.getMetadata().getPackageName(),
                provider.getMetadata().getComponentName());
        mProviders.add(info);
        dispatch(Event.PROVIDER_ADDED, info, null);
        updateProviderContents(info, provider.getDescriptor());
        provider.setCallback(mProviderCallback);
        provider.setDiscoveryRequest(mDiscoveryRequest);
    }

    public void removeProvider(MediaRouteProvider provider) {
        ProviderInfo info = findProvider(provider);
        if (info == null)
            return;
        provider.setCallback(null);
        provider.setDiscoveryRequest(null);
        updateProviderContents(info, null);
        mProviders.remove(info);
        dispatch(Event.PROVIDER_REMOVED, info, null);
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * Adding a callback again merges the selector into its selector and adds the flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        if (callback == null)
            throw new IllegalArgumentException("callback must not be null");
        CallbackRecord record = findCallbackRecord(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            mCallbackRecords.add(record);
        }
        record.mSelector = new MediaRouteSelector.Builder(record.mSelector).addSelector(selector).build();
        record.mFlags |= flags;
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        if (callback == null)
            throw new IllegalArgumentException("callback must not be null");
        CallbackRecord record = findCallbackRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
            updateDiscoveryRequest();
        }
    }

    private CallbackRecord findCallbackRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback)
                return record;
        }
        return null;
    }

    private ProviderInfo findProvider(MediaRouteProvider provider) {
        for (ProviderInfo info : mProviders) {
            if (info.mProvider == provider)
                return info;
        }
        return null;
    }

    private void updateDiscoveryRequest() {
        boolean discover = false;
        boolean activeScan = false;
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (CallbackRecord record : mCallbackRecords) {
            if ((record.mFlags & (CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | CALLBACK_FLAG_REQUEST_DISCOVERY)) == 0)
                continue;
            discover = true;
            builder.addSelector(record.mSelector);
            if ((record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0)
                activeScan = true;
        }
        MediaRouteSelector selector = builder.build();
        if (!discover || selector.isEmpty())
            mDiscoveryRequest = null;
        else
            mDiscoveryRequest = new MediaRouteDiscoveryRequest(selector, activeScan);
        for (ProviderInfo info : mProviders) {
            if (info.mProvider != null)
                info.mProvider.setDiscoveryRequest(mDiscoveryRequest);
        }
    }

    /**
     * Brings the provider's routes in line with its descriptor: new routes are added, known ones
     * updated, missing ones removed (the selected one first gives way to the default route).
     */
    private void updateProviderContents(ProviderInfo provider, MediaRouteProviderDescriptor descriptor) {
        ArrayList<RouteInfo> kept = new ArrayList<RouteInfo>();
        if (descriptor != null) {
            for (MediaRouteDescriptor routeDescriptor : descriptor.getRoutes()) {
                if (routeDescriptor == null || !routeDescriptor.isValid()) {
                    Log.w(TAG, "Ignoring invalid route descriptor: " + routeDescriptor);
                    continue;
                }
                RouteInfo route = provider.findRoute(routeDescriptor.getId());
                if (route != null && kept.contains(route)) {
                    Log.w(TAG, "Ignoring route descriptor with duplicate id: " + routeDescriptor);
                    continue;
                }
                if (route == null) {
                    route = new RouteInfo(provider, routeDescriptor.getId());
                    route.update(routeDescriptor);
                    provider.mRoutes.add(route);
                    mRoutes.add(route);
                    dispatch(Event.ROUTE_ADDED, null, route);
                }
                else if (route.update(routeDescriptor)) {
                    dispatch(Event.ROUTE_CHANGED, null, route);
                }
                kept.add(route);
            }
        }
        for (RouteInfo route : new ArrayList<RouteInfo>(provider.mRoutes)) {
            if (kept.contains(route))
                continue;
            if (route == mSelectedRoute)
                setSelectedRoute(mDefaultRoute);
            provider.mRoutes.remove(route);
            mRoutes.remove(route);
            dispatch(Event.ROUTE_REMOVED, null, route);
        }
        if (mSelectedRoute != null && !mSelectedRoute.mEnabled)
            setSelectedRoute(mDefaultRoute);
    }

    private void setSelectedRoute(RouteInfo route) {
        if (mSelectedRoute == route)
            return;
        if (mSelectedRoute != null) {
            dispatch(Event.ROUTE_UNSELECTED, null, mSelectedRoute);
            if (mSelectedRouteController != null) {
                mSelectedRouteController.onUnselect();
                mSelectedRouteController.onRelease();
                mSelectedRouteController = null;
            }
        }
        mSelectedRoute = route;
        if (route.mProvider.mProvider != null) {
            mSelectedRouteController = route.mProvider.mProvider.onCreateRouteController(route.mDescriptorId);
            if (mSelectedRouteController != null)
                mSelectedRouteController.onSelect();
        }
        dispatch(Event.ROUTE_SELECTED, null, route);
    }

    void sendControlRequest(RouteInfo route, Intent intent, ControlRequestCallback callback) {
        if (intent == null)
            throw new IllegalArgumentException("intent must not be null");
        if (route == mSelectedRoute && mSelectedRouteController != null) {
            if (mSelectedRouteController.onControlRequest(intent, callback))
                return;
        }
        if (callback != null)
            callback.onError(null, null);
    }

    private enum Event {
        ROUTE_ADDED, ROUTE_REMOVED, ROUTE_CHANGED, ROUTE_SELECTED, ROUTE_UNSELECTED,
        PROVIDER_ADDED, PROVIDER_REMOVED
    }

    /**
     * Delivers an event from the main looper to the callbacks registered at that time.
     */
    private void dispatch(final Event event, final ProviderInfo provider, final RouteInfo route) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbackRecords)) {
                    if (!mCallbackRecords.contains(record))
                        continue;
                    Callback callback = record.mCallback;
                    switch (event) {
                        case PROVIDER_ADDED:
                            callback.onProviderAdded(MediaRouter.this, provider);
                            continue;
                        case PROVIDER_REMOVED:
                            callback.onProviderRemoved(MediaRouter.this, provider);
                            continue;
                        default:
                            break;
                    }
                    if ((record.mFlags & CALLBACK_FLAG_UNFILTERED_EVENTS) == 0
                            && !route.matchesSelector(record.mSelector)) {
                        continue;
                    }
                    switch (event) {
                        case ROUTE_ADDED:
                            callback.onRouteAdded(MediaRouter.this, route);
                            break;
                        case ROUTE_REMOVED:
                            callback.onRouteRemoved(MediaRouter.this, route);
                            break;
                        case ROUTE_CHANGED:
                            callback.onRouteChanged(MediaRouter.this, route);
                            break;
                        case ROUTE_SELECTED:
                            callback.onRouteSelected(MediaRouter.this, route);
                            break;
                        case ROUTE_UNSELECTED:
                            callback.onRouteUnselected(MediaRouter.this, route);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private final class ProviderCallback extends MediaRouteProvider.Callback {
        @Override
        public void onDescriptorChanged(MediaRouteProvider provider,
                MediaRouteProviderDescriptor descriptor) {
            ProviderInfo info = findProvider(provider);
            if (info != null)
                updateProviderContents(info, descriptor);
        }
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
        int mFlags;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }
    }

    /**
     * Hears the outcome of a control request.
     */
    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    public static final class ProviderInfo {
        final MediaRouteProvider mProvider;
        private final String mPackageName;
        private final ComponentName mComponentName;
        final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();

        ProviderInfo(MediaRouteProvider provider, String packageName, ComponentName componentName) {
            mProvider = provider;
            mPackageName = packageName;
            mComponentName = componentName;
        }

        public MediaRouteProvider getProviderInstance() {
            return mProvider;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public ComponentName getComponentName() {
            return mComponentName;
        }

        public List<RouteInfo> getRoutes() {
            return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
        }

        RouteInfo findRoute(String descriptorId) {
            for (RouteInfo route : mRoutes) {
                if (route.mDescriptorId.equals(descriptorId))
                    return route;
            }
            return null;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteProviderInfo{ packageName=" + mPackageName + " }";
        }
    }

    public final class RouteInfo {
        final ProviderInfo mProvider;
        final String mDescriptorId;
        private final String mUniqueId;
        private String mName;
        private String mDescription;
        boolean mEnabled;
        private List<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();

        RouteInfo(ProviderInfo provider, String descriptorId) {
            mProvider = provider;
            mDescriptorId = descriptorId;
            mUniqueId = provider.mComponentName.flattenToShortString() + ":" + descriptorId;
        }

        /**
         * Takes the descriptor's values; returns whether any changed.
         */
        boolean update(MediaRouteDescriptor descriptor) {
            boolean changed = !equal(mName, descriptor.getName())
                    || !equal(mDescription, descriptor.getDescription())
                    || mEnabled != descriptor.isEnabled()
                    || !mControlFilters.equals(descriptor.getControlFilters());
            mName = descriptor.getName();
            mDescription = descriptor.getDescription();
            mEnabled = descriptor.isEnabled();
            mControlFilters = descriptor.getControlFilters();
            return changed;
        }

        private boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        public ProviderInfo getProvider() {
            return mProvider;
        }

        /**
         * Unique within the router: the provider's component and the provider's own route id.
         */
        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public boolean isDefault() {
            return this == mDefaultRoute;
        }

        public boolean isSelected() {
            return this == mSelectedRoute;
        }

        public List<IntentFilter> getControlFilters() {
            return mControlFilters;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null)
                throw new IllegalArgumentException("selector must not be null");
            return selector.matchesControlFilters(mControlFilters);
        }

        public void select() {
            selectRoute(this);
        }

        /**
         * Hands the intent to this route's controller when this route is selected.
         */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            MediaRouter.this.sendControlRequest(this, intent, callback);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ uniqueId=" + mUniqueId + ", name=" + mName
                    + ", description=" + mDescription + ", enabled=" + mEnabled + " }";
        }
    }
}
