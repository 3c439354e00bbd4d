package cn.bravelix.horm.type.handler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts one Java type to and from its JDBC column; named in @Column(typeHandler = ...) and
 * built by its no-arg constructor.
 */
public interface TypeHandler<T> {

    void setParameter(PreparedStatement ps, int index, T parameter) throws SQLException;

    T getResult(ResultSet rs, String columnLabel) throws SQLException;
}
