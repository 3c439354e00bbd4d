/*
 * Turns the state collected on a PlainFS builder into SQL text plus a positional parameter array
 * for SELECT, UPDATE, INSERT, DELETE and COUNT statements. Each static method reads the hint,
 * table name, condition buffer and parameter list from the builder and appends clauses in SQL
 * order, with the hint placed before the statement keyword. The bound values come back as an
 * Object[] that is null rather than empty when there are none. The condition buffer is expected to
 * begin with " AND ", and those five characters are cut off before it follows WHERE.
 */
package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.dialect.fs.PlainFS;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FlusentSql辅助编译相关实现类
 *
 */
public final class DefaultPlainFlusentSqlBuildHelper {

    /**
     * Returns the SELECT text and its bound values as a Tuple; every parameter in the builder's
     * list is bound, in list order.
     */
    public static Tuple buildSelectSQL(final PlainFS fluentSql) {
        final StringBuilder sql = new StringBuilder();

        // HINT
        if (StrKit.isNotBlank(fluentSql.getHint())) {
            sql.append(fluentSql.getHint()).append(" ");
        }

        // SELECT
        sql.append("SELECT");
        if (fluentSql.isDistinct()) {
            sql.append(" DISTINCT");
        }

        /* 是普通字段{a, b, c}的聚合 */
        boolean hasSelected = false;
        // Plain columns come first; the flag decides whether expression columns need a separating
        // comma and whether "*" is needed at all.
        if (StrKit.isNotBlank(fluentSql.getSelectColumns())) {
            sql.append(' ').append(fluentSql.getSelectColumns()).append(' ');
            hasSelected = true;
        }

        /* 以函数聚合的复杂结果列 */
        if (StrKit.isNotBlank(fluentSql.getSelectExpressionColumns())) {
            // For plain columns "a, b" and expression "COUNT(c)" this yields "SELECT a, b ,
            // COUNT(c) FROM t"; with neither kind, the else branch gives "SELECT * FROM t".
            sql.append(hasSelected ? "," : "").append(" ").append(fluentSql.getSelectExpressionColumns()).append(" ");
        } else {
            if (!hasSelected) {
                sql.append(" * ");
            }
        }

        // FROM Table
        sql.append("FROM ").append(fluentSql.getTableName());

        // WHERE
        if (fluentSql.getConditionSQL().length() > 0) {
            // Strips the leading " AND " so that " AND id = ? AND age > ?" becomes "id = ? AND age
            // > ?".
            sql.append(" WHERE ").append(fluentSql.getConditionSQL().substring(" AND ".length()));
        }

        // GROUP BY
        final String groupBy = fluentSql.getGroupBySQL().toString();
        if (StrKit.isNotBlank(groupBy)) {
            // No space follows "GROUP BY", so the stored group-by text must begin with its own
            // separator; the same holds for ORDER BY below.
            sql.append(" GROUP BY").append(groupBy);
        }

        // ORDER BY
        final String orderBy = fluentSql.getOrderBySQL().toString();
        if (StrKit.isNotBlank(orderBy)) {
            sql.append(" ORDER BY").append(orderBy);
        }

        // LIMIT
        final String limitSql = fluentSql.getLimitSQL().toString();
        if (StrKit.isNotBlank(limitSql)) {
            // The limit text is appended with no separator and must carry its own leading space.
            sql.append(limitSql);
        }

        Object[] params = null;
        // A null or empty parameter list gives len 0, so params stays null.
        final int len = fluentSql.getParamValues() == null || fluentSql.getParamValues().isEmpty() ? 0
                : fluentSql.getParamValues().size();

        if (len > 0) {
            params = new Object[len];
            fluentSql.getParamValues().toArray(params);
        }

        return Tuple.apply(sql.toString(), params);
    }

    /**
     * Builds "UPDATE table SET ... WHERE ..." and returns it with the SET values followed by the
     * condition values.
     */
    public static Pair buildUpdateSQL(final PlainFS fluentSql) {

        List<Object> paramsUpdate = new ArrayList<>();

        final StringBuilder sql = new StringBuilder();

        // HINT
        if (StrKit.isNotBlank(fluentSql.getHint())) {
            sql.append(fluentSql.getHint()).append(" ");
        }

        // UPDATE
        sql.append("UPDATE ").append(fluentSql.getTableName()).append(" SET ");

        // SET
        final StringBuilder setSQL = new StringBuilder();
        boolean gmtUpdated = false;

        // Expression columns are copied verbatim as "key = value" and add no parameter.
        if (null != fluentSql.getUpdateColumnExpression() && !fluentSql.getUpdateColumnExpression().isEmpty()) {
            fluentSql.getUpdateColumnExpression()
                    .forEach((String key, String value) -> setSQL.append(key).append(" = ").append(value).append(", "));
        }

        // Expression columns alone are enough; with neither kind of column the method throws.
        if (null != fluentSql.getUpdateColumns() && !fluentSql.getUpdateColumns().isEmpty()) {
            fluentSql.getUpdateColumns().forEach((String key, Object value) -> {
                // A null value is written as the literal NULL, so it takes no placeholder and adds
                // nothing to paramsUpdate.
                if (value == null) {
                    setSQL.append(key).append(" = NULL, ");
                } else {
                    setSQL.append(key).append(" = ?, ");
                    paramsUpdate.add(value);
                }
            });
        }
        if (setSQL.length() == 0) {
            throw new HORMException("update columns is empty");
        }
        // Removes the trailing ", " left by the last appended assignment.
        sql.append(setSQL.substring(0, setSQL.length() - 2));

        // WHERE
        if (fluentSql.getConditionSQL().length() > 0) {
            sql.append(" WHERE ").append(fluentSql.getConditionSQL().substring(" AND ".length()));
        }

        List<Object> paramsListFinal = new ArrayList<>();
        List<Object> paramsListPre = fluentSql.getParamValues();

        // 拼SqlParam
        if (paramsListPre == null) {
            paramsListPre = new ArrayList<>();
        }
        // Update values must precede condition values because the SET placeholders appear before
        // the WHERE placeholders in the text; for "SET name = ? WHERE id = ?" the array is {name,
        // id}.
        paramsListFinal.addAll(paramsUpdate);
        paramsListFinal.addAll(paramsListPre);
        Object[] params = null;
        final int len = paramsListFinal.size();

        if (len > 0) {
            params = new Object[len];
            paramsListFinal.toArray(params);
        }

        return Pair.of(sql.toString(), params);
    }

