/*
 * Class-level runtime annotation that chooses the Strategy class used to map attribute names to
 * column names; subclasses inherit it.
 */
package cn.bravelix.horm.model.anno;

import cn.bravelix.horm.model.strategy.Strategy;
import cn.bravelix.horm.model.strategy.UnderlinedStrategy;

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
public @interface AttributeColumnMapping {

    /**
     * UnderlinedStrategy is used when the annotation is present but names no strategy.
     */
    Class<? extends Strategy> strategy() default UnderlinedStrategy.class;
}
