/*
 * Stand-in for android.support.v7.media.MediaRouteProvider of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: only the members GalleryNext's route
 * controllers and route provider use. A provider publishes its routes with setDescriptor, hears
 * what the router wants discovered through onDiscoveryRequestChanged, and creates a
 * RouteController when one of its routes is selected. Changes are delivered on the main thread,
 * one message after they are made, as in the library.
 */
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private final ProviderMetadata mMetadata;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Callback mCallback;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private boolean mPendingDiscoveryRequestChange;
    private MediaRouteProviderDescriptor mDescriptor;
    private boolean mPendingDescriptorChange;

    public MediaRouteProvider(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        mContext = context;
        mMetadata = new ProviderMetadata(new ComponentName(context, getClass()));
    }

    public final Context getContext() {
        return mContext;
    }

    public final Handler getHandler() {
        return mHandler;
    }

    public final ProviderMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * Set by the router the provider is added to.
     */
    public final void setCallback(Callback callback) {
        mCallback = callback;
    }

    public final MediaRouteDiscoveryRequest getDiscoveryRequest() {
        return mDiscoveryRequest;
    }

    /**
     * Stores the request and calls onDiscoveryRequestChanged from the main looper. Equal requests
     * are ignored.
     */
    public final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (mDiscoveryRequest == request
                || (mDiscoveryRequest != null && mDiscoveryRequest.equals(request))) {
            return;
        }
        mDiscoveryRequest = request;
        if (!mPendingDiscoveryRequestChange) {
            mPendingDiscoveryRequestChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDiscoveryRequestChange = false;
                    onDiscoveryRequestChanged(mDiscoveryRequest);
                }
            });
        }
    }

    /**
     * Called when the router's wishes change; null means nothing needs discovering.
     */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * Publishes the provider's routes. The callback hears of it from the main looper.
     */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor == descriptor)
            return;
        mDescriptor = descriptor;
        if (!mPendingDescriptorChange) {
            mPendingDescriptorChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDescriptorChange = false;
                    if (mCallback != null)
                        mCallback.onDescriptorChanged(MediaRouteProvider.this, mDescriptor);
                }
            });
        }
    }

    /**
     * Creates the controller of the route with this provider-local id, or returns null when the
     * route is unknown.
     */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    public static final class ProviderMetadata {
        private final ComponentName mComponentName;

        ProviderMetadata(ComponentName componentName) {
            mComponentName = componentName;
        }

        public String getPackageName() {
            return mComponentName.getPackageName();
        }

        public ComponentName getComponentName() {
            return mComponentName;
        }
    }

    public static abstract class Callback {
        public void onDescriptorChanged(MediaRouteProvider provider,
                MediaRouteProviderDescriptor descriptor) {
        }
    }

    /**
     * Controls one selected route. The router calls onSelect after creating it, and onUnselect
     * then onRelease when another route is selected.
     */
    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        /**
         * Returns true when the request was handled and the callback will hear the result.
         */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
