/*
 * Field annotation that marks a version column and holds the list of field types accepted for it.
 */
package cn.bravelix.horm.model.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * The simplest optimistic locking strategy is to add a version number column to each table
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Version {

    Class<?> VERSION_TYPE_INTEGER_PRIMARY = int.class;
    Class<?> VERSION_TYPE_LONG_PRIMARY = long.class;
    Class<?> VERSION_TYPE_INTEGER = Integer.class;
    Class<?> VERSION_TYPE_LONG = Long.class;
    Class<?> VERSION_TYPE_BIGINTEGER = BigInteger.class;
    Class<?> VERSION_TYPE_BIGDECIMAL = BigDecimal.class;

    /**
     * Holds six classes: int and long in both boxed and primitive form, plus BigInteger and
     * BigDecimal. List.contains compares Class objects, so int.class and Integer.class are
     * separate entries, and types such as Short are not matched. Arrays.asList gives a fixed-size
     * list.
     */
    List<Class<?>> versionClassList = Arrays.asList(VERSION_TYPE_INTEGER, VERSION_TYPE_LONG, VERSION_TYPE_BIGINTEGER, VERSION_TYPE_BIGDECIMAL, VERSION_TYPE_INTEGER_PRIMARY, VERSION_TYPE_LONG_PRIMARY);

}
