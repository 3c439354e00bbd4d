/*
 * Runs a select for the "QUERY.LIST.RECORD" key, where the mapper method returns List<Record>. It
 * takes the parameter map from tuple slot 0, resolves the SqlItem and its datasource client,
 * rewrites the statement into SQL and positional parameters, and returns the client's rows. No
 * target class is passed because the rows are returned as Record.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class RecordListMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		
		Tuple mapper =  getMapper(methodMetadata);
		
		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		// Slot 2 of the mapper tuple names the datasource, which selects the SqlClient that parses
		// and runs this statement.
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);

		return ormClient.queryRecords(truelyNativeSql, truelyParams);
	}

}
