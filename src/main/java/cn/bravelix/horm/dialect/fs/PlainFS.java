/*
 * Builds the pieces of a SQL statement for one table through chained calls, each of which appends
 * to shared buffers and returns the same instance. Condition methods write text with "?"
 * placeholders into conditionSQL and push the matching values, in the same order, onto
 * paramValues. Order, group, limit, select and update calls fill their own buffers and maps, which
 * the getters hand out as live objects. Instances come from of, which calls init and then parse to
 * take escape marks from getEscape and wrap the table name. Methods that take a column name pass
 * values through a type handler looked up by that raw name, while the column-less forms add values
 * unchanged.
 */
package cn.bravelix.horm.dialect.fs;

import cn.bravelix.horm.core.common.OrderBy;
import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 基础FS 基类
 *
 */
public class PlainFS {

    /**
     * Every "and"-style method and where prefix their text with this separator, so a chain that
     * starts with one of them also starts with it.
     */
    public static final String AND_STR = " AND ";
    /**
     * Empty default for the prefix and postfix; parse also uses it in place of null arguments.
     */
    public static final String BLANK_STR = "";

    /**
     * Holds the condition text only, without a WHERE keyword; each "?" in it must match the entry
     * of paramValues at the same position.
     */
    protected StringBuilder conditionSQL = new StringBuilder();

    /**
     * Comma-separated ORDER BY items, each preceded by a space, without the keyword itself.
     */
    protected StringBuilder orderBySQL = new StringBuilder();

    /**
     * Filled at most once, because groupBy and groupByExp both throw when it is already non-empty.
     */
    protected StringBuilder groupBySQL = new StringBuilder();

    /**
     * Stays empty until the first limit call; later calls leave it unchanged.
     */
    protected StringBuilder limitSQL = new StringBuilder();

    /**
     * Bound values in placeholder order; entries may be raw values or TypedParameter wrappers from
     * convertValue.
     */
    protected List<Object> paramValues = new ArrayList<>(8);

    /**
     * Maps the escaped column name to its update value; a second set on the same column replaces
     * the value but keeps the column's first position.
     */
    protected Map<String, Object> updateColumns = new LinkedHashMap<>(8);

    /**
     * Maps the escaped column name to a raw SQL expression; it is kept apart from updateColumns
     * because these expressions are not bound as parameters.
     */
    protected Map<String, String> updateColumnExpression = new LinkedHashMap<>(8);

    /**
     * Null until select runs with non-blank input; the "only once" guard relies on that null to
     * tell whether select was already used.
     */
    protected String selectColumns;

    /**
     * Raw select expression, stored without escaping; null means not set.
     */
    protected String selectExpressionColumns;

    /**
     * Set by distinct and never cleared.
     */
    protected boolean distinct = false;

    /**
     * Set by count and never cleared.
     */
    protected boolean count = false;

    /**
     * parse sets this to the single column "id".
     */
    protected String[] primaryKeyColumn;

    /**
     * After parse this holds the full name with prefix, postfix and escape marks already applied,
     * not the bare name passed in.
     */
    protected String tableName;

    /**
     * Key : column name
     * Value: typehandler
     */
    protected Map<String, TypeHandler<?>> typeHandlerMap = null;

    /**
     * Escape marks that mapColumn wraps around every column name; they come from getEscape in
     * parse or later from setEscape.
     */
    protected String preEscape;

    protected String postEscape;

    /**
     * Stored as given; no code here reads it except the getter.
     */
    protected String hint;

    protected String tablePostfix = BLANK_STR;

    protected String tablePrefix = BLANK_STR;

    /**
     * Uses an empty prefix and postfix, so the stored table name is just the escaped name.
     */
    public static PlainFS of(String tableName) {
        return of("", tableName, "");
    }

    public static PlainFS of(String tablePrefix, String tableName, String tablePostfix) {
        return new PlainFS().init(tablePrefix, tableName, tablePostfix);
    }

    /**
     * Runs on an already constructed instance, so a subclass override of getEscape takes effect.
     * Calling it again rebuilds the table name from the new arguments.
     */
    public PlainFS init(String tablePrefix, String tableName, String tablePostfix) {
        return parse(tablePrefix, tableName, tablePostfix);
    }

