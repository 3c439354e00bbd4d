package cn.bravelix.horm.dialect.sql;

/**
 * Pages as DB2 does (OFFSET ... FETCH NEXT, Oracle 12c and later); Oracle needs a table to select
 * from.
 */
class OracleSqlBuilder extends DB2SqlBuilder {

    @Override
    public String buildValidateQuery() {
        return "select 1 from dual";
    }
}
