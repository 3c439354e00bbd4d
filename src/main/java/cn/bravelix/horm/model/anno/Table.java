/*
 * Class-level annotation giving a model's table name and an optional description.
 */
package cn.bravelix.horm.model.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Table {

    String value();

    /**
     * MySqlUtil writes a non-blank desc as the table COMMENT; the empty default leaves it out.
     */
    String desc() default "";
}
