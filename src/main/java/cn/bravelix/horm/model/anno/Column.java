/*
 * Field-level runtime annotation holding per-column settings; MySqlUtil reads length, precision,
 * nullability, blob or text sizing, default value and comment when it builds DDL.
 */
package cn.bravelix.horm.model.anno;

import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.type.handler.UnknownTypeHandler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Column {
    /**
     * An empty string means no default; MySqlUtil then writes DEFAULT NULL or NOT NULL, depending
     * on nullable.
     */
    String DEFAULT_VALUE_NULL = "";

    String column() default "";

    boolean ignore() default false;

    /**
     * Comment text for the column in the DDL; a blank value leaves out the COMMENT clause.
     */
    String value() default "";

    /**
     * Zero means unset: varchar then uses 50, decimal uses 10, and other types get no size.
     */
    int len() default 0;

    int precision() default 0;

    boolean nullable() default true;

    boolean blob() default false;

    BlobType blobType() default BlobType.MIN;

    boolean text() default false;

    TextType textType() default TextType.MIN;

    String defaultValue() default DEFAULT_VALUE_NULL;

    Class<? extends TypeHandler<?>> typeHandler() default UnknownTypeHandler.class;

}
