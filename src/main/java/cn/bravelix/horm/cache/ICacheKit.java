/*
 * Contract for keyed lookups where the caller supplies a loader for the value.
 */
package cn.bravelix.horm.cache;

public interface ICacheKit {

    <T> T get(String cacheKey, IDataLoader dataLoader);

}