    /**
     * Returns two elements: index 0 goes before a name and index 1 after it. Subclasses override
     * this to supply dialect quoting, and parse reads it once per init.
     */
    protected String[] getEscape() {
        // 默认无转义，通过dialect实现转义
        return new String[]{"", ""};
    }

    /**
     * Reads the current preEscape and postEscape, so it must run after parse has set them.
     */
    protected String getDefaultTableName() {
        return preEscape + tablePrefix + tableName + tablePostfix + postEscape;
    }

    /**
     * Example: prefix " t_ ", name "user", postfix null and escapes "`" and "`" give tablePrefix
     * "t_", tablePostfix "" and tableName "`t_user`"; the name itself is not trimmed. The steps
     * run in this order because getDefaultTableName reads the escapes and the trimmed prefix and
     * postfix.
     */
    private PlainFS parse(String tablePrefix, String tableName, String tablePostfix) {

        this.tablePrefix = tablePrefix == null ? BLANK_STR : tablePrefix.trim();
        this.tablePostfix = tablePostfix == null ? BLANK_STR : tablePostfix.trim();

        String[] escapes = getEscape();
        
        this.preEscape = escapes[0];
        this.postEscape = escapes[1];

        this.tableName = tableName;
        // Overwrites the bare name with the composed one, so no later code sees the bare name.
        this.tableName = getDefaultTableName();
        this.primaryKeyColumn = new String[]{"id"};

        // Keeps an existing map when init runs again on the same instance, so handlers already
        // registered are not lost.
        if (typeHandlerMap == null) {
            typeHandlerMap = new HashMap<>();
        }


        return this;
    }

    /**
     * Affects only column names mapped after this call; tableName and any text already written
     * keep the escapes set in parse.
     */
    public PlainFS setEscape(String preEscape, String postEscape) {
        this.preEscape = preEscape;
        this.postEscape = postEscape;
        return this;
    }

    /**
     * Splits the input on commas and escapes each trimmed piece; with escapes "`", the input "a,
     * b" becomes "`a`,`b`". Blank input leaves selectColumns null, so the guard does not trip on a
     * later call.
     */
    public PlainFS select(String columns) {
        if (null != selectColumns) {
            throw new HORMException("Select method can only be called once.");
        }
        selectColumns = mapColumns(columns);
        return this;
    }

    /**
     * Stores the expression verbatim, without escaping or splitting on commas.
     */
    public PlainFS selectExp(String exp) {
        if (null != selectExpressionColumns) {
            throw new HORMException("SelectExp method can only be called once.");
        }
        selectExpressionColumns = exp;
        return this;
    }

    /**
     * Works like the string form, but each array element is one column; a null or empty array
     * leaves selectColumns null.
     */
    public PlainFS select(String...columnArray) {
        if (null != selectColumns) {
            throw new HORMException("Select method can only be called once.");
        }

        selectColumns = mapColumns(columnArray);

        return this;
    }

    public PlainFS hint(String hint) {
        this.hint = hint;
        return this;
    }

    public PlainFS distinct() {
        this.distinct = true;
        return this;
    }

    /**
     * Sets only the flag; the other buffers stay unchanged.
     */
    public PlainFS count() {
        this.count = true;
        return this;
    }

    /**
     * beforeCheck runs first, so a blank table name fails even when no columns are given. Each
     * element is trimmed and escaped, the results are joined by commas, and the trailing comma is
     * removed.
     */
    private String mapColumns(String[] columnArray) {

        beforeCheck();

        if (columnArray == null || columnArray.length == 0) {
            return null;
        }

        StringBuilder mappedClumns = new StringBuilder();
        for (String column : columnArray) {
            mappedClumns.append(mapColumn(column.trim())).append(",");
        }
        // Removes the trailing comma; the loop has run at least once because the array is not
        // empty.
        mappedClumns.deleteCharAt(mappedClumns.length() - 1);
        return mappedClumns.toString();
    }

    private String mapColumns(String columns) {

        beforeCheck();

        if (StrKit.isBlank(columns)) {
            return null;
        }

        StringBuilder mappedClumns = new StringBuilder();
        // Splits on every comma, so each piece between commas is escaped as a single column name.
        String[] columnArray = columns.split(",");
        for (String column : columnArray) {
            mappedClumns.append(mapColumn(column.trim())).append(",");
        }
        mappedClumns.deleteCharAt(mappedClumns.length() - 1);
        return mappedClumns.toString();
    }

