package cn.bravelix.horm.proxy.command.annotation;

import cn.bravelix.horm.config.ParseSqlType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the SQL behind one command method; a non-blank nativeSql always takes priority over
 * sql.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Resource {
    /**
     * the datasource, default value means default datasource
     */
    String datasource() default "";

    // Used as a classpath SQL resource name, resolved with the named parameter map.
    String sql() default "";

    String nativeSql() default "";

    ParseSqlType parseSqlType() default ParseSqlType.SYSTEM;

    // Picks the invoker family; QUERY is then split further by the method's return type.
    ResourceType resourceType() default ResourceType.QUERY;

    /**
     * only for insert resourceType
     * use for retrieval last inserted self-incr value
     */
    boolean insertForRetrieval() default false;
}
