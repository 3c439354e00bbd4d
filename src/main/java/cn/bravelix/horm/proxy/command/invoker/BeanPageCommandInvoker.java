/*
 * Runs a paged query for a command method. The resolved Tuple holds the parameter map, page
 * number, page size and datasource name at indexes 0 to 3. A non-blank nativeSql is turned by the
 * client's parseSql into SQL and an Object[] and paged as is; otherwise the sql() text goes to
 * queryPage as a ClasspathSqlResource with the map.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

/**
 * Runs a paged query, each row mapped to the element type of the returned Page.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class BeanPageCommandInvoker extends AbstractCommandInvoker {

    @Override
    public Object invoke(CommandMethodMetadata methodMetadata, Tuple tuple) {
        Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
        String truelyDatasource = (String) tuple.getObject(3);

        final String nativeSql = methodMetadata.getResource().nativeSql();
        // Unboxing throws NullPointerException if the page number or size is null.
        int pageNumber = (Integer) tuple.getObject(1);
        int pageSize = (Integer) tuple.getObject(2);
        // The element type of the Page, not the method's declared return type.
        final Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();
        // An unknown or null datasource name throws HORMException before any SQL is parsed.
        final SqlClient ormClient = getClient(truelyDatasource);

        // A null parseSqlType falls back to SYSTEM.
        final String parseSqlType = getParseSqlType(methodMetadata.getResource().parseSqlType());

        // take nativeSql priority
        final boolean isNativeSql = nativeSql != null && !nativeSql.trim().isEmpty();

        if (isNativeSql) {
            // The answer holds the finished SQL at 0 and its Object[] parameters at 1.
            Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
            String truelyNativeSql = (String) t.getObject(0);
            Object[] truelyParams = (Object[]) t.getObject(1);

            return ormClient.queryPage(truelyNativeSql, pageNumber, pageSize, truelyParams, truelyReturnType);
        }

        final ClasspathSqlResource resource = new ClasspathSqlResource(methodMetadata.getResource().sql(), parseSqlType);

        return ormClient.queryPage(resource, pageNumber, pageSize, params, truelyReturnType);
    }
}
