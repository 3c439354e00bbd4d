package cn.bravelix.horm.dialect;

import cn.bravelix.horm.exception.HORMException;

/**
 * A database kind, named as in DbConstant.
 */
public interface DbType {

    String getValue();

    /**
     * The kind whose name is exactly the given one; an unknown name throws HORMException.
     */
    static DbType getDbType(String name) {
        for (EnumDbType dbType : EnumDbType.values()) {
            if (dbType.getValue().equals(name)) {
                return dbType;
            }
        }
        throw new HORMException("unsupported dbtype: " + name);
    }
}
