/*
 * Runs a mapper method's SQL as a paged query. It reads the parameter map, page number and page
 * size from the Tuple that resove built, and resolves the SqlItem and datasource through
 * getMapper. It converts the statement with that datasource's SqlClient, then calls queryPage with
 * the element type of the generic return.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

class BeanPageMapperInvoker extends AbstractMapperInvoker {

	@Override
	public Object invoke(final MapperMethodMetadata methodMetadata, final Tuple tuple) {
		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		// The int casts unbox, so a null at index 1 or 2 throws NullPointerException; resove can
		// leave the page size null when an annotated page number is 1 or more.
		int pageNumber = (int) tuple.getObject(1);
		int pageSize = (int) tuple.getObject(2);
		// 执行sql
		Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();
		Tuple mapper = getMapper(methodMetadata);
		SqlItem sqlItem = (SqlItem) mapper.getObject(1);
		String nativeSql = sqlItem.getStatement();
		String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
        String  parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
        Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);      
        String truelyNativeSql = (String) t.getObject(0);
        Object[] truelyParams = (Object[]) t.getObject(1);
		// Page values go through exactly as resolved, so 0 means none was given or found in the
		// parameter map.
		return ormClient.queryPage(truelyNativeSql, pageNumber, pageSize, truelyParams, truelyReturnType);
	}
}
