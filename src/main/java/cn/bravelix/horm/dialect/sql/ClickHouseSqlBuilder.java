/*
 * Adds nothing to DefaultSqlBuilder, so every SQL form it builds applies here unchanged.
 */
package cn.bravelix.horm.dialect.sql;

class ClickHouseSqlBuilder extends DefaultSqlBuilder {


}
