/*
 * A small JDBC runner for the dialect checks. update, batch and query each prepare the statement,
 * bind parameters by position and close everything with try-with-resources. Binding follows the
 * client: a TypedParameter is written by its own TypeHandler, and anything else goes through
 * setObject.
 */
package cn.bravelix.horm.dialect;

import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.type.handler.TypeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs built SQL with its parameters, as the client binds them (a TypedParameter through its handler).
 */
public final class Jdbc {

    private Jdbc() {
    }

    /**
     * Called with no parameters, the varargs array is empty; bind also accepts null.
     */
    public static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /**
     * Binds each row and adds it to one batch; executeBatch returns one update count per row, in
     * row order.
     */
    public static int[] batch(Connection c, String sql, List<Object[]> rows) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        }
    }

    /** Rows of the query, each a list of its column values. */
    public static List<List<Object>> query(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                // The column count is read once; JDBC columns are numbered from 1.
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= n; i++) {
                        // getObject keeps the driver's Java types, such as Long for BIGINT and
                        // Integer for INT, which the callers compare against.
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // A null array binds nothing.
        for (int i = 0; params != null && i < params.length; i++) {
            // The raw TypeHandler cast is needed because the handler's type parameter is unknown
            // here; the handler gets the 1-based index.
            if (params[i] instanceof TypedParameter) {
                TypedParameter tp = (TypedParameter) params[i];
                ((TypeHandler) tp.getTypeHandler()).setParameter(ps, i + 1, tp.getParameter());
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }
}
