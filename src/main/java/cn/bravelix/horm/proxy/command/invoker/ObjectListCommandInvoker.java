/*
 * Runs a list query that yields one column per row through queryListForSingleColumn, passing
 * getTruelyReturnType as the column type. The parameter map comes from tuple slot 0 and the
 * datasource name from slot 3. A nativeSql with non-whitespace text wins: parseSql turns it into
 * executable SQL and a positional Object[]. Otherwise sql names a classpath resource that is bound
 * with the map.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
class ObjectListCommandInvoker extends AbstractCommandInvoker {
    @Override
    public Object invoke(CommandMethodMetadata methodMetadata, Tuple tuple) {
        Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
        String truelyDatasource = (String) tuple.getObject(3);

        final String nativeSql = methodMetadata.getResource().nativeSql();
        // return single column type
        final Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();
        final String sql = methodMetadata.getResource().sql();

        final SqlClient ormClient = getClient(truelyDatasource);

        // Converts the annotation's ParseSqlType into the String that both the parseSql and the
        // resource paths take.
        final String parseSqlType = getParseSqlType(methodMetadata.getResource().parseSqlType());

        // take nativeSql priority
        final boolean isNativeSql = nativeSql != null && !nativeSql.trim().isEmpty();

        if (isNativeSql) {
            Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
            String truelyNativeSql = (String) t.getObject(0);
            Object[] truelyParams = (Object[]) t.getObject(1);

            return ormClient.queryListForSingleColumn(truelyNativeSql, truelyParams, truelyReturnType);
        }

        return ormClient.queryListForSingleColumn(new ClasspathSqlResource(sql, parseSqlType), params,
                truelyReturnType);
    }
}
