/*
 * Hands out connections for one named DataSource and runs manual JDBC transactions on them. Its
 * state is a static per-thread map from DataSource to the open transaction's connection, shared by
 * all instances, so two providers over the same DataSource on one thread see one transaction.
 * startTransaction must come before commitTransaction or rollbackTransaction on the same thread,
 * and each of those removes the binding and closes the connection. getConnection and
 * releaseConnection keep the bound connection open and close any other.
 */
package cn.bravelix.horm.transaction.jdbc;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.core.datasource.TransactionalConnectionProvider;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.exception.TransactionException;
import cn.bravelix.horm.util.GLog;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Connections of one DataSource with JDBC transactions. A started transaction binds its connection
 * to the thread and DataSource, so every client of that DataSource on the thread joins it.
 */
public class JdbcTransactionalConnectionProvider implements TransactionalConnectionProvider {

    /**
     * Keyed by the DataSource object, with one map per thread, so a transaction started on one
     * thread is invisible to the others.
     */
    private static final ThreadLocal<Map<DataSource, Connection>> TRANSACTION_CONNECTIONS = ThreadLocal.withInitial(HashMap::new);

    private final NamedDataSource namedDataSource;

    public JdbcTransactionalConnectionProvider(NamedDataSource namedDataSource) {
        this.namedDataSource = namedDataSource;
    }

    private DataSource dataSource() {
        return namedDataSource.getDataSource();
    }

    private Connection bound() {
        return TRANSACTION_CONNECTIONS.get().get(dataSource());
    }

    /**
     * Uses the transaction-isolation setting.
     */
    @Override
    public void startTransaction() {
        startTransaction(OrmConfigHolder.getOrmConfig().getTransactionIsolation());
    }

    @Override
    public void startTransaction(int transactionLevel) {
        // Nesting is refused: a second start on the same thread and DataSource throws rather than
        // replacing the bound connection.
        if (isInTransaction()) {
            throw new HORMException("transaction already started on datasource: " + getDataSourceName());
        }
        try {
            Connection conn = dataSource().getConnection();
            // If setting isolation or autocommit fails, the new connection is closed before
            // rethrowing, and nothing is bound.
            try {
                conn.setTransactionIsolation(transactionLevel);
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
            // Binding happens only after setup succeeds, so isInTransaction becomes true only for
            // a fully prepared connection.
            TRANSACTION_CONNECTIONS.get().put(dataSource(), conn);
        } catch (SQLException e) {
            throw new HORMException("start transaction error", e);
        }
    }

    @Override
    public boolean isInTransaction() {
        return bound() != null;
    }

    @Override
    public void commitTransaction() throws TransactionException {
        // Unbinding first takes the thread out of the transaction even when commit fails; the
        // finally block still closes the connection.
        Connection conn = unbind();
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new TransactionException("commit error", e);
        } finally {
            closeQuietly(conn);
        }
    }

    @Override
    public void rollbackTransaction() {
        Connection conn = unbind();
        try {
            // A failed rollback is only logged and never reaches the caller; the connection is
            // closed either way.
            conn.rollback();
        } catch (SQLException e) {
            GLog.error("rollback error", e);
        } finally {
            closeQuietly(conn);
        }
    }

    private Connection unbind() {
        Connection conn = TRANSACTION_CONNECTIONS.get().remove(dataSource());
        if (conn == null) {
            throw new HORMException("no transaction on datasource: " + getDataSourceName());
        }
        return conn;
    }

    private void closeQuietly(Connection conn) {
        try {
            // Autocommit is restored before close. If either call fails, the error is logged, not
            // thrown.
            conn.setAutoCommit(true);
            conn.close();
        } catch (SQLException e) {
            GLog.error("close connection error", e);
        }
    }

    /**
     * The transaction's connection while one is open on this thread, else a new one.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection conn = bound();
        return conn != null ? conn : dataSource().getConnection();
    }

    @Override
    public void releaseConnection(Connection conn) throws SQLException {
        // The bound transaction connection stays open so later statements in the transaction reuse
        // it. Only connections taken outside a transaction are closed, and null is ignored.
        if (conn != null && conn != bound()) {
            conn.close();
        }
    }

    @Override
    public String getDataSourceName() {
        return namedDataSource.getDataSourceName();
    }

    @Override
    public void close() {
        // Only a DataSource that implements AutoCloseable is closed, and close errors are logged.
        if (dataSource() instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                GLog.error("close datasource error", e);
            }
        }
    }
}
