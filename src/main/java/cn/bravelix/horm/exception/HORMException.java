/*
 * The library's unchecked exception, built from a message, a cause or both, and marked
 * ErrorCodeRecordable.
 */
package cn.bravelix.horm.exception;

public class HORMException extends RuntimeException implements ErrorCodeRecordable {

    public HORMException(String message) {
        super(message);
    }

    public HORMException(Throwable cause) {
        super(cause);
    }

    public HORMException(String message, Throwable cause) {
        super(message, cause);
    }
}
