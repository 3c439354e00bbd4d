/*
 * Work run with a data source name, connection, SQL text and parameters, returning a result.
 */
package cn.bravelix.horm.core.common;

import java.sql.Connection;
import java.sql.SQLException;

public interface PreparedCallable<T> {
    public T call(String dataSourceName, Connection conn, String sql, Object[] paramsObj) throws SQLException;
}