    /**
     * Builds a single-row INSERT from the builder's update-column map, binding one placeholder per
     * entry in the map's iteration order.
     */
    public static Pair buildInsertSQL(final PlainFS fluentSql) {
        StringBuilder columnNames = new StringBuilder();
        StringBuilder placeholder = new StringBuilder();
        List<Object> insertParams = new ArrayList<>();

        final StringBuilder sql = new StringBuilder();

        // HINT
        if (StrKit.isNotBlank(fluentSql.getHint())) {
            sql.append(fluentSql.getHint()).append(" ");
        }

        // INSERT
        sql.append("INSERT INTO ").append(fluentSql.getTableName());

        boolean hasField = false;
        if (null != fluentSql.getUpdateColumns() && !fluentSql.getUpdateColumns().isEmpty()) {
            Map<String, Object> uc = fluentSql.getUpdateColumns();
            Set<Map.Entry<String, Object>> entrySets = uc.entrySet();
            for (Map.Entry<String, Object> entry : entrySets) {
                // Each column and placeholder gets a leading comma, which substring(1) drops; two
                // entries give "(a,b) VALUES (?,?)".
                columnNames.append(",").append(entry.getKey());
                placeholder.append(",?");
                // Unlike UPDATE, a null value is still bound as a parameter here.
                insertParams.add(entry.getValue());
                hasField = true;
            }
            if (!hasField) {
                throw new HORMException("no insert field detected");
            }
            sql.append("(").append(columnNames.substring(1)).append(")").append(" VALUES ").append("(")
                    .append(placeholder.substring(1)).append(")");
        } else {
            // A null or empty column map throws instead of producing "INSERT INTO t" with no
            // columns.
            throw new HORMException("update columns is empty");
        }

        List<Object> paramsListFinal = new ArrayList<>(insertParams);

        Object[] params = null;
        final int len = paramsListFinal.size();

        if (len > 0) {
            params = new Object[len];
            paramsListFinal.toArray(params);
        }

        return Pair.of(sql.toString(), params);
    }

    /**
     * Builds a DELETE and returns it with the condition parameters.
     */
    public static Pair buildDeleteSQL(final PlainFS fluentSql) {
        List<Object> paramsDelete = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // HINT
        if (StrKit.isNotBlank(fluentSql.getHint())) {
            sql.append(fluentSql.getHint()).append(" ");
        }

        // DELETE
        sql.append("DELETE FROM ").append(fluentSql.getTableName());

        // WHERE
        if (fluentSql.getConditionSQL().length() > 0) {
            sql.append(" WHERE ").append(fluentSql.getConditionSQL().substring(" AND ".length()));
            List<Object> paramsListPre = fluentSql.getParamValues();

            // 拼SqlParam
            if (paramsListPre == null) {
                paramsListPre = new ArrayList<>();
            }

            paramsDelete.addAll(paramsListPre);
        }

        // 拼SqlParam
        List<Object> paramsListFinal = new ArrayList<>(paramsDelete);
        Object[] params = null;
        final int len = paramsListFinal.size();

        if (len > 0) {
            params = new Object[len];
            paramsListFinal.toArray(params);
        }

        return Pair.of(sql.toString(), params);
    }

    /**
     * Builds "SELECT COUNT(*) FROM table [WHERE ...]" using only the hint, table and condition;
     * select columns, grouping, ordering and limit are not read.
     */
    public static Pair buildCountSQL(final PlainFS fluentSql) {

        // The builder must be flagged as a count query, otherwise this throws before any text is
        // built.
        if (!fluentSql.isCount()) {
            throw new HORMException("not count sql");
        }

        final StringBuilder sql = new StringBuilder();

        // HINT
        if (StrKit.isNotBlank(fluentSql.getHint())) {
            sql.append(fluentSql.getHint()).append(" ");
        }

        // select
        sql.append("SELECT COUNT(*) ");
        // table
        sql.append("FROM ").append(fluentSql.getTableName());

        // WHERE
        if (fluentSql.getConditionSQL().length() > 0) {
            sql.append(" WHERE ").append(fluentSql.getConditionSQL().substring(" AND ".length()));
        }

        Object[] params = null;
        // As in the select path, all condition parameters are bound in list order and params stays
        // null when the list is null or empty.
        final int len = fluentSql.getParamValues() == null || fluentSql.getParamValues().isEmpty() ? 0
                : fluentSql.getParamValues().size();
        if (len > 0) {
            params = new Object[len];
            fluentSql.getParamValues().toArray(params);
        }

        return Pair.apply(sql.toString(), params);
    }

}
