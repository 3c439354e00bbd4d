package cn.bravelix.horm.model.base;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of mapped models. The fields named in getNullableFields() are written as NULL by an update
 * when their value is null; other null fields keep the stored value.
 */
public abstract class Model<T extends Model<T>> implements Serializable {

    private transient Set<String> nullableFields;

    /**
     * Field names (not column names); the set may be changed in place.
     */
    public Set<String> getNullableFields() {
        if (nullableFields == null) {
            nullableFields = new HashSet<>();
        }
        return nullableFields;
    }
}
