/*
 * Keeps the default SQL building, with a validation query that reads an HSQLDB system table.
 */
package cn.bravelix.horm.dialect.sql;

class HsqldbSqlBuilder extends DefaultSqlBuilder {
    @Override
    public String buildValidateQuery() {
        return "select 1 from INFORMATION_SCHEMA.SYSTEM_USERS";
    }
}
