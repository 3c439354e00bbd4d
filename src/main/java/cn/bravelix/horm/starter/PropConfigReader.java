/*
 * Callback that looks up one key; true means a value was found.
 */
package cn.bravelix.horm.starter;

interface PropConfigReader {
    boolean read(String prop);
}
