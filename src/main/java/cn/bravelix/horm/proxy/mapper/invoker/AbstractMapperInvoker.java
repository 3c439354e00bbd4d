package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.parse.NamespaceContainer;
import cn.bravelix.horm.util.Tuple;

/**
 * What every mapper invoker shares: the SQL item of the method, the client of a datasource and
 * the parse type's name.
 */
abstract class AbstractMapperInvoker implements MapperInvoker {

	/**
	 * (0) the namespace, (1) the SqlItem of the method, (2) the datasource name of its file.
	 */
	protected Tuple getMapper(MapperMethodMetadata methodMetadata) {
		return NamespaceContainer.getMapper(methodMetadata.getMapperInterface(), methodMetadata.getMethodName());
	}

	/**
	 * The client registered under the datasource name; an unknown name throws HORMException.
	 */
	protected SqlClient getClient(String datasourceName) {
		return DynamicClient.getClient(datasourceName);
	}

	protected String getParseSqlType(ParseSqlType parseSqlType) {
		return (parseSqlType == null ? ParseSqlType.SYSTEM : parseSqlType).getType();
	}
}
