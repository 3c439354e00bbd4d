/*
 * Enumerates the two sort directions, ascending and descending, as plain enum constants.
 */
package cn.bravelix.horm.core.common;

/**
 * 排序类型
 *
 */
public enum OrderBy {
    ASC,
    DESC
}
