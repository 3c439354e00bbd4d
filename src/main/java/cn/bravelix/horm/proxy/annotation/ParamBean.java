/*
 * Marks a parameter whose argument CommandMethodMetadata.resove turns into a map with
 * BeanUtil.bean2map and merges into the parameters.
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
public @interface ParamBean {

}
