package cn.bravelix.horm.cache.impl;

/**
 * Settings of GuavaCacheKit: minutes an entry lives after it is written, and the most entries kept.
 */
public class GuavaCacheConfig {

    private long expireAfterWrite = 30L;

    private long maximumSize = 10000L;

    public long getExpireAfterWrite() {
        return expireAfterWrite;
    }

    public void setExpireAfterWrite(long expireAfterWrite) {
        this.expireAfterWrite = expireAfterWrite;
    }

    public long getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(long maximumSize) {
        this.maximumSize = maximumSize;
    }
}
