package cn.bravelix.horm.exception;

/**
 * A commit that failed; checked, as TransactionalConnectionProvider declares it on commit only.
 */
public class TransactionException extends Exception implements ErrorCodeRecordable {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
