/*
 * Marks a parameter whose Integer argument CommandMethodMetadata.resove takes as the page size,
 * when it is the parameter's first annotation.
 */
package cn.bravelix.horm.proxy.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PageSize {

}
