/*
 * Stand-in for android.support.v7.media.MediaRouteProviderDescriptor of the Android Support
 * Library (mediarouter-v7), which Maven Central does not serve: the set of routes a provider
 * publishes at one time.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The library class keeps its routes in a Bundle; this stub keeps only a read-only copy of the
 * route list.
 */
public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = Collections.unmodifiableList(routes);
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return mRoutes;
    }

    @Override
    public String toString() {
        return "MediaRouteProviderDescriptor{ routes=" + mRoutes + " }";
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> mRoutes = new ArrayList<MediaRouteDescriptor>();

        public Builder() {
        }

        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null)
                throw new IllegalArgumentException("route must not be null");
            if (mRoutes.contains(route))
                throw new IllegalArgumentException("route descriptor already added");
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<MediaRouteDescriptor>(mRoutes));
        }
    }
}
