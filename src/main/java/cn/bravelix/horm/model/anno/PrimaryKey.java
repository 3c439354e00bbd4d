/*
 * Class-level annotation naming the primary-key attributes of a model.
 */
package cn.bravelix.horm.model.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 如果没有声明PrimaryKey注解 ，使用属性名为id的属性为主键
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface PrimaryKey {

    String[] value() default "id";

}
