/*
 * Runs a select that yields one single-column value, such as a count, for the "QUERY.ONE.OBJ" key.
 * It resolves the SqlItem and datasource client, turns the named-parameter statement into SQL plus
 * a positional array, and returns the first row's column through queryFirstForSingleColumn.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class ObjectQueryOneMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		
		// Uses the declared return type, not the element type. This matches the manager, which
		// routes here only when the declared type itself is in its value-type set.
		Class<?> returnType = methodMetadata.getReturnType();
		
		Tuple mapper =  getMapper(methodMetadata);
		
		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
		
		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
		
		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);
		
		return ormClient.queryFirstForSingleColumn(truelyNativeSql,
				truelyParams, returnType);
		
	}

}
