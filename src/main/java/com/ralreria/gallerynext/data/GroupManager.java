/*
 * Process-wide registry that maps strategy tags to grouping strategies. The first getInstance call
 * creates the single instance and registers an album strategy and a moment strategy built with
 * that call's context. Later calls return the same instance and do not use their context.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;

public class GroupManager {

    private static GroupManager sInstance;

    private final HashMap<String, GroupingStrategy> mGroupingStrategies = new HashMap<String, GroupingStrategy>();

    private GroupManager() {
        // Don't allow creation of more than one of these
    }

    public static GroupManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupManager();
            sInstance.mGroupingStrategies.put(AlbumGroupStrategy.TAG, new AlbumGroupStrategy(context));
            sInstance.mGroupingStrategies.put(MomentGroupStrategy.TAG, new MomentGroupStrategy(context));
        }
        return sInstance;
    }

    /**
     * Returns null for a name that is not registered.
     */
    public GroupingStrategy getGroupingStrategy(String strategyName) {
        return mGroupingStrategies.get(strategyName);
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<GroupingStrategy> getGroupingStrategies() {
        return mGroupingStrategies.values();
    }
}
