package cn.bravelix.horm.type.handler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * No handler: the value goes to and comes from JDBC as it is.
 */
public class UnknownTypeHandler implements TypeHandler<Object> {

    @Override
    public void setParameter(PreparedStatement ps, int index, Object parameter) throws SQLException {
        ps.setObject(index, parameter);
    }

    @Override
    public Object getResult(ResultSet rs, String columnLabel) throws SQLException {
        return rs.getObject(columnLabel);
    }
}
