/*
 * Reads a single value through the client for truelyDatasource, using queryFirstForSingleColumn
 * with returnType. It follows the same branch rule as the bean variant, but both paths call that
 * method directly rather than taking the first element of a list.
 */
package cn.bravelix.horm.proxy.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.util.Tuple;

import java.util.Map;

public class ObjectQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker {

	private String nativeSql;

	public ObjectQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType, String nativeSql) {
		super(truelyDatasource, sql, params, returnType);
		this.nativeSql = nativeSql;
	}

	public Object invoke() {
		SqlClient ormClient = getClient(truelyDatasource);
		// sql 是否原生sql
		boolean isNativeSql = nativeSql != null && (!"".equals(nativeSql.trim()));
		if (isNativeSql) {
			Tuple t = SqlParser.parseSql(nativeSql, params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);
			return ormClient.queryFirstForSingleColumn(truelyNativeSql, truelyParams, returnType);
		}
		// This fallback passes the named params map unchanged, together with sql wrapped as a
		// classpath resource.
		return ormClient.queryFirstForSingleColumn(new ClasspathSqlResource(sql), params, returnType);
	}
}
