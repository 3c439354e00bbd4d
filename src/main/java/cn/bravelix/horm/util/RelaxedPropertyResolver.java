/*
 * Extracts the prefixed subset of a Properties object as a plain map with shortened keys.
 */
package cn.bravelix.horm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The properties under one prefix, with the prefix and its dot taken off the keys.
 */
public class RelaxedPropertyResolver {

    private final Properties properties;

    private final String prefix;

    public RelaxedPropertyResolver(Properties properties, String prefix) {
        this.properties = properties;
        // A missing trailing dot is added, so the prefixes pool and pool. behave alike: pool.size
        // maps to size, while poolsize does not match.
        this.prefix = prefix.endsWith(".") ? prefix : prefix + ".";
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (properties == null) {
            return map;
        }
        // stringPropertyNames includes default properties and skips entries whose key or value is
        // not a String.
        for (String key : properties.stringPropertyNames()) {
            // The length check drops a key equal to the prefix itself, which would otherwise map
            // to an empty key.
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                map.put(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        return map;
    }
}
