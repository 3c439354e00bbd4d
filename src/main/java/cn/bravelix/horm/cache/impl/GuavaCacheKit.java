/*
 * Implements ICacheKit with a Guava cache that is capped in size and expires entries a configured
 * number of minutes after writing. A lookup calls the loader only when the key is absent, and a
 * null load is stored as an empty Optional, then returned as null.
 */
package cn.bravelix.horm.cache.impl;

import cn.bravelix.horm.cache.ICacheKit;
import cn.bravelix.horm.cache.IDataLoader;
import cn.bravelix.horm.util.GLog;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class GuavaCacheKit implements ICacheKit {

    /**
     * Values are wrapped in Optional because Guava caches refuse null values.
     */
    private Cache<String, Optional<Object>> cache;

    public GuavaCacheKit() {
        this(new GuavaCacheConfig());
    }

    public GuavaCacheKit(GuavaCacheConfig guavaCacheConfig) {
        // A null config falls back to default settings.
        if (guavaCacheConfig == null) {
            guavaCacheConfig = new GuavaCacheConfig();
        }
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(guavaCacheConfig.getExpireAfterWrite()))
                .maximumSize(guavaCacheConfig.getMaximumSize())
                .build();
    }

    @Override
    public <T> T get(String cacheKey, IDataLoader dataLoader) {

        Callable<Optional<Object>> callable = () -> {
            GLog.debug("loaded from db, cache key: {} ", cacheKey);
            return Optional.ofNullable(dataLoader.load());
        };

        try {
            final Optional<Object> wrappedObject = this.cache.get(cacheKey, callable);
            // The cast is unchecked, so a mismatched T only fails where the caller uses the
            // result.
            return wrappedObject.isPresent() ? (T) wrappedObject.get() : null;
        }
        catch (ExecutionException e) {
            // The exception is logged and the caller gets null, the same as for an empty result.
            GLog.error("get cache error", e);
            return null;
        }
    }

}
