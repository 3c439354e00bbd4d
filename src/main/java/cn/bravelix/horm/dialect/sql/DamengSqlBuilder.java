/*
 * Adds nothing to OracleSqlBuilder, so every SQL form it builds applies here unchanged.
 */
package cn.bravelix.horm.dialect.sql;

class DamengSqlBuilder extends OracleSqlBuilder {

}
