/*
 * Gives implementing types a numeric error code, which is 500 unless overridden.
 */
package cn.bravelix.horm.exception;

public interface ErrorCodeRecordable {
    default int getCode() {
        return 500;
    }
}
