/*
 * Runs a select whose result is a list of single-column values, such as List<Long>, and is reached
 * through the "QUERY.LIST.OBJ" key. It reads the parameter map from slot 0 of the argument tuple
 * and resolves the SqlItem and datasource through the inherited getMapper. The client rewrites the
 * statement into SQL plus positional parameters, then reads one column per row.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class ObjectListMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		
		// The list's element type, not List itself, tells the client what to convert each column
		// value into.
		Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();
		
		Tuple mapper =  getMapper(methodMetadata);
		
		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
		
		// The parse result carries the executable SQL in slot 0 and the positional parameter array
		// in slot 1.
		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);
		
		return ormClient.queryListForSingleColumn(truelyNativeSql,
				truelyParams, truelyReturnType);
		
	}

}
