/*
 * Runs a list query for a bean element type, passing getTruelyReturnType as the row type. The
 * parameter map comes from tuple slot 0 and the datasource name from slot 3. A nativeSql with
 * non-whitespace text takes priority: parseSql expands it into final SQL plus an Object[] of
 * positional arguments. Otherwise the sql attribute names a classpath resource that is bound with
 * the named map.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
class BeanListCommandInvoker extends AbstractCommandInvoker {

    @Override
    public Object invoke(CommandMethodMetadata methodMetadata, Tuple tuple) {
        Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
        String truelyDatasource = (String) tuple.getObject(3);

        final String nativeSql = methodMetadata.getResource().nativeSql();
        final Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();

        final SqlClient ormClient = getClient(truelyDatasource);

        // Converts the annotation's ParseSqlType enum into the String form that the client calls
        // accept.
        final String parseSqlType = getParseSqlType(methodMetadata.getResource().parseSqlType());

        // take nativeSql priority
        final boolean isNativeSql = nativeSql != null && !nativeSql.trim().isEmpty();

        if (isNativeSql) {
            Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
            String truelyNativeSql = (String) t.getObject(0);
            Object[] truelyParams = (Object[]) t.getObject(1);

            return ormClient.queryList(truelyNativeSql, truelyParams, truelyReturnType);
        }

        final String sql = methodMetadata.getResource().sql();

        return ormClient.queryList(new ClasspathSqlResource(sql, parseSqlType), params, truelyReturnType);
    }
}
