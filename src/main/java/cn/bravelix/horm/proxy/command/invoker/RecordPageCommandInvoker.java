/*
 * Handles methods returning a Page of Record. It reads the parameter map, page number, page size
 * and datasource name from tuple slots 0 to 3. Unlike the list invokers, it passes no result type
 * to queryPage. A nativeSql with non-whitespace text is first expanded by parseSql into SQL and
 * positional arguments. Otherwise sql is loaded as a classpath resource and the named map is
 * passed directly.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
class RecordPageCommandInvoker extends AbstractCommandInvoker {
    @Override
    public Object invoke(CommandMethodMetadata methodMetadata, Tuple tuple) {
        Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
        String truelyDatasource = (String) tuple.getObject(3);

        final String nativeSql = methodMetadata.getResource().nativeSql();
        // These are unboxing casts, so a null or non-Integer value in slot 1 or 2 throws before
        // any query runs.
        int pageNumber = (Integer) tuple.getObject(1);
        int pageSize = (Integer) tuple.getObject(2);
        final String sql = methodMetadata.getResource().sql();

        final SqlClient ormClient = getClient(truelyDatasource);

        final String parseSqlType = getParseSqlType(methodMetadata.getResource().parseSqlType());

        // take nativeSql priority
        final boolean isNativeSql = nativeSql != null && !nativeSql.trim().isEmpty();

        if (isNativeSql) {
            Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
            String truelyNativeSql = (String) t.getObject(0);
            Object[] truelyParams = (Object[]) t.getObject(1);

            return ormClient.queryPage(truelyNativeSql, pageNumber, pageSize, truelyParams);
        }

        return ormClient.queryPage(new ClasspathSqlResource(sql, parseSqlType), pageNumber, pageSize, params);
    }
}
