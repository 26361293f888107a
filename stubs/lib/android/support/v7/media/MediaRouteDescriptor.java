/*
 * Stand-in for android.support.v7.media.MediaRouteDescriptor of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: how a provider describes one route it
 * publishes (id unique within the provider, name, description, enabled, control filters).
 */
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library class, which keeps its values in a Bundle, this stub holds plain fields. A
 * descriptor here cannot be turned into or rebuilt from a bundle, and it carries only id, name,
 * description, enabled flag and control filters.
 */
public final class MediaRouteDescriptor {
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final boolean mEnabled;
    private final List<IntentFilter> mControlFilters;

    private MediaRouteDescriptor(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mDescription = builder.mDescription;
        mEnabled = builder.mEnabled;
        mControlFilters = Collections.unmodifiableList(new ArrayList<IntentFilter>(builder.mControlFilters));
    }

    public String getId() {
        return mId;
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

    public List<IntentFilter> getControlFilters() {
        return mControlFilters;
    }

    /**
     * A descriptor needs a non-empty id and a non-empty name.
     */
    public boolean isValid() {
        return mId != null && mId.length() > 0 && mName != null && mName.length() > 0;
    }

    @Override
    public String toString() {
        return "MediaRouteDescriptor{ id=" + mId + ", name=" + mName + ", description="
                + mDescription + ", enabled=" + mEnabled + " }";
    }

    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private boolean mEnabled = true;
        private final ArrayList<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();

        public Builder(String id, String name) {
            mId = id;
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            if (filter == null)
                throw new IllegalArgumentException("filter must not be null");
            if (!mControlFilters.contains(filter))
                mControlFilters.add(filter);
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
