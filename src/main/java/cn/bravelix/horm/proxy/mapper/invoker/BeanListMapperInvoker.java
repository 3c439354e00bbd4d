/*
 * Runs a mapper method's SQL as a list query. It takes the parameter map from Tuple index 0 and
 * gets the SqlItem and datasource name from getMapper. It then picks that datasource's SqlClient,
 * has it rewrite the statement into final SQL and positional arguments, and maps the rows to the
 * method's element type.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class BeanListMapperInvoker extends AbstractMapperInvoker {
    
	@Override
	public Object invoke(final MapperMethodMetadata methodMetadata, final Tuple tuple) {
		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		// 执行sql
		Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();
		Tuple mapper = getMapper(methodMetadata);
		SqlItem sqlItem = (SqlItem) mapper.getObject(1);
		String nativeSql = sqlItem.getStatement();
		String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);		
        String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
        // parseSql returns the final SQL at index 0 and its argument array at index 1.
        Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);      
        String truelyNativeSql = (String) t.getObject(0);
        Object[] truelyParams = (Object[]) t.getObject(1);
		// Rows map to the generic element type, so a method returning List<User> gets User
		// objects.
		return ormClient.queryList(truelyNativeSql, truelyParams, truelyReturnType);
	}

}
