/*
 * Runs a mapper method's SQL as an insert. It reads the parameter map from the Tuple, resolves the
 * SqlItem and datasource through getMapper, and converts the statement with that datasource's
 * SqlClient. The SqlItem's retrieval flag chooses between insertForRetrieval and update, and the
 * chosen call runs as a lambda inside ExceptionCatcher.call.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.ExceptionCatcher;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class InsertMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(final MapperMethodMetadata methodMetadata, final Tuple tuple) {
		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		// 执行sql
		Tuple mapper = getMapper(methodMetadata);
		SqlItem sqlItem = (SqlItem) mapper.getObject(1);
		String nativeSql = sqlItem.getStatement();
		// The flag is read into a local before the lambda so the lambda can capture it.
		boolean insertForRetrieval = sqlItem.isRetrieval();
		String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
        String  parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
        Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);      
        String truelyNativeSql = (String) t.getObject(0);
        Object[] truelyParams = (Object[]) t.getObject(1);        
		// With retrieval set the insert goes to insertForRetrieval; otherwise the same SQL and
		// arguments go to update.
		return ExceptionCatcher
				.call(() -> insertForRetrieval ? ormClient.insertForRetrieval(truelyNativeSql, truelyParams)
						: ormClient.update(truelyNativeSql, truelyParams));
	}
}