    /**
     * Every method here that takes a column name passes it through this method, so an override
     * changes all of them.
     */
    protected String mapColumn(String column) {
        return preEscape + column + postEscape;
    }

    /**
     * Appends only " AND " and the column, leaving the operator to a later call such as eq or
     * isNull. Example: where("age").gt(18) gives " AND age > ?" with 18 bound raw.
     */
    public PlainFS where(String column) {
        String trueStatement = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueStatement);
        return this;
    }

    /**
     * Writes just the separator, so a bare form such as notNull(col) or nest can follow it.
     */
    public PlainFS where() {
        conditionSQL.append(AND_STR);
        return this;
    }

    /**
     * Appends the expression as is, with no escaping and no parameters.
     */
    public PlainFS whereExp(String exp) {
        conditionSQL.append(AND_STR).append(exp);
        return this;
    }

    /**
     * The value goes through convertValue keyed by the unescaped column, so a handler registered
     * under "age" applies to where("age", v).
     */
    public PlainFS where(String column, Object value) {
        String trueStatement = mapColumn(column) + " = ?";
        conditionSQL.append(AND_STR).append(trueStatement);
        paramValues.add(convertValue(column, value));
        return this;
    }

    /**
     * Column-less forms bind the value without a type handler lookup, since no column name is
     * available here.
     */
    public PlainFS eq(Object value) {
        conditionSQL.append(" = ?");
        paramValues.add(value);
        return this;
    }

    public PlainFS notNull() {
        conditionSQL.append(" IS NOT NULL");
        return this;
    }

    public PlainFS and(String column, Object value) {
        return where(column, value);
    }

    public PlainFS and(String column) {
        return where(column);
    }

    /**
     * Wraps only this comparison in parentheses, giving " OR (`c` = ?)"; the earlier condition
     * text is not grouped.
     */
    public PlainFS or(String column, Object value) {
        String trueStatement = mapColumn(column) + " = ?";
        conditionSQL.append(" OR (").append(trueStatement);
        conditionSQL.append(')');
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS andNotEq(String column, Object value) {
        conditionSQL.append(AND_STR).append(mapColumn(column)).append(" != ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS notEq(Object value) {
        conditionSQL.append(" != ?");
        paramValues.add(value);
        return this;
    }

    /**
     * Compares the column with an empty string literal and binds nothing.
     */
    public PlainFS andNotEmpty(String columnName) {
        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" != ''");
        return this;
    }

    /**
     * Forms without the "and" prefix write the fragment directly, so the caller supplies any
     * separator, for example with and() or or().
     */
    public PlainFS notEmpty(String columnName) {
        conditionSQL.append(mapColumn(columnName)).append(" != ''");
        return this;
    }

    public PlainFS notEmpty() {
        conditionSQL.append(" != ''");
        return this;
    }

    public PlainFS andNotNull(String columnName) {

        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" IS NOT NULL");
        return this;
    }

    public PlainFS notNull(String columnName) {
        conditionSQL.append(mapColumn(columnName)).append(" IS NOT NULL");
        return this;
    }

    public PlainFS isNull() {
        conditionSQL.append(" IS NULL");
        return this;
    }

    public PlainFS isNull(String columnName) {
        conditionSQL.append(mapColumn(columnName)).append(" IS NULL");
        return this;
    }

    public PlainFS andIsNull(String columnName) {
        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" IS NULL");
        return this;
    }

    /**
     * Starts at offset 0, so limit(10) gives " LIMIT 0, 10".
     */
    public PlainFS limit(int size) {
        return limit(0, size);
    }

    /**
     * Writes the "offset, size" form. Only the first call on an instance takes effect, because
     * this method writes only while the buffer is empty.
     */
    public PlainFS limit(int offset, int size) {
        if (limitSQL.length() == 0) {
            limitSQL.append(" LIMIT ").append(offset).append(", ").append(size);
        }
        return this;
    }

    /**
     * Wraps the value in % on both sides as a string: "ab" binds "%ab%" and null binds "%null%".
     * LIKE values never go through a type handler.
     */
    public PlainFS andLike(String columnName, Object value) {
        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }

    public PlainFS like(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }

    public PlainFS like(String columnName, Object value) {
        String trueColumnName = mapColumn(columnName);
        conditionSQL.append(trueColumnName).append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }

    /**
     * Adds a leading wildcard only: "ab" binds "%ab", which matches values that end with "ab".
     */
    public PlainFS andLikeLeft(String columnName, Object value) {
        String trueColumnName = mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }

    public PlainFS likeLeft(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }

    public PlainFS likeLeft(String columnName, Object value) {
        conditionSQL.append(mapColumn(columnName)).append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }

    /**
     * Adds a trailing wildcard only: "ab" binds "ab%", which matches values that start with "ab".
     */
    public PlainFS andLikeRight(String columnName, Object value) {
        String trueColumnName = mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }

    public PlainFS likeRight(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }

    public PlainFS likeRight(String columnName, Object value) {
        conditionSQL.append(mapColumn(columnName)).append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }

    /**
     * Binds the two values in order, lower then upper, each converted with the column's handler.
     */
    public PlainFS andBetween(String columnName, Object a, Object b) {
        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" BETWEEN ? and ?");
        paramValues.add(convertValue(columnName, a));
        paramValues.add(convertValue(columnName, b));
        return this;

    }

    public PlainFS andNotBetween(String columnName, Object a, Object b) {
        conditionSQL.append(AND_STR).append(mapColumn(columnName)).append(" NOT BETWEEN ? and ?");
        paramValues.add(convertValue(columnName, a));
        paramValues.add(convertValue(columnName, b));
        return this;
    }

    /**
     * Appends only the operator and two placeholders; an earlier call must already have written
     * the column.
     */
    public PlainFS between(Object a, Object b) {
        conditionSQL.append(" BETWEEN ? and ?");
        paramValues.add(a);
        paramValues.add(b);
        return this;
    }

    public PlainFS notBetween(Object a, Object b) {
        conditionSQL.append(" NOT BETWEEN ? and ?");
        paramValues.add(a);
        paramValues.add(b);
        return this;
    }

    public PlainFS between(String columnName, Object a, Object b) {
        conditionSQL.append(mapColumn(columnName)).append(" BETWEEN ? and ?");
        paramValues.add(convertValue(columnName, a));
        paramValues.add(convertValue(columnName, b));
        return this;
    }

    public PlainFS notBetween(String columnName, Object a, Object b) {
        conditionSQL.append(mapColumn(columnName)).append(" NOT BETWEEN ? and ?");
        paramValues.add(convertValue(columnName, a));
        paramValues.add(convertValue(columnName, b));
        return this;
    }

    public PlainFS andGt(String columnName, Object value) {
        String trueColumnName = mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" > ?");
        paramValues.add(convertValue(columnName, value));
        return this;
    }

    /**
     * Binds the value raw; the column must already be in the condition text.
     */
    public PlainFS gt(Object value) {
        conditionSQL.append(" > ?");
        paramValues.add(value);
        return this;
    }

    public PlainFS gt(String columnName, Object value) {
        String trueColumnName = mapColumn(columnName);
        conditionSQL.append(trueColumnName).append(" > ?");
        paramValues.add(convertValue(columnName, value));
        return this;
    }
    // >=
    public PlainFS andGte(String column, Object value) {
        String trueColumnName = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" >= ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS gte(Object value) {
        conditionSQL.append(" >= ?");
        paramValues.add(value);
        return this;
    }

    public PlainFS andLt(String column, Object value) {
        String trueColumnName = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" < ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS lt(Object value) {
        conditionSQL.append(" < ?");
        paramValues.add(value);
        return this;
    }

    public PlainFS andLte(String column, Object value) {
        String trueColumnName = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" <= ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS lte(Object value) {
        conditionSQL.append(" <= ?");
        paramValues.add(value);
        return this;
    }

    /**
     * Bare form with a column: writes "`col` >= ?" without a separator.
     */
    public PlainFS gte(String column, Object value) {
        conditionSQL.append(mapColumn(column)).append(" >= ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS lt(String column, Object value) {
        String trueColumnName = mapColumn(column);
        conditionSQL.append(trueColumnName).append(" < ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS lte(String column, Object value) {
        String trueColumnName = mapColumn(column);
        conditionSQL.append(trueColumnName).append(" <= ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    /**
     * A null or empty argument list logs an error and adds IN (NULL), so that, as an empty list
     * means, no row matches.
     */
    public PlainFS andIn(String column, Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            conditionSQL.append(AND_STR).append(mapColumn(column)).append(" IN (NULL)");
            return this;
        }
        String trueColumnName = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    /**
     * Unlike andIn, an empty list adds neither text nor parameters, so no NOT IN condition
     * appears.
     */
    public PlainFS andNotIn(String column, Object... args) {

        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            return this;
        }

        String trueColumnName = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" NOT IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    /**
     * Bare form: writes the column and the IN list with no separator before them.
     */
    public PlainFS in(String column, Object... args) {

        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            // With no value no row matches, as with an empty IN list.
            conditionSQL.append(mapColumn(column)).append(" IN (NULL)");
            return this;
        }

        String trueColumnName = mapColumn(column);
        conditionSQL.append(trueColumnName).append(" IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    public PlainFS notIn(String column, Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            return this;
        }
        String trueColumnName = mapColumn(column);
        conditionSQL.append(trueColumnName).append(" NOT IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    /**
     * Applies to the column an earlier call has already written; values are bound raw.
     */
    public PlainFS in(Object... args) {

        if (null == args || args.length == 0) {
            GLog.error("Column: {}, query params is empty.");
            // With no value no row matches, as with an empty IN list.
            conditionSQL.append(" IN (NULL)");
            return this;
        }

        conditionSQL.append(" IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    /**
     * Empty input only logs and adds nothing.
     */
    public PlainFS notIn(Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("Column: {}, query params is empty.");
            return this;
        }

        conditionSQL.append(" NOT IN (");
        setArguments(args);
        conditionSQL.append(")");
        return this;
    }

    /**
     * Passes the list's elements as the varargs array; the list must not be null, because toArray
     * is called on it.
     */
    public <S> PlainFS in(List<S> list) {
        return in(list.toArray());
    }

    public <S> PlainFS notIn(List<S> list) {
        return notIn(list.toArray());
    }

    public <S> PlainFS in(String column, List<S> args) {
        return in(column, args.toArray());
    }

    public <S> PlainFS notIn(String column, List<S> args) {
        return notIn(column, args.toArray());
    }

    public <S> PlainFS andIn(String column, List<S> args) {
        return andIn(column, args.toArray());
    }

    public <S> PlainFS andNotIn(String column, List<S> args) {
        return andNotIn(column, args.toArray());
    }

    /**
     * Example with escapes "`": "name desc" splits at the first space into the column "name" and
     * the rest " desc", giving "`name`  desc". An entry with no space, such as "name", is appended
     * unescaped. Blank input throws.
     */
    public PlainFS order(String order) {
        if (StrKit.isBlank(order)) {
            throw new HORMException("order is empty");
        }
        // Separates entries when order is called more than once; the first entry gets no comma.
        if (orderBySQL.length() > 0) {
            orderBySQL.append(',');
        }

        String orderTemp = order.trim();
        String newOrder = orderTemp;
        String column = null;
        String flag = null;

        int index = orderTemp.indexOf(" ");

        if (index > -1) {
            column = orderTemp.substring(0, index);
            // The substring keeps the space found at the split point.
            flag = orderTemp.substring(index);
            newOrder = mapColumn(column) + " " + flag;
        }

        orderBySQL.append(' ').append(newOrder);
        return this;
    }

    /**
     * Appends the escaped column and the text of orderBy.toString(), after a comma if entries
     * already exist.
     */
    public PlainFS order(String columnName, OrderBy orderBy) {
        if (orderBySQL.length() > 0) {
            orderBySQL.append(',');
        }
        String trueColumnName = mapColumn(columnName);
        orderBySQL.append(' ').append(trueColumnName).append(' ').append(orderBy.toString());
        return this;
    }

    /**
     * Appends the expression verbatim; a null argument throws, but an empty string does not.
     */
    public PlainFS groupByExp(String exps) {
        if (groupBySQL.length() > 0) {
            throw new HORMException("group by sql can only be set once.");
        }

        if(exps == null) {
            throw new HORMException("groupBy 参数不能为空");
        }

        groupBySQL.append(' ').append(exps);

        return this;
    }

    /**
     * Example with no escapes: groupBy("a", "b") writes " a, b". The loop leaves one trailing
     * comma, which the next step removes.
     */
    public PlainFS groupBy(String...columnNames) {
        if (groupBySQL.length() > 0) {
            throw new HORMException("group by sql can only be set once.");
        }

        if(columnNames == null || columnNames.length == 0) {
            throw new HORMException("groupBy 参数不能为空");
        }

        for (String columnName : columnNames) {
            String trueColumnName = mapColumn(columnName);
            groupBySQL.append(' ').append(trueColumnName).append(",");
        }

        groupBySQL.deleteCharAt(groupBySQL.length() - 1);
        return this;
    }

    /**
     * The map key is the escaped column name, while the handler lookup uses the raw name. A null
     * value stays null unless a handler wraps it.
     */
    public PlainFS set(String column, Object value) {
        String trueColumnName = mapColumn(column);
        updateColumns.put(trueColumnName, convertValue(column, value));
        return this;
    }

    /**
     * Each entry goes through set, so escaping and handlers apply per key; a null or empty map
     * changes nothing.
     */
    public PlainFS set(Map<String, Object> updateColumns) {
        if (updateColumns != null && !updateColumns.isEmpty()) {
            updateColumns.forEach(this::set);
        }
        return this;
    }

    /**
     * Builds "col + count" from the escaped name; with no escapes, inc("hits", 5) stores "hits +
     * 5" under "hits". The result goes into the expression map, not updateColumns.
     */
    public PlainFS inc(String column, Number count) {
        String trueColumnName = mapColumn(column);
        String exp = trueColumnName + " + " + count;
        setExp(column, exp);
        return this;
    }

    public PlainFS dec(String column, Number count) {
        String trueColumnName = mapColumn(column);
        String exp = trueColumnName + " - " + count;
        setExp(column, exp);
        return this;
    }

    /**
     * Shorthand for a step of 1.
     */
    public PlainFS inc(String column) {
        return inc(column, 1);
    }

    public PlainFS dec(String column) {
        return dec(column, 1);
    }

    /**
     * The expression is neither parsed nor escaped; only the key column is escaped.
     */
    public PlainFS setExp(String column, String exp) {
        String trueColumnName = mapColumn(column);
        updateColumnExpression.put(trueColumnName, exp);
        return this;
    }

    /**
     * Writes " OR " and then a parenthesized group that the function builds.
     */
    public PlainFS orNest(Function<PlainFS, PlainFS> func) {
        return or().nest(func);
    }

    public PlainFS andNest(Function<PlainFS, PlainFS> func) {
        return and().nest(func);
    }

    /**
     * The function writes into this same instance between the parentheses, so its first call
     * should be a form without a leading " AND ", or the group starts with "( AND". The function's
     * return value is ignored.
     */
    public PlainFS nest(Function<PlainFS, PlainFS> func) {
        conditionSQL.append("(");
        func.apply(this);
        conditionSQL.append(")");
        return this;
    }

    public PlainFS and() {
        conditionSQL.append(AND_STR);
        return this;
    }

    public PlainFS or() {
        conditionSQL.append(" OR ");
        return this;
    }

    public PlainFS eq(String column, Object value) {
        conditionSQL.append(mapColumn(column)).append(" = ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    public PlainFS andEq(String column, Object value) {
        conditionSQL.append(AND_STR).append(mapColumn(column)).append(" = ?");
        paramValues.add(convertValue(column, value));
        return this;
    }

    /**
     * Compares with another column rather than a bound value, so no parameter is added. The Meta
     * forms escape their column, while the Exp forms insert raw text.
     */
    public PlainFS ltMeta(String column) {
        conditionSQL.append(" < ").append(mapColumn(column));
        return this;
    }

    /**
     * Appends raw text, with no separator and no parameters.
     */
    public PlainFS exp(String exp) {
        conditionSQL.append(exp);
        return this;
    }

    public PlainFS andExp(String exp) {
        conditionSQL.append(AND_STR).append(exp);
        return this;
    }

    public PlainFS ltExp(String exp) {
        conditionSQL.append(" < ").append(exp);
        return this;
    }

    public PlainFS lteMeta(String column) {
        conditionSQL.append(" <= ").append(mapColumn(column));
        return this;
    }

    public PlainFS lteExp(String exp) {
        conditionSQL.append(" <= ").append(exp);
        return this;
    }

    public PlainFS ltMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" < ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andLtMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" < ").append(mapColumn(column2));
        return this;
    }

    public PlainFS lteMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" <= ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andLteMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" <= ").append(mapColumn(column2));
        return this;
    }

    public PlainFS eqMeta(String column) {
        conditionSQL.append(" = ").append(mapColumn(column));
        return this;
    }

    public PlainFS eqExp(String exp) {
        conditionSQL.append(" = ").append(exp);
        return this;
    }

    public PlainFS eqMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" = ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andEqMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" = ").append(mapColumn(column2));
        return this;
    }

    public PlainFS gtMeta(String column) {
        conditionSQL.append(" > ").append(mapColumn(column));
        return this;
    }

    public PlainFS gtExp(String exp) {
        conditionSQL.append(" > ").append(exp);
        return this;
    }

    public PlainFS gtMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" > ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andGtMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" > ").append(mapColumn(column2));
        return this;
    }

    public PlainFS gteMeta(String column) {
        conditionSQL.append(" >= ").append(mapColumn(column));
        return this;
    }

    public PlainFS gteExp(String exp) {
        conditionSQL.append(" >= ").append(exp);
        return this;
    }

    public PlainFS gteMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" >= ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andGteMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" >= ").append(mapColumn(column2));
        return this;
    }

    public PlainFS notEqMeta(String column) {
        conditionSQL.append(" != ").append(mapColumn(column));
        return this;
    }

    public PlainFS notEqExp(String exp) {
        conditionSQL.append(" != ").append(exp);
        return this;
    }

    public PlainFS notEqMeta(String column1, String column2) {
        conditionSQL.append(mapColumn(column1)).append(" != ").append(mapColumn(column2));
        return this;
    }

    public PlainFS andNotEqMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(mapColumn(column1)).append(" != ").append(mapColumn(column2));
        return this;
    }

    /**
     * Stores null through set, so a handler registered for the column may still wrap it.
     */
    public PlainFS setNull(String column) {
        return set(column, null);
    }

    /**
     * Example with three values: writes "?, ?, ?" and appends the three values raw, in order,
     * without any type handler.
     */
    private void setArguments(Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (i == (args.length - 1)) {
                conditionSQL.append("?");
            } else {
                conditionSQL.append("?, ");
            }
            paramValues.add(args[i]);
        }
    }

    /**
     * Checks the stored name, which after parse already includes the escapes, prefix and postfix.
     */
    private void beforeCheck() {
        if (StrKit.isBlank(tableName)) {
            throw new HORMException("table name is null");
        }
    }

    /**
     * Without a handler the value passes through unchanged; otherwise it is wrapped together with
     * its handler for later binding.
     */
    private Object convertValue(TypeHandler<?> typeHandler, Object v) {
        if (typeHandler == null) {
            return v;
        }
        TypedParameter tp = new TypedParameter();
        tp.setParameter(v);
        tp.setTypeHandler(typeHandler);
        return tp;
    }

    /**
     * Looks up the handler by the column name as passed in, before escaping.
     */
    private Object convertValue(String column, Object value) {
        return convertValue(typeHandlerMap.get(column), value);
    }

    /**
     * Getters return the live buffers and collections, so changes made through them alter this
     * builder.
     */
    public StringBuilder getConditionSQL() {
        return conditionSQL;
    }

    public StringBuilder getOrderBySQL() {
        return orderBySQL;
    }

    public StringBuilder getGroupBySQL() {
        return groupBySQL;
    }

    public StringBuilder getLimitSQL() {
        return limitSQL;
    }

    public List<Object> getParamValues() {
        return paramValues;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public Map<String, String> getUpdateColumnExpression() {
        return updateColumnExpression;
    }

    public String getSelectColumns() {
        return selectColumns;
    }

    public String getSelectExpressionColumns() {
        return selectExpressionColumns;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isCount() {
        return count;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public String[] getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, TypeHandler<?>> getTypeHandlerMap() {
        return typeHandlerMap;
    }

    public String getPreEscape() {
        return preEscape;
    }

    public String getPostEscape() {
        return postEscape;
    }

    public String getHint() {
        return hint;
    }

    public String getTablePostfix() {
        return tablePostfix;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }
}
