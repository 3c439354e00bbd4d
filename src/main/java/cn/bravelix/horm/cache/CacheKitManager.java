/*
 * Keeps one static ICacheKit; get returns null until set receives a non-null kit.
 */
package cn.bravelix.horm.cache;

public final class CacheKitManager {

    private static ICacheKit cacheKit = null;

    public static ICacheKit get() {
        return cacheKit;
    }

    public static void set(ICacheKit cacheKit) {
        // Null is ignored, so an installed kit cannot be cleared.
        if (cacheKit != null) {
            CacheKitManager.cacheKit = cacheKit;
        }
    }
}
