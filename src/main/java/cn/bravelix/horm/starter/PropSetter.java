/*
 * Callback that receives a found value; the caller decides where it goes.
 */
package cn.bravelix.horm.starter;

interface PropSetter {
    void set(String value);
}
