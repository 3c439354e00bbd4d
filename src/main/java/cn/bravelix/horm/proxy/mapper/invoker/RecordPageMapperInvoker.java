/*
 * Runs a paged select for the "QUERY.PAGE.RECORD" key, where the mapper method returns a Page of
 * Record. The argument tuple carries the parameter map in slot 0 and the page number and page size
 * in slots 1 and 2. The statement is rewritten into SQL and positional parameters, then passed to
 * the client's queryPage.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class RecordPageMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple) {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		// Slots 1 and 2 are cast to Integer and unboxed, so a null there throws
		// NullPointerException and a non-Integer throws ClassCastException before any SQL runs.
		int pageNumber = ((Integer) tuple.getObject(1));
		int pageSize = ((Integer) tuple.getObject(2));
		
		Tuple mapper =  getMapper(methodMetadata);
		
		SqlItem sqlItem =  (SqlItem) mapper.getObject(1);
		final String nativeSql = sqlItem.getStatement();
		final String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
		
		final String parseSqlType = getParseSqlType(sqlItem.getParseSqlType());

		Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);
		String truelyNativeSql = (String) t.getObject(0);
		Object[] truelyParams = (Object[]) t.getObject(1);

		// queryPage takes the page number and size before the parameter array, unlike the other
		// query calls, which take the parameters second.
		return ormClient.queryPage(truelyNativeSql, pageNumber, pageSize, truelyParams);
		
	}
}
