/*
 * Defines a unit of work that runs against a given JDBC connection and returns a result.
 */
package cn.bravelix.horm.core.common;

import java.sql.Connection;
import java.sql.SQLException;

public interface Callable<T> {
    public T call(Connection conn) throws SQLException;
}
