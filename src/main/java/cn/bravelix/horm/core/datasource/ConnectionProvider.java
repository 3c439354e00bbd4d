/*
 * Supplies JDBC connections tied to one named data source, with a matching call to release each
 * one and a close.
 */
package cn.bravelix.horm.core.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 连接提供
 */
public interface ConnectionProvider {
    Connection getConnection() throws SQLException;
    void releaseConnection(Connection conn) throws SQLException;
    String getDataSourceName();
    void close();
}
