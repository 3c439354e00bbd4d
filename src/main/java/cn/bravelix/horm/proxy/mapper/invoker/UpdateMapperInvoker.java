/*
 * Runs a statement routed under the "UPDATE." key. It reads the parameter map from tuple slot 0,
 * resolves the SqlItem and its datasource client, rewrites the statement into SQL and positional
 * parameters, and runs the client's update through ExceptionCatcher.call.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.ExceptionCatcher;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class UpdateMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		Tuple mapper = getMapper(methodMetadata);

		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);

		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);
		
		// The update is handed over as a lambda, so it runs inside ExceptionCatcher.call. The
		// captured locals are never reassigned, which keeps them effectively final as the lambda
		// requires.
		return ExceptionCatcher.call(() -> ormClient.update(truelyNativeSql,
				truelyParams));
		
	}
}
