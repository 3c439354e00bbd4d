/*
 * Supplies type handler builders keyed by database type, at most one per type.
 */
package cn.bravelix.horm.dialect.type;

import cn.bravelix.horm.dialect.DbType;

import java.util.Map;

public interface TypeHandlerBuilderProvider {
    Map<DbType, TypeHandlerBuilder> create();
}
