/*
 * Callback that produces the value for a cache key when asked.
 */
package cn.bravelix.horm.cache;

public interface IDataLoader {

    Object load();
}
