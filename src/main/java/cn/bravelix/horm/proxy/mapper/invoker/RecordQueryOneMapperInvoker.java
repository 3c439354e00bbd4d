/*
 * Runs a select for the "QUERY.ONE.RECORD" key, where the mapper method returns a single Record.
 * It resolves the SqlItem and datasource client, rewrites the named-parameter statement into SQL
 * plus a positional array, and returns the client's queryRecord result for that SQL.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class RecordQueryOneMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		
		Tuple mapper =  getMapper(methodMetadata);
		
		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
		
		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
		
		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);
		
		// No result type is passed: the row comes back as the client's Record type.
		return ormClient.queryRecord(truelyNativeSql,
				truelyParams);
		
	}
}
