package cn.bravelix.horm.model.optlock;

import java.lang.reflect.Field;

/**
 * The @Version field of a model being inserted and the version it starts at.
 */
public class OptimisticLockInsert {

    private final Field versionField;

    private final Object initVersionValue;

    OptimisticLockInsert(Field versionField, Object initVersionValue) {
        this.versionField = versionField;
        this.initVersionValue = initVersionValue;
    }

    public Field getVersionField() {
        return versionField;
    }

    public Object getInitVersionValue() {
        return initVersionValue;
    }
}
