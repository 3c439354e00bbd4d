/*
 * Holds one shared constant, the suffix used to mark typed parameter names.
 */
package cn.bravelix.horm.core.common;

public interface Consts {
    /**
     * 类型参数的后缀
     */
    public static final String TYPED_PARAMETER_POSTFIX = "_PT";
}
