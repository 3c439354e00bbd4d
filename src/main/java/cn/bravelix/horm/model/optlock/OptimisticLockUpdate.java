package cn.bravelix.horm.model.optlock;

import java.lang.reflect.Field;

/**
 * The @Version field of a model being updated: the update writes the new version and matches the
 * row only while it still holds the old one.
 */
public class OptimisticLockUpdate {

    private final Field versionField;

    private final Object oldVersionValue;

    private final Object newVersionValue;

    OptimisticLockUpdate(Field versionField, Object oldVersionValue, Object newVersionValue) {
        this.versionField = versionField;
        this.oldVersionValue = oldVersionValue;
        this.newVersionValue = newVersionValue;
    }

    public Field getVersionField() {
        return versionField;
    }

    /**
     * The field name of the version (a key of ModelFabric.getAttrMapping()).
     */
    public String getVersionFieldAttr() {
        return versionField.getName();
    }

    public Object getOldVersionValue() {
        return oldVersionValue;
    }

    public Object getNewVersionValue() {
        return newVersionValue;
    }
}
