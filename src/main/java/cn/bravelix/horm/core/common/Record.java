/*
 * Holds one result row as an insertion-ordered map from column label to value, filled by a
 * chainable set and read by a get whose label matching follows the global case-sensitivity
 * setting.
 */
package cn.bravelix.horm.core.common;

import cn.bravelix.horm.config.OrmConfigHolder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The columns of one row in order. Labels are matched without regard to case unless
 * case-sensitive is on.
 */
public class Record {

    private final Map<String, Object> columns = new LinkedHashMap<>();

    public Record set(String column, Object value) {
        columns.put(column, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String column) {
        if (columns.containsKey(column) || OrmConfigHolder.isCaseSensitive()) {
            return (T) columns.get(column);
        }
        // The case-insensitive fallback scans in insertion order and returns the first label equal
        // ignoring case; no match gives null, the same as a missing key.
        for (Map.Entry<String, Object> e : columns.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return (T) e.getValue();
            }
        }
        return null;
    }

    /**
     * The live map is returned, so changes through it show in get and toString.
     */
    public Map<String, Object> getColumns() {
        return columns;
    }

    public Set<String> getColumnNames() {
        return columns.keySet();
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}
