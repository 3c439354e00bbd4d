/*
 * Adds transaction control to a connection provider: start one, optionally at a given transaction
 * level, check whether one is active, then commit, which may throw TransactionException, or roll
 * back.
 */
package cn.bravelix.horm.core.datasource;

import cn.bravelix.horm.exception.TransactionException;

/**
 * 事务连接提供
 */
public interface TransactionalConnectionProvider extends  ConnectionProvider{
    void startTransaction();
    void startTransaction(int transactionLevel);
    boolean isInTransaction();
    void commitTransaction() throws TransactionException;
    void rollbackTransaction();
}
