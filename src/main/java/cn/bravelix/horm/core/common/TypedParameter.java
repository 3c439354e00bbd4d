/*
 * Pairs a statement parameter value with the TypeHandler that binds it, as a mutable bean whose
 * two fields stay null until their setters run.
 */
package cn.bravelix.horm.core.common;

import cn.bravelix.horm.type.handler.TypeHandler;

/**
 * A statement parameter bound through its TypeHandler.
 */
public class TypedParameter {

    private Object parameter;

    private TypeHandler<?> typeHandler;

    public Object getParameter() {
        return parameter;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public TypeHandler<?> getTypeHandler() {
        return typeHandler;
    }

    public void setTypeHandler(TypeHandler<?> typeHandler) {
        this.typeHandler = typeHandler;
    }
}
