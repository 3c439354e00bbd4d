/*
 * Uses every default of DefaultSqlBuilder unchanged, with no identifier escaping.
 */
package cn.bravelix.horm.dialect.sql;

class H2SqlBuilder extends DefaultSqlBuilder {
}
