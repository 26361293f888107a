/*
 * Stand-in for android.support.v7.media.MediaRouteSelector of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: only the members GalleryNext, the router
 * and the chooser dialog use. A selector is a set of control categories; a route matches it when
 * one of the route's control filters has one of those categories.
 */
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean hasControlCategory(String category) {
        return category != null && mControlCategories.contains(category);
    }

    /**
     * True when at least one of the filters has at least one of this selector's categories.
     */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters != null) {
            for (IntentFilter filter : filters) {
                if (filter == null)
                    continue;
                for (String category : mControlCategories) {
                    if (filter.hasCategory(category))
                        return true;
                }
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        public Builder(MediaRouteSelector selector) {
            addSelector(selector);
        }

        public Builder addControlCategory(String category) {
            if (category == null)
                throw new IllegalArgumentException("category must not be null");
            if (!mControlCategories.contains(category))
                mControlCategories.add(category);
            return this;
        }

        public Builder addControlCategories(Collection<String> categories) {
            for (String category : categories)
                addControlCategory(category);
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            return addControlCategories(selector.getControlCategories());
        }

        public MediaRouteSelector build() {
            if (mControlCategories.isEmpty())
                return EMPTY;
            return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
