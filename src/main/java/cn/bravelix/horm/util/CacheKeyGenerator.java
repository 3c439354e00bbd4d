/*
 * Derives cache keys from SQL statements, optionally hashing them.
 */
package cn.bravelix.horm.util;

import cn.bravelix.horm.config.OrmConfigHolder;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public final class CacheKeyGenerator {

    private CacheKeyGenerator() {
    }

    /**
     * The statement itself, or its MD5 hex when cache-key-md5 is on.
     */
    @SuppressWarnings("deprecation")
    public static String generateCacheKey(String statement) {
        // Null passes through unchanged. The setting is read on every call, so changing
        // cache-key-md5 changes the keys produced from then on.
        if (statement == null || !OrmConfigHolder.getOrmConfig().isCacheKeyMd5()) {
            return statement;
        }
        // The key is 32 lowercase hex characters.
        return Hashing.md5().hashString(statement, StandardCharsets.UTF_8).toString();
    }
}
