/*
 * Quotes every table and column name with backticks and builds CREATE TABLE DDL through MySqlUtil.
 */
package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.dialect.tool.MySqlUtil;

class MySqlSqlBuilder extends DefaultSqlBuilder {

    @Override
    protected String[] getEscapeChar() {
        return new String[]{"`", "`"};
    }

    @Override
    public String[] buildCreateTableDDL(Class<?> clz) {
        return new String[]{new MySqlUtil(clz).generateSql()};
    }
}
