/*
 * Text sizes; MySqlUtil maps MIN, MEDIUM and LONG to text, mediumtext and longtext for String
 * fields.
 */
package cn.bravelix.horm.model.anno;

public enum TextType {
        MIN,
        MEDIUM,
        LONG;
    }
