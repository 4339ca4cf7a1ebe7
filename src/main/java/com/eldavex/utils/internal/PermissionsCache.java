package com.eldavex.utils.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Permission results already worked out per object and option. */
public class PermissionsCache {

    private static final PermissionsCache INSTANCE = new PermissionsCache();

    private final Map<Permissioned, Map<Integer, Boolean>> mCache = new WeakHashMap<>();

    public static PermissionsCache getPermissionCache() {
        return INSTANCE;
    }

    /** The cached result, or null when not worked out yet. */
    public synchronized Boolean getPermission(Permissioned obj, int optionValue) {
        Map<Integer, Boolean> results = mCache.get(obj);
        return results == null ? null : results.get(optionValue);
    }

    public synchronized void putPermission(Permissioned obj, int optionValue, boolean allowed) {
        Map<Integer, Boolean> results = mCache.get(obj);
        if (results == null) {
            results = new HashMap<>();
            mCache.put(obj, results);
        }
        results.put(optionValue, allowed);
    }

    /** Forgets the results for the object, e.g. after it was loaded again. */
    public synchronized void discardPermission(Permissioned obj) {
        mCache.remove(obj);
    }
}
