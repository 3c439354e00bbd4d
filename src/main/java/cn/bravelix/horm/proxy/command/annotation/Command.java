/*
 * Runtime-visible, inherited marker for types. It carries a datasource name and a boolean flag,
 * off by default, that lets the datasource be chosen dynamically.
 */
package cn.bravelix.horm.proxy.command.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Command {
    /**
     * the datasource, default value means default datasource
     */
    String datasource() default "";

    /**
     * support dynamic get datasource
     */
    boolean dynamic() default false;
}
