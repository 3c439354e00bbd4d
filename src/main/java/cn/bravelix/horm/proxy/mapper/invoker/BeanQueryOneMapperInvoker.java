/*
 * Runs a mapper method's SQL as a list query and returns only its first row. It follows the same
 * steps as the other invokers: parameter map from the Tuple, SqlItem and datasource from
 * getMapper, then statement conversion through that datasource's SqlClient. Unlike the list
 * invokers, it maps rows to the method's declared return type.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.util.Tuple;

import java.util.List;
import java.util.Map;

class BeanQueryOneMapperInvoker extends AbstractMapperInvoker {
    
	@Override
	public Object invoke(final MapperMethodMetadata methodMetadata, final Tuple tuple) {
		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
		// 执行sql
		Class<?> returnType = methodMetadata.getReturnType();
		Tuple mapper = getMapper(methodMetadata);
		SqlItem sqlItem = (SqlItem) mapper.getObject(1);
		String nativeSql = sqlItem.getStatement();
		String truelyDatasource = (String) mapper.getObject(2);
		SqlClient ormClient = getClient(truelyDatasource);
        String  parseSqlType = getParseSqlType(sqlItem.getParseSqlType());
        Tuple t = ormClient.parseSql(nativeSql, parseSqlType, params);      
        String truelyNativeSql = (String) t.getObject(0);
        Object[] truelyParams = (Object[]) t.getObject(1);
        List<?> dataList = 
				ormClient.queryList(truelyNativeSql, truelyParams, returnType);
		// A null or empty result gives null, and rows after the first are dropped without any
		// error.
		return (dataList == null || dataList.isEmpty()) ? null : dataList.get(0);
	}

}
