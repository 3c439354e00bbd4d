package cn.bravelix.horm.core;

import cn.bravelix.horm.core.datasource.ConnectionProvider;
import cn.bravelix.horm.core.datasource.TransactionalConnectionProvider;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.exception.TransactionException;

/**
 * An OrmClient with JDBC transactions, kept by its TransactionalConnectionProvider for the
 * current thread. Statements of this client between start and commit or rollback run in the
 * transaction.
 */
public class TransactionSupportOrmClient extends OrmClient {

    private TransactionalConnectionProvider transactionalConnectionProvider() {
        ConnectionProvider cp = getConnectionProvider();
        if (cp instanceof TransactionalConnectionProvider tcp) {
            return tcp;
        }
        throw new HORMException("ConnectionProvider of datasource " + getDataSourceName() + " has no transactions");
    }

    /**
     * Starts a transaction at the transaction-isolation level.
     */
    public void startTransaction() {
        transactionalConnectionProvider().startTransaction();
    }

    public void startTransaction(int transactionLevel) {
        transactionalConnectionProvider().startTransaction(transactionLevel);
    }

    public boolean isInTransaction() {
        return transactionalConnectionProvider().isInTransaction();
    }

    public void commitTransaction() throws TransactionException {
        transactionalConnectionProvider().commitTransaction();
    }

    public void rollbackTransaction() {
        transactionalConnectionProvider().rollbackTransaction();
    }
}
