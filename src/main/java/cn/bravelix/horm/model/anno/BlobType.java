/*
 * Blob sizes; MySqlUtil maps MIN, MEDIUM and LONG to blob, mediumblob and longblob.
 */
package cn.bravelix.horm.model.anno;

public enum  BlobType {
    MIN,
    MEDIUM,
    LONG;
}
