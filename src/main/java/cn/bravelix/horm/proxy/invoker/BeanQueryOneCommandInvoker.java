/*
 * Fetches one row mapped to returnType through the client for truelyDatasource. A non-blank
 * nativeSql is used in preference to the sql path: SqlParser turns it into final SQL plus a
 * parameter array before the list query runs.
 */
package cn.bravelix.horm.proxy.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.util.Tuple;

import java.util.List;
import java.util.Map;

public class BeanQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker {

	private String nativeSql;

	public BeanQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType, String nativeSql) {
		super(truelyDatasource, sql, params, returnType);
		this.nativeSql = nativeSql;
	}

	public Object invoke() {
		SqlClient ormClient = getClient(truelyDatasource);
		// sql 是否原生sql
		boolean isNativeSql = nativeSql != null && (!"".equals(nativeSql.trim()));
		if (isNativeSql) {
			// Index 0 of the tuple is the SQL string and index 1 is the parameter array.
			Tuple t = SqlParser.parseSql(nativeSql, params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);
			List<?> dataList = ormClient.queryList(truelyNativeSql, truelyParams, returnType);
			// A null or empty list gives null. Otherwise only the first row is returned.
			return dataList != null && !dataList.isEmpty() ? dataList.get(0) : null;
		}
		return ormClient.queryFirst(new ClasspathSqlResource(sql), params, returnType);
	}
}
