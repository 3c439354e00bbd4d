/*
 * Looks up the type handler for a Java type, and supplies the fallback handler for unknown types.
 */
package cn.bravelix.horm.dialect.type;

import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.type.handler.UnknownTypeHandler;

public interface TypeHandlerBuilder {
    <T> TypeHandler<T> getTypeHandler(Class<T> type);

    UnknownTypeHandler getUnknownTypeHandler();
}
