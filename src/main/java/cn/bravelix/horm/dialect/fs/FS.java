/*
 * Accumulates the pieces of one SQL query or update for a single model class: WHERE text with '?'
 * placeholders, the ordered values bound to them, SET values and expressions, ordering, grouping,
 * paging and select lists. A static of factory or init runs parse, which loads the table name,
 * primary key, field-to-column map and type handler map from the model cache; every column-taking
 * method reads those maps, so parse has to run first. Condition methods named and* prefix ' AND ',
 * while bare forms append only a fragment, so a chain such as where(column).gt(value) builds one
 * predicate out of two calls. Builder methods mutate and return the same instance, and the getters
 * hand out the live builders and collections.
 */
package cn.bravelix.horm.dialect.fs;

import cn.bravelix.horm.core.common.OrderBy;
import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.PrimaryKey;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.model.lambda.TypeFunction;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.LambdaUtil;
import cn.bravelix.horm.util.StrKit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 复杂查询（SQL查询，更新）构建器
 *
 * @param <T>
 */
public class FS<T> {
    /**
     * Connector written by where and the and* methods before, not after, their predicate, so once
     * any of them has run, conditionSQL begins with ' AND '.
     */
    public static final String AND_STR = " AND ";
    /**
     * Default for the table prefix and postfix and the value the base getEscape returns for both
     * escape halves.
     */
    public static final String BLANK_STR = "";

    /**
     * Set by parse; beforeCheck rejects select-list mapping while it is still null.
     */
    protected Class<T> modelClass;
    /**
     * WHERE body as one string with '?' placeholders; nothing in this class writes the WHERE
     * keyword itself.
     */
    protected StringBuilder conditionSQL = new StringBuilder();
    /**
     * Entries are written as ' column direction' and joined with ','; see the two order methods.
     */
    protected StringBuilder orderBySQL = new StringBuilder();
    /**
     * Written at most once: a non-empty builder makes both groupBy and groupByExp throw.
     */
    protected StringBuilder groupBySQL = new StringBuilder();
    /**
     * Only the first limit call writes here; later calls see a non-empty builder and leave it as
     * is.
     */
    protected StringBuilder limitSQL = new StringBuilder();
    // sql语句中，在这个里面的列不生效
    protected List<String> excludedColumns = new ArrayList<String>(8);
    /**
     * Bound values for the '?' placeholders in conditionSQL, in the order the placeholders were
     * written; an entry is a TypedParameter when a type handler was found for the column name
     * used.
     */
    protected List<Object> paramValues = new ArrayList<Object>(8);
    /**
     * SET values keyed by mapped, escaped column; as a LinkedHashMap it keeps first-insertion
     * order, and setting a column again replaces its value without moving it. These values are not
     * added to paramValues.
     */
    protected Map<String, Object> updateColumns = new LinkedHashMap<String, Object>(8);
    // 复杂更新处理，对应set的值是表达式
    protected Map<String, String> updateColumnExpression = new LinkedHashMap<String, String>(8);

    /**
     * Comma-joined mapped columns, or null when select has not run or was given a blank list; the
     * once-only guard in select tests this null.
     */
    protected String selectColumns;
    /**
     * Raw text from selectExp, stored without mapping or escaping; kept apart from selectColumns,
     * so both can be set on one builder.
     */
    protected String selectExpressionColumns;

    /**
     * Set only by distinct(); no method here clears it.
     */
    protected boolean distinct = false;
    /**
     * Set only by count(); no method here clears it.
     */
    protected boolean count = false;

    /**
     * Column names from the model's PrimaryKey annotation, or the single name "id" when the model
     * carries none.
     */
    protected String[] primaryKeyColumn;
    /**
     * Computed once in parse from the prefix, model table name, postfix and escapes.
     */
    protected String tableName;

    // 对应表的字段及属性映射
    protected Map<String, String> attrs = null;
    // 对应字段的类型处理器
    protected Map<String, TypeHandler<?>> typeHandlerMap = null;

    /**
     * Stored by set(T) and returned by getModel; where(T) reads its own argument, not this field.
     */
    protected T model;
    /**
     * Stored by setDataList and returned by getDataList; no other method here reads it.
     */
    protected List<T> dataList;

    /**
     * 转义符号类型不同数据库有不同的处理方式，如mysql、oracle、MS
     */
    protected String preEscape;
    /**
     * Together with preEscape it wraps each column passed through mapColumn and the table name
     * built in getDefaultTableName.
     */
    protected String postEscape;
    /**
     * Set by singleField(), which also sets the select list through select.
     */
    protected boolean singleField = false;
    /**
     * Stored verbatim by hint(); this class does not place it anywhere in the SQL fragments.
     */
    protected String hint;
    /**
     * Trimmed by parse, with null turned into BLANK_STR.
     */
    protected String tablePostfix = BLANK_STR;
    protected String tablePrefix = BLANK_STR;

    /**
     * Stays 0 until top() is called; top stores the value as given, with no range check.
     */
    protected int topCount = 0;

    /**
     * 创建构建器
     *
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> FS<T> of(Class<T> clazz) {
        // Delegates with blank prefix and postfix, so the table name is the model's own table name
        // between the escapes.
        return FS.of(BLANK_STR, clazz, BLANK_STR);
    }

    /**
     * 创建构建器
     *
     * @param clazz
     * @param tablePostfix    表后缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @param <T>
     * @return
     */
    public static <T> FS<T> of(Class<T> clazz, String tablePostfix) {
        // Same as of(clazz) but appends the trimmed postfix to the table name.
        return FS.of(BLANK_STR, clazz, tablePostfix);
    }

    /**
     * 创建构建器
     *
     * @param clazz
     * @param tablePrefix    表前缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @param <T>
     * @return
     */
    public static <T> FS<T> of(String tablePrefix, Class<T> clazz) {
        // Same as of(clazz) but puts the trimmed prefix before the table name.
        return FS.of(tablePrefix, clazz, BLANK_STR);
    }

    /**
     * 创建构建器
     *
     * @param clazz
     * @param tablePrefix    表前缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @param tablePostfix    表后缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @param <T>
     * @return
     */
    public static <T> FS<T> of(String tablePrefix, Class<T> clazz, String tablePostfix) {
        // A fresh instance, so each builder starts with empty fragments and lists before init
        // fills in the model metadata.
        FS<T> f = new FS<>();
        f.init(tablePrefix, clazz, tablePostfix);
        return f;
    }

    /**
     * 初始化转义字符（不同数据库是有区别的，在这交个不同类型数据库处理）
     *
     * @return String[]{preEscape, postEscape};
     */
    protected String[] getEscape() {
        // parse reads this once and caches the two halves, so a subclass that overrides it changes
        // the quoting of both the table name and every column passed through mapColumn.
        return new String[]{BLANK_STR, BLANK_STR};
    }

    /**
     * 初始化基本参数
     *
     * @param clazz
     * @return
     */
    public FS<T> init(Class<T> clazz) {
        // Delegates to the three-argument init with blank prefix and postfix.
        return init(BLANK_STR, clazz, BLANK_STR);
    }

    /**
     * 初始化基本参数
     *
     * @param clazz
     * @param tablePrefix    表前缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @return
     */
    public FS<T> init(String tablePrefix, Class<T> clazz) {
        return init(tablePrefix, clazz, BLANK_STR);
    }

    /**
     * 初始化基本参数
     *
     * @param clazz
     * @param tablePostfix    表后缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @return
     */
    public FS<T> init(Class<T> clazz, String tablePostfix) {
        return init(BLANK_STR, clazz, tablePostfix);
    }

    /**
     * 初始化基本参数
     *
     * @param clazz
     * @param tablePrefix    表前缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @param tablePostfix    表后缀（表名称组成为：tablePrefix + 表名 + tablePostfix）
     * @return
     */
    public FS<T> init(String tablePrefix, Class<T> clazz, String tablePostfix) {
        // Calling init again on a used builder reloads the metadata but keeps the conditions,
        // parameters, ordering and update maps already written.
        return parse(tablePrefix, clazz, tablePostfix);
    }

    protected String getDefaultTableName() {
        // Built as preEscape + tablePrefix + model table name + tablePostfix + postEscape; e.g.
        // prefix 't_', table 'user' and postfix '_01' give t_user_01 inside the escapes. It reads
        // modelClass and both escape fields, so parse sets those first.
        return preEscape + tablePrefix + ModelCacheUtil.getModelFabric(modelClass).getTableName() + tablePostfix + postEscape;
    }

    // 基本参数解析
    private FS<T> parse(String tablePrefix, Class<T> clazz, String tablePostfix) {
        // Null becomes blank and other values are trimmed, so ' t_ ' becomes 't_' before it enters
        // the table name.
        this.tablePrefix = (tablePrefix == null) ? BLANK_STR : tablePrefix.trim();
        this.tablePostfix = (tablePostfix == null) ? BLANK_STR : tablePostfix.trim();

        // The escapes are loaded before getDefaultTableName runs, since that method wraps the name
        // in them.
        String[] escapes = this.getEscape();
        this.preEscape = escapes[0];
        this.postEscape = escapes[1];

        // modelClass has to be set before the table name is built, because getDefaultTableName
        // looks its fabric up by this class.
        this.modelClass = clazz;
        this.tableName = getDefaultTableName();

        PrimaryKey pk = ModelCacheUtil.getModelFabric(clazz).getPrimaryKey();
        // Without a PrimaryKey annotation the key falls back to a column named id.
        this.primaryKeyColumn = pk == null ? new String[]{"id"} : pk.value();

        ModelFabric mf = ModelCacheUtil.getModelFabric(clazz);

        // A missing mapping becomes an empty map, so mapColumn falls back to the name as given
        // instead of failing on a null map.
        this.attrs = mf.getAttrMapping();
        if (this.attrs == null) {
            this.attrs = new HashMap<>();
        }

        // 类型处理
        this.typeHandlerMap = mf.getTypeHandlerMap();
        // An empty handler map makes convertValue return each raw value unwrapped.
        if (this.typeHandlerMap == null) {
            this.typeHandlerMap = new HashMap<>();
        }
        return this;
    }

    /**
     * Records each name twice, as given and as mapped through attrs without escapes, so a later
     * lookup by field name or by column name finds it; e.g. with userName mapped to user_name,
     * exclude("userName") adds userName and user_name, while an unmapped id is added twice. A null
     * array throws, and repeated calls keep appending.
     */
    public FS<T> exclude(String... columnNames) {
        if (columnNames == null) {
            throw new HORMException("exclude columnNames is null");
        }
        List<String> columnExcludeList = new ArrayList<>();
        for (String columnName : columnNames) {
            columnExcludeList.add(columnName);
            columnExcludeList.add(mapColumnForExclude(columnName));
        }
        String[] tempColumnNames = new String[columnExcludeList.size()];
        columnExcludeList.toArray(tempColumnNames);
        Collections.addAll(this.excludedColumns, tempColumnNames);
        return this;
    }

    @SafeVarargs
    public final <R> FS<T> exclude(TypeFunction<T, R>... lambdaArray) {
        String[] columnNames = new String[lambdaArray.length];
        for (int i = 0; i < lambdaArray.length; i++) {
            columnNames[i] = LambdaUtil.getLambdaFieldName(lambdaArray[i]);
        }
        return this.exclude(columnNames);
    }

    /**
     * 设置查询的字段
     *
     * @param columns 多个字段用逗号分隔
     * @return
     */
    public FS<T> select(String columns) {
        // The guard tests for null, so a select given a blank string leaves selectColumns null and
        // does not block a later select call.
        if (null != selectColumns) {
            throw new HORMException("Select method can only be called once.");
        }
        this.selectColumns = this.mapColumns(columns);
        return this;
    }

    /**
     * Stored raw, with no mapping or escaping; a second call throws even if the first was given a
     * blank expression, as long as it was non-null.
     */
    public FS<T> selectExp(String exp) {
        if (null != selectExpressionColumns) {
            throw new HORMException("SelectExp method can only be called once.");
        }
        this.selectExpressionColumns = exp;
        return this;
    }

    /**
     * 设置查询的字段
     *
     * @param columnArray 字段数组
     * @return
     */
    public FS<T> select(String... columnArray) {
        // Shares the once-only guard with select(String) and singleField, since all of them write
        // selectColumns.
        if (null != selectColumns) {
            throw new HORMException("Select method can only be called once.");
        }
        this.selectColumns = this.mapColumns(columnArray);
        return this;
    }

    @SafeVarargs
    public final <R> FS<T> select(TypeFunction<T, R>... lambdaArray) {
        // Turns each getter reference into its field name, then uses the array form, so mapping
        // and the once-only rule are the same.
        String[] columnNames = new String[lambdaArray.length];
        for (int i = 0; i < lambdaArray.length; i++) {
            columnNames[i] = LambdaUtil.getLambdaFieldName(lambdaArray[i]);
        }
        return this.select(columnNames);
    }

    /**
     * Replaces any earlier hint; only stored for getHint.
     */
    public FS<T> hint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * 设置 DISTINCT
     *
     * @return
     */
    public FS<T> distinct() {
        // Only raises the flag; the DISTINCT keyword itself is not written into any builder here.
        this.distinct = true;
        return this;
    }

    /**
     * COUNT 函数
     *
     * @return
     */
    public FS<T> count() {
        // Only raises the flag; no COUNT text is written into any builder here.
        this.count = true;
        return this;
    }

    /**
     * 设置是否处理单字段
     *
     * @return
     */
    public FS<T> singleField(String column) {
        // Goes through select, so it throws when the select list is already set, and the flag is
        // raised only after select succeeds.
        this.select(column);
        this.singleField = true;
        return this;
    }

    public <R> FS<T> singleField(TypeFunction<T, R> lambda) {
        // Resolves the getter reference to a field name and uses the string form.
        return this.singleField(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * Runs beforeCheck first, so an uninitialised builder fails even for an empty array. Each
     * element is trimmed, mapped and escaped, then joined with ','; elements must be non-null.
     * Dropping the last character removes the trailing comma, which works because the length check
     * ensures at least one element.
     */
    private String mapColumns(String[] columnArray) {
        this.beforeCheck();

        if (columnArray == null || columnArray.length == 0) {
            return null;
        }

        StringBuilder mappedClumns = new StringBuilder();
        for (String column : columnArray) {
            mappedClumns.append(mapColumn(column.trim())).append(",");
        }

        mappedClumns.deleteCharAt(mappedClumns.length() - 1);
        return mappedClumns.toString();
    }

    /**
     * Splits on ',', trims, maps and rejoins each part; e.g. "id, userName" with userName mapped
     * to user_name gives id,user_name, each part wrapped in the escapes. A blank string returns
     * null.
     */
    private String mapColumns(String columns) {
        this.beforeCheck();

        if (StrKit.isBlank(columns)) {
            return null;
        }
        StringBuilder mappedClumns = new StringBuilder();

        String[] columnArray = columns.split(",");
        for (String column : columnArray) {
            mappedClumns.append(mapColumn(column.trim())).append(",");
        }

        mappedClumns.deleteCharAt(mappedClumns.length() - 1);
        return mappedClumns.toString();
    }

    /**
     * Looks the name up in attrs and falls back to the name itself, then wraps the result in the
     * escapes; e.g. with escapes [ and ], userName mapped to user_name becomes [user_name], and an
     * unknown name such as COUNT(*) becomes [COUNT(*)].
     */
    public String mapColumn(String column) {
        String trueColumn = attrs.get(column);
        if (trueColumn == null) {
            trueColumn = column;
        }

        return preEscape + trueColumn + postEscape;
    }

    /**
     * Same lookup and fallback as mapColumn but without escapes, so the excluded list holds bare
     * column names.
     */
    private String mapColumnForExclude(String column) {
        String trueColumn = attrs.get(column);
        if (trueColumn == null) {
            trueColumn = column;
        }

        return trueColumn;
    }

    /**
     * Writes ' AND ' and the mapped column with no operator; a bare method such as eq(value),
     * gt(value), isNull() or eqMeta(column) has to follow to finish the predicate.
     */
    public FS<T> where(String column) {
        String trueStatement = mapColumn(column);
        conditionSQL.append(AND_STR).append(trueStatement);
        return this;
    }
    /**
     * Writes only the connector, for a following form that begins with a column, such as
     * notEmpty(column), isNull(column) or exp.
     */
    public FS<T> where() {
        conditionSQL.append(AND_STR);
        return this;
    }
    /**
     * The expression goes in verbatim, with no mapping, escaping or bound value.
     */
    public FS<T> whereExp(String exp ) {
        conditionSQL.append(AND_STR).append(exp);
        return this;
    }
    /**
     * Resolves the getter reference to a field name and uses where(String).
     */
    public <R> FS<T> where(TypeFunction<T, R> lambda) {
        return this.where(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * Writes ' AND column = ?' and pushes the value, wrapped when a handler is registered under
     * the name given, which is the field name and not the mapped column.
     */
    public FS<T> where(String column, Object value) {
        String trueStatement = mapColumn(column) + " = ?";
        conditionSQL.append(AND_STR).append(trueStatement);
        paramValues.add(this.convertValue(column, value));
        return this;
    }

    public <R> FS<T> where(TypeFunction<T, R> lambda, Object value) {
        return this.where(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Adds one ' AND column = ?' for each field of the argument's runtime class whose value is
     * non-null and, for String fields, not blank; e.g. name 'Tom', age null and note ' ' yield
     * only a condition on name. A primitive field is boxed by Field.get and is never null, so one
     * holding 0 still adds a condition.
     */
    public FS<T> where(T model) {
        ModelFabric mf = ModelCacheUtil.getModelFabric(model.getClass());
        List<Field> declaredFields = mf.getFields();

        try {
            for (Field declaredField : declaredFields) {
                // Reads through reflection; the exceptions caught below come from this call.
                Object value = declaredField.get(model);
                if (null == value) {
                    continue;
                }

                if (declaredField.getType().equals(String.class)) {
                    if (StrKit.isBlank(value.toString())) {
                        continue;
                    }
                }


                // The field name maps to its column and finds the field's type handler.
                this.where(declaredField.getName(), value);
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // A reflection failure is logged, not thrown: conditions added before it stay, and the
            // remaining fields are skipped.
            GLog.error("where model error:", e);
        }

        return this;
    }

    /**
     * Finishes a predicate begun by where(column); the value is pushed raw, without a type
     * handler, because no column name is known here. The same holds for the other bare value forms
     * such as gt, lt and notEq.
     */
    public FS<T> eq(Object value) {
        conditionSQL.append(" = ?");
        paramValues.add(value);
        return this;

    }

    /**
     * Finishes a predicate begun by where(column); no value is bound.
     */
    public FS<T> notNull() {
        conditionSQL.append(" IS NOT NULL");
        return this;

    }

    /**
     * Alias of where(column, value), with the same ' AND ' prefix and handler lookup.
     */
    public FS<T> and(String column, Object value) {
        return this.where(column, value);
    }

    public <R> FS<T> and(TypeFunction<T, R> lambda, Object value) {
        return this.and(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Alias of where(column): writes the connector and column, and leaves the operator to the next
     * call.
     */
    public FS<T> and(String column) {
        return this.where(column);
    }

    public <R> FS<T> and(TypeFunction<T, R> lambda) {
        return this.and(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * Writes ' OR (column = ?)'; only this equality is bracketed, so in ' AND a = ? OR (b = ?)'
     * SQL binds the AND before the OR. Use orNest to group several predicates.
     */
    public FS<T> or(String column, Object value) {
        String trueStatement = mapColumn(column) + " = ?";
        conditionSQL.append(" OR (").append(trueStatement);
        conditionSQL.append(')');
        paramValues.add(this.convertValue(column, value));
        return this;
    }

    public <R> FS<T> or(TypeFunction<T, R> lambda, Object value) {
        return this.or(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Writes ' AND column != ?' with the value passed through the column's handler.
     */
    public FS<T> andNotEq(String column, Object value) {
        conditionSQL.append(AND_STR).append(mapColumn(column)).append(" != ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }

    public <R> FS<T> andNotEq(TypeFunction<T, R> lambda, Object value) {
        return this.andNotEq(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Finishes a predicate begun by where(column), with the raw value bound.
     */
    public FS<T> notEq(Object value) {
        conditionSQL.append(" != ?");
        paramValues.add(value);
        return this;
    }

    /**
     * 不等于空字符串
     *
     * @param columnName
     */
    public FS<T> andNotEmpty(String columnName) {
        // Compares with a literal empty string, so nothing is added to paramValues; NULL values do
        // not satisfy '!=' in SQL.
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" != ''");
        return this;
    }
    /**
     * 不等于空字符串
     *
     * @param columnName
     */
    public FS<T> notEmpty(String columnName) {
        // No connector is written, so this follows where(), and(), or() or opens a nest.
        conditionSQL.append(this.mapColumn(columnName)).append(" != ''");
        return this;
    }
    /**
     * Finishes a predicate begun by where(column).
     */
    public FS<T> notEmpty() {
        conditionSQL.append(" != ''");
        return this;
    }

    /**
     * &amp;&amp;&nbsp;columnName&nbsp;is&nbsp;not&nbsp;null
     *
     * @param columnName
     */
    public FS<T> andNotNull(String columnName) {
        // No value is bound; the whole predicate is literal text around the mapped column.
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" IS NOT NULL");
        return this;
    }

    public <R> FS<T> andNotNull(TypeFunction<T, R> lambda) {
        return this.andNotNull(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * columnName&nbsp;is&nbsp;not&nbsp;null
     *
     * @param columnName
     */
    public FS<T> notNull(String columnName) {
        // No connector is written, so this follows where(), and(), or() or opens a nest.
        conditionSQL.append(this.mapColumn(columnName)).append(" IS NOT NULL");
        return this;
    }
    /**
     * Finishes a predicate begun by where(column).
     */
    public FS<T> isNull() {
        conditionSQL.append(" IS NULL");
        return this;
    }
    /**
     * columnName&nbsp;is&nbsp;null
     *
     * @param columnName
     */
    public FS<T> isNull(String columnName) {
        // No connector is written, so this follows where(), and(), or() or opens a nest.
        conditionSQL.append(this.mapColumn(columnName)).append(" IS NULL");
        return this;
    }
    /**
     * &amp;&amp;&nbsp;columnName&nbsp;is&nbsp;null
     *
     * @param columnName
     */
    public FS<T> andIsNull(String columnName) {
        // Writes ' AND column IS NULL' with nothing bound.
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" IS NULL");
        return this;
    }

    public <R> FS<T> andIsNull(TypeFunction<T, R> lambda) {
        return this.andIsNull(LambdaUtil.getLambdaFieldName(lambda));
    }
    public <R> FS<T> isNull(TypeFunction<T, R> lambda) {
        return this.isNull(LambdaUtil.getLambdaFieldName(lambda));
    }
    /**
     *
     * 设置查询的条数
     *
     * @param topCount
     * @return
     */
    public FS<T> top(int topCount) {
        // Only stores the count; nothing is written into limitSQL or the other builders.
        this.topCount = topCount;
        return this;
    }


    /**
     * 设置分页条数
     *
     * @param size 查询条数
     * @return
     */
    public FS<T> limit(int size) {
        // Equivalent to limit(0, size); e.g. limit(10) writes ' LIMIT 0, 10'.
        return this.limit(0, size);
    }

    /**
     * 设置查询的数据范围
     *
     * @param offset 获取结果的起始位置，为结果集下标
     * @param size   查询条数
     * @return
     */
    public FS<T> limit(int offset, int size) {
        // Only the first call writes, so limit(20, 10) after limit(5) keeps ' LIMIT 0, 5'. Offset
        // and size are written as given, with no range check.
        if (limitSQL.length() == 0) {
            limitSQL.append(" LIMIT ").append(offset).append(", ").append(size);
        }
        return this;
    }
    public <R> FS<T> notNull(TypeFunction<T, R> lambda) {
        return this.notNull(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * Wraps the value as %value% for a contains match; the pattern is bound as a plain string, not
     * through a handler, and characters such as % or _ inside the value pass through unchanged.
     */
    public FS<T> andLike(String columnName, Object value) {
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }

    public <R> FS<T> andLike(TypeFunction<T, R> lambda, Object value) {
        return this.andLike(LambdaUtil.getLambdaFieldName(lambda), value);
    }
    /**
     * Finishes a predicate begun by where(column), binding %value%.
     */
    public FS<T> like(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }
    /**
     * No connector is written; the value is wrapped as %value%.
     */
    public FS<T> like(String columnName, Object value) {
        String trueColumnName = this.mapColumn(columnName);

        conditionSQL.append(trueColumnName).append(" LIKE ?");
        paramValues.add("%" + value + "%");
        return this;
    }
    public <R> FS<T> like(TypeFunction<T, R> lambda, Object value) {
        return this.like(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Binds %value, which matches endings; e.g. 'son' becomes '%son' and matches 'Jackson'.
     */
    public FS<T> andLikeLeft(String columnName, Object value) {
        String trueColumnName = this.mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }
    public <R> FS<T> andLikeLeft(TypeFunction<T, R> lambda, Object value) {
        return this.andLikeLeft(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Finishes a predicate begun by where(column), binding %value.
     */
    public FS<T> likeLeft(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }
    /**
     * No connector is written; binds %value.
     */
    public FS<T> likeLeft(String columnName, Object value) {
        conditionSQL.append(this.mapColumn(columnName)).append(" LIKE ?");
        paramValues.add("%" + value);
        return this;
    }
    public <R> FS<T> likeLeft(TypeFunction<T, R> lambda, Object value) {
        return this.likeLeft(LambdaUtil.getLambdaFieldName(lambda), value);
    }


    /**
     * Binds value%, which matches beginnings; e.g. 'Ja' becomes 'Ja%' and matches 'Jackson'.
     */
    public FS<T> andLikeRight(String columnName, Object value) {
        String trueColumnName = this.mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }
    public <R> FS<T> andLikeRight(TypeFunction<T, R> lambda, Object value) {
        return this.andLikeRight(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Finishes a predicate begun by where(column), binding value%.
     */
    public FS<T> likeRight(Object value) {
        conditionSQL.append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }

    /**
     * No connector is written; binds value%.
     */
    public FS<T> likeRight(String columnName, Object value) {
        conditionSQL.append(this.mapColumn(columnName)).append(" LIKE ?");
        paramValues.add(value + "%");
        return this;
    }
    public <R> FS<T> likeRight(TypeFunction<T, R> lambda, Object value) {
        return this.likeRight(LambdaUtil.getLambdaFieldName(lambda), value);
    }


    /**
     * Pushes a, then b, to match the two placeholders in order, both through the column's handler;
     * SQL BETWEEN includes both ends, so andBetween("age", 18, 30) keeps 18 and 30.
     */
    public FS<T> andBetween(String columnName, Object a, Object b) {
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" BETWEEN ? and ?");
        paramValues.add(this.convertValue(columnName, a));
        paramValues.add(this.convertValue(columnName, b));
        return this;
    }
    /**
     * Same ordering as andBetween, negated, so the end values themselves are excluded.
     */
    public FS<T> andNotBetween(String columnName, Object a, Object b) {
        conditionSQL.append(AND_STR).append(this.mapColumn(columnName)).append(" NOT BETWEEN ? and ?");
        paramValues.add(this.convertValue(columnName, a));
        paramValues.add(this.convertValue(columnName, b));
        return this;
    }
    public <R> FS<T> andBetween(TypeFunction<T, R> lambda, Object a, Object b) {
        return this.andBetween(LambdaUtil.getLambdaFieldName(lambda), a, b);
    }
    public <R> FS<T> andNotBetween(TypeFunction<T, R> lambda, Object a, Object b) {
        return this.andNotBetween(LambdaUtil.getLambdaFieldName(lambda), a, b);
    }
    /**
     * Finishes a predicate begun by where(column), with both ends bound raw.
     */
    public FS<T> between(Object a, Object b) {
        conditionSQL.append(" BETWEEN ? and ?");
        paramValues.add(a);
        paramValues.add(b);
        return this;
    }
    /**
     * Finishes a predicate begun by where(column), with both ends bound raw.
     */
    public FS<T> notBetween(Object a, Object b) {
        conditionSQL.append(" NOT BETWEEN ? and ?");
        paramValues.add(a);
        paramValues.add(b);
        return this;
    }
    /**
     * No connector is written; both ends go through the column's handler.
     */
    public FS<T> between(String columnName, Object a, Object b) {
        conditionSQL.append(this.mapColumn(columnName)).append(" BETWEEN ? and ?");
        paramValues.add(this.convertValue(columnName, a));
        paramValues.add(this.convertValue(columnName, b));
        return this;
    }
    public FS<T> notBetween(String columnName, Object a, Object b) {
        conditionSQL.append(this.mapColumn(columnName)).append(" NOT BETWEEN ? and ?");
        paramValues.add(this.convertValue(columnName, a));
        paramValues.add(this.convertValue(columnName, b));
        return this;
    }
    public <R> FS<T> between(TypeFunction<T, R> lambda, Object a, Object b) {
        return this.between(LambdaUtil.getLambdaFieldName(lambda), a, b);
    }
    public <R> FS<T> notBetween(TypeFunction<T, R> lambda, Object a, Object b) {
        return this.notBetween(LambdaUtil.getLambdaFieldName(lambda), a, b);
    }
    /**
     * Writes ' AND column > ?' with the value passed through the column's handler.
     */
    public FS<T> andGt(String columnName, Object value) {
        String trueColumnName = this.mapColumn(columnName);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" > ?");
        paramValues.add(this.convertValue(columnName, value));
        return this;
    }
    public <R> FS<T> andGt(TypeFunction<T, R> lambda, Object value) {
        return this.andGt(LambdaUtil.getLambdaFieldName(lambda), value);
    }
    /**
     * Finishes a predicate begun by where(column), with the raw value bound.
     */
    public FS<T> gt(Object value) {
        conditionSQL.append(" > ?");
        paramValues.add(value);
        return this;
    }
    /**
     * No connector is written; the value goes through the column's handler.
     */
    public FS<T> gt(String columnName, Object value) {
        String trueColumnName = this.mapColumn(columnName);
        conditionSQL.append(trueColumnName).append(" > ?");
        paramValues.add(this.convertValue(columnName, value));
        return this;
    }
    public <R> FS<T> gt(TypeFunction<T, R> lambda, Object value) {
        return this.gt(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Writes ' AND column >= ?' with the value passed through the column's handler.
     */
    public FS<T> andGte(String column, Object value) {
        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" >= ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> andGte(TypeFunction<T, R> lambda, Object value) {
        return this.andGte(LambdaUtil.getLambdaFieldName(lambda), value);
    }
    public FS<T> gte(Object value) {
        conditionSQL.append(" >= ?");
        paramValues.add(value);
        return this;
    }
    /**
     * Writes ' AND column < ?' with the value passed through the column's handler.
     */
    public FS<T> andLt(String column, Object value) {
        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" < ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> andLt(TypeFunction<T, R> lambda, Object value) {
        return this.andLt(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    public FS<T> lt(Object value) {
        conditionSQL.append(" < ?");
        paramValues.add(value);
        return this;
    }
    /**
     * Writes ' AND column <= ?' with the value passed through the column's handler.
     */
    public FS<T> andLte(String column, Object value) {
        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" <= ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> andLte(TypeFunction<T, R> lambda, Object value) {
        return this.andLte(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    public FS<T> lte(Object value) {
        conditionSQL.append(" <= ?");
        paramValues.add(value);
        return this;
    }
    /**
     * No connector is written; the value goes through the column's handler.
     */
    public FS<T> gte(String column, Object value) {
        conditionSQL.append(this.mapColumn(column)).append(" >= ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> gte(TypeFunction<T, R> lambda, Object value) {
        return this.gte(LambdaUtil.getLambdaFieldName(lambda), value);
    }
    public FS<T> lt(String column, Object value) {
        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(trueColumnName).append(" < ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> lt(TypeFunction<T, R> lambda, Object value) {
        return this.lt(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    public FS<T> lte(String column, Object value) {
        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(trueColumnName).append(" <= ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> lte(TypeFunction<T, R> lambda, Object value) {
        return this.lte(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    /**
     * Writes one placeholder per argument via setArguments; e.g. andIn("status", 1, 2, 3) gives '
     * AND status IN (?, ?, ?)' and pushes 1, 2 and 3 raw, not through the column's handler.
     */
    public FS<T> andIn(String column, Object... args) {
        if (null == args || args.length == 0) {
            // Logged as an error, not thrown, so the chain goes on.
            GLog.error("column:{}, in params is empty.", column);
            // With no value no row matches, as with an empty IN list.
            conditionSQL.append(AND_STR).append(this.mapColumn(column)).append(" IN (NULL)");
            return this;
        }

        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }
    /**
     * Unlike andIn, an empty or null argument list adds nothing, so this column places no limit on
     * the query.
     */
    public FS<T> andNotIn(String column, Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            return this;
        }

        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(AND_STR).append(trueColumnName).append(" NOT IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }

    /**
     * Same as andIn but without the connector, so it follows where(), and(), or() or opens a nest.
     */
    public FS<T> in(String column, Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            // With no value no row matches, as with an empty IN list.
            conditionSQL.append(this.mapColumn(column)).append(" IN (NULL)");
            return this;
        }

        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(trueColumnName).append(" IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }
    /**
     * Same as andNotIn but without the connector; empty input again adds nothing.
     */
    public FS<T> notIn(String column, Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("column:{}, in params is empty.", column);
            return this;
        }

        String trueColumnName = this.mapColumn(column);
        conditionSQL.append(trueColumnName).append(" NOT IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }

    public <R> FS<T> in(TypeFunction<T, R> lambda, Object... args) {
        return this.in(LambdaUtil.getLambdaFieldName(lambda), args);
    }
    public <R> FS<T> notIn(TypeFunction<T, R> lambda, Object... args) {
        return this.notIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    public <R> FS<T> andIn(TypeFunction<T, R> lambda, Object... args) {
        return this.andIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    public <R> FS<T> andNotIn(TypeFunction<T, R> lambda, Object... args) {
        return this.andNotIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    /**
     * Finishes a predicate begun by where(column); empty input writes ' IN (NULL)'.
     */
    public FS<T> in(Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("Column: {}, query params is empty.");
            // With no value no row matches, as with an empty IN list.
            conditionSQL.append(" IN (NULL)");
            return this;
        }

        conditionSQL.append(" IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }
    /**
     * Finishes a predicate begun by where(column); empty input writes nothing, leaving the
     * where(column) text without an operator.
     */
    public FS<T> notIn(Object... args) {
        if (null == args || args.length == 0) {
            GLog.error("Column: {}, query params is empty.");
            return this;
        }

        conditionSQL.append(" NOT IN (");
        this.setArguments(args);
        conditionSQL.append(")");

        return this;
    }

    /**
     * Converts the list to an array and delegates; the list must be non-null, and an empty one
     * takes the empty-argument path.
     */
    public <S> FS<T> in(List<S> list) {
        return this.in(list.toArray());
    }
    public <S> FS<T> notIn(List<S> list) {
        return this.notIn(list.toArray());
    }
    /**
     * Converts to an array and delegates to the varargs form, with the same empty-list handling.
     */
    public <S> FS<T> in(String column, List<S> args) {
        return this.in(column, args.toArray());
    }
    public <S> FS<T> notIn(String column, List<S> args) {
        return this.notIn(column, args.toArray());
    }

    public <R, S> FS<T> in(TypeFunction<T, R> lambda, List<S> args) {
        return this.in(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    public <R, S> FS<T> notIn(TypeFunction<T, R> lambda, List<S> args) {
        return this.notIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    /**
     * Converts to an array and delegates; an empty list writes ' AND column IN (NULL)'.
     */
    public <S> FS<T> andIn(String column, List<S> args) {
        return this.andIn(column, args.toArray());
    }

    /**
     * Converts to an array and delegates; an empty list adds nothing.
     */
    public <S> FS<T> andNotIn(String column, List<S> args) {
        return this.andNotIn(column, args.toArray());
    }

    public <R, S> FS<T> andIn(TypeFunction<T, R> lambda, List<S> args) {
        return this.andIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }

    public <R, S> FS<T> andNotIn(TypeFunction<T, R> lambda, List<S> args) {
        return this.andNotIn(LambdaUtil.getLambdaFieldName(lambda), args);
    }
    /**
     *
     * 设置排序列
     *
     * @param order
     * @return
     */
    public FS<T> order(String order) {
        // Splits at the first space into column and direction, maps only the column and keeps the
        // rest as written; e.g. 'createTime DESC' with createTime mapped to create_time gives '
        // create_time  DESC', since the kept part starts with its own space. Without a space, the
        // whole trimmed text is mapped. A blank argument throws, and later calls are joined with
        // ','.
        if (StrKit.isBlank(order)) {
            throw new HORMException("order is empty");
        }
        if (orderBySQL.length() > 0)
            orderBySQL.append(',');

        String orderTemp = order.trim();
        String newOrder = mapColumn(orderTemp);
        String column = null;
        String flag = null;
        int index = orderTemp.indexOf( " " );
        if (index > -1) {
            column = orderTemp.substring( 0, index );
            flag = orderTemp.substring( index );
            newOrder = mapColumn(column) + " " + flag;
        }
        orderBySQL.append(' ').append(newOrder);
        return this;
    }

    /**
     * Writes the mapped column and OrderBy.toString(); after a first entry a comma is added, so
     * two calls give ' a dir, b dir'.
     */
    public FS<T> order(String columnName, OrderBy orderBy) {
        if (orderBySQL.length() > 0)
            orderBySQL.append(',');
        String trueColumnName = this.mapColumn(columnName);
        orderBySQL.append(' ').append(trueColumnName).append(' ').append(orderBy.toString());

        return this;
    }

    /**
     * The expression goes in unmapped after a single space; it shares the once-only rule with
     * groupBy, and only null is rejected.
     */
    public FS<T> groupByExp(String  exps) {
        if (groupBySQL.length() > 0) {
            throw new HORMException("group by sql can only be set once.");
        }
        if (exps == null ) {
            throw new HORMException("groupBy 参数不能为空");
        }
        groupBySQL.append(' ').append(exps);
        return this;
    }
    /**
     * Each column is written as ' column,' and the final comma dropped, so groupBy("a", "b") gives
     * ' a, b'. An empty list throws, as does any second grouping call.
     */
    public FS<T> groupBy(String... columnNames) {
        if (groupBySQL.length() > 0) {
            throw new HORMException("group by sql can only be set once.");
        }

        if (columnNames == null || columnNames.length == 0) {
            throw new HORMException("groupBy 参数不能为空");
        }

        for( String columnName : columnNames) {
            String trueColumnName = this.mapColumn(columnName);
            groupBySQL.append(' ').append(trueColumnName).append(",");
        }

        groupBySQL.deleteCharAt(groupBySQL.length() - 1);

        return this;
    }

    @SafeVarargs
    public final <R> FS<T> groupBy(TypeFunction<T, R>... lambdaArray) {
        // Turns each getter reference into its field name and uses the string form.
        String[] columnNames = new String[lambdaArray.length];
        for (int i = 0; i < lambdaArray.length; i++) {
            columnNames[i] = LambdaUtil.getLambdaFieldName(lambdaArray[i]);
        }
        return this.groupBy(columnNames);
    }

    public <R> FS<T> order(TypeFunction<T, R> lambda, OrderBy orderBy) {
        return this.order(LambdaUtil.getLambdaFieldName(lambda), orderBy);
    }

    /**
     * The key is the mapped, escaped column, while the handler lookup uses the name as given;
     * setting the same column again keeps the later value.
     */
    public FS<T> set(String column, Object value) {
        String trueColumnName = mapColumn(column);
        updateColumns.put(trueColumnName, this.convertValue(column, value));
        return this;
    }

    /**
     * Builds 'column + count' from the mapped column and stores it through setExp, so the name is
     * mapped twice, once inside the expression and once as the key; e.g. inc("viewCount", 2) with
     * viewCount mapped to view_count and no escapes stores view_count as 'view_count + 2'. The
     * number is joined as text, not bound.
     */
    public FS<T> inc(String column, Number count) {
        String trueColumnName = mapColumn(column);
        String exp = trueColumnName + " + " + count;
        this.setExp(column, exp);
        return this;
    }

    public <R> FS<T> inc(TypeFunction<T, R> lambda, Number count) {
        return this.inc(LambdaUtil.getLambdaFieldName(lambda), count);
    }

    /**
     * Same as inc but with ' - '; e.g. dec("stock", 3) stores 'stock - 3', and a count of -3 gives
     * 'stock - -3'.
     */
    public FS<T> dec(String column, Number count) {
        String trueColumnName = mapColumn(column);
        String exp = trueColumnName + " - " + count;
        this.setExp(column, exp);
        return this;
    }

    public <R> FS<T> dec(TypeFunction<T, R> lambda, Number count) {
        return this.dec(LambdaUtil.getLambdaFieldName(lambda), count);
    }

    /**
     * Defaults the step to 1.
     */
    public FS<T> inc(String column) {
        return this.inc(column, 1);
    }

    public <R> FS<T> inc(TypeFunction<T, R> lambda) {
        return this.inc(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * Defaults the step to 1.
     */
    public FS<T> dec(String column) {
        return this.dec(column, 1);
    }

    public <R> FS<T> dec(TypeFunction<T, R> lambda) {
        return this.dec(LambdaUtil.getLambdaFieldName(lambda));
    }

    /**
     * 请小心使用这个参数，数据库字段落后于表达式
     *
     * @param column
     * @param exp
     * @return
     */
    public FS<T> setExp(String column, String exp) {
        // The key is the mapped column, but the expression is stored verbatim, with no mapping,
        // escaping or bound value; a column can sit both here and in updateColumns, as the two
        // maps are separate.
        String trueColumnName = this.mapColumn(column);
        updateColumnExpression.put(trueColumnName, exp);
        return this;

    }

    public <R> FS<T> set(TypeFunction<T, R> lambda, Object value) {
        return this.set(LambdaUtil.getLambdaFieldName(lambda), value);
    }
    public <R> FS<T> setExp(TypeFunction<T, R> lambda, String exp) {
        return this.setExp(LambdaUtil.getLambdaFieldName(lambda), exp);
    }
    public FS<T> set(T model) {
        // Stored only; a later set(T) replaces it.
        this.model = model;
        return this;
    }
    public FS<T> setDataList(List<T> dataList) {
        // Stored only; the list is kept by reference.
        this.dataList = dataList;
        return this;
    }
    public FS<T> orNest(Function<FS<T>, FS<T>> func) {
        // Writes ' OR (', whatever func appends, then ')'; e.g. orNest(f -> f.eq("a",
        // 1).andEq("b", 2)) gives ' OR (a = ? AND b = ?)'.
        return or().nest(func);
    }
    public FS<T> andNest(Function<FS<T>, FS<T>> func) {
        // Writes ' AND (' around whatever func appends, so the group joins the conditions before
        // it with AND.
        return and().nest(func);
    }
    public FS<T> nest(Function<FS<T>, FS<T>> func) {
        // func works on this same builder, so its text lands between the brackets and its return
        // value is ignored. An and* call first inside would put ' AND ' right after '(', so the
        // first inner predicate uses a bare form such as eq(column, value).
        conditionSQL.append("(");
        func.apply(this);
        conditionSQL.append(")");
        return this;
    }
    public FS<T> and() {
        // Writes only the connector, for a following bare form or a nest.
        conditionSQL.append(AND_STR);
        return this;
    }
    public FS<T> or() {
        // Writes only ' OR ' without brackets, so precedence with nearby AND predicates follows
        // SQL rules.
        conditionSQL.append(" OR ");
        return this;
    }

    public FS<T> eq(String column, Object value) {
        // A complete equality without a connector; the value goes through the column's handler.
        conditionSQL.append(this.mapColumn(column)).append(" = ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> eq(TypeFunction<T, R> lambda, Object value) {
        return this.eq(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    public FS<T> andEq(String column, Object value) {
        // Same text as where(column, value): ' AND column = ?'.
        conditionSQL.append(AND_STR).append(this.mapColumn(column)).append(" = ?");
        paramValues.add(this.convertValue(column, value));
        return this;
    }
    public <R> FS<T> andEq(TypeFunction<T, R> lambda, Object value) {
        return this.andEq(LambdaUtil.getLambdaFieldName(lambda), value);
    }

    public FS<T> ltMeta(String column) {
        // Compares with another mapped column, binding nothing; e.g. where("start").ltMeta("end")
        // gives ' AND start < end' before escapes.
        conditionSQL.append(" < ").append(this.mapColumn(column));
        return this;
    }

    public <R> FS<T> ltMeta(TypeFunction<T, R> lambda) {
        return this.ltMeta(LambdaUtil.getLambdaFieldName(lambda));
    }

    public FS<T> exp(String exp) {
        // Appends verbatim; any '?' in it has no value in paramValues unless one is added by other
        // calls.
        conditionSQL.append(exp);
        return this;
    }
    public FS<T> andExp(String exp) {
        // Like exp, with ' AND ' prefixed.
        conditionSQL.append(AND_STR).append(exp);
        return this;
    }
    public FS<T> ltExp(String column) {
        // Unlike ltMeta, the argument is not mapped or escaped, so it can be any SQL expression.
        conditionSQL.append(" < ").append(column);
        return this;
    }

    public FS<T> lteMeta(String column) {
        // Compares with another mapped column, binding nothing.
        conditionSQL.append(" <= ").append(this.mapColumn(column));
        return this;
    }

    public <R> FS<T> lteMeta(TypeFunction<T, R> lambda) {
        return this.lteMeta(LambdaUtil.getLambdaFieldName(lambda));
    }

    public FS<T> lteExp(String column) {
        // The argument goes in unmapped and unescaped.
        conditionSQL.append(" <= ").append(column);
        return this;
    }

    public FS<T> ltMeta(String column1, String column2) {
        // A full column-to-column predicate without a connector; both names are mapped and
        // escaped.
        conditionSQL.append(this.mapColumn(column1)).append(" < ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andLtMeta(String column1, String column2) {
        // Same predicate as ltMeta(column1, column2) with ' AND ' before it.
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" < ").append(this.mapColumn(column2));
        return this;
    }
    public <R> FS<T> ltMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.ltMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andLtMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andLtMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }

    public FS<T> lteMeta(String column1, String column2) {
        conditionSQL.append(this.mapColumn(column1)).append(" <= ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andLteMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" <= ").append(this.mapColumn(column2));
        return this;
    }
    public <R> FS<T> lteMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.lteMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andLteMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andLteMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public FS<T> eqMeta(String column) {
        // Finishes a predicate begun by where(column) with a second mapped column.
        conditionSQL.append(" = ").append(this.mapColumn(column));
        return this;
    }
    public FS<T> eqExp(String column) {
        // The argument goes in unmapped and unescaped.
        conditionSQL.append( " = " ).append( column );
        return this;
    }
    public <R> FS<T> eqMeta(TypeFunction<T, R> lambda) {
        return this.eqMeta(LambdaUtil.getLambdaFieldName(lambda));
    }
    public FS<T> eqMeta(String column1, String column2) {
        // A full column-to-column equality without a connector.
        conditionSQL.append(this.mapColumn(column1)).append(" = ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andEqMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" = ").append(this.mapColumn(column2));
        return this;
    }
    public <R> FS<T> eqMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.eqMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andEqMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andEqMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public FS<T> gtMeta(String column) {
        // Finishes a predicate begun by where(column) with a second mapped column.
        conditionSQL.append(" > ").append(this.mapColumn(column));
        return this;
    }
    public FS<T> gtExp(String column) {
        // The argument goes in unmapped and unescaped.
        conditionSQL.append(" > ").append(column);
        return this;
    }
    public <R> FS<T> gtMeta(TypeFunction<T, R> lambda) {
        return this.gtMeta(LambdaUtil.getLambdaFieldName(lambda));
    }
    public FS<T> gtMeta(String column1, String column2) {
        conditionSQL.append(this.mapColumn(column1)).append(" > ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andGtMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" > ").append(this.mapColumn(column2));
        return this;
    }
    public <R> FS<T> gtMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.gtMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andGtMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andGtMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }

    public FS<T> gteMeta(String column) {
        // Finishes a predicate begun by where(column) with a second mapped column.
        conditionSQL.append(" >= ").append(this.mapColumn(column));
        return this;
    }

    public FS<T> gteExp(String column) {
        // The argument goes in unmapped and unescaped.
        conditionSQL.append(" >= ").append(column);
        return this;
    }

    public <R> FS<T> gteMeta(TypeFunction<T, R> lambda) {
        return this.gteMeta(LambdaUtil.getLambdaFieldName(lambda));
    }

    public FS<T> gteMeta(String column1, String column2) {
        conditionSQL.append(this.mapColumn(column1)).append(" >= ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andGteMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" >= ").append(this.mapColumn(column2));
        return this;
    }
    public <R> FS<T> gteMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.gteMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andGteMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andGteMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public FS<T> notEqMeta(String column) {
        // Finishes a predicate begun by where(column) with a second mapped column.
        conditionSQL.append(" != ").append(this.mapColumn(column));
        return this;
    }
    public FS<T> notEqExp(String column) {
        // The argument goes in unmapped and unescaped.
        conditionSQL.append(" != ").append(column);
        return this;
    }

    public <R> FS<T> notEqMeta(TypeFunction<T, R> lambda) {
        return this.notEqMeta(LambdaUtil.getLambdaFieldName(lambda));
    }

    public FS<T> notEqMeta(String column1, String column2) {
        // A full column-to-column inequality without a connector.
        conditionSQL.append(this.mapColumn(column1)).append(" != ").append(this.mapColumn(column2));
        return this;
    }
    public FS<T> andNotEqMeta(String column1, String column2) {
        conditionSQL.append(AND_STR).append(this.mapColumn(column1)).append(" != ").append(this.mapColumn(column2));
        return this;
    }

    public <R> FS<T> notEqMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.notEqMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }
    public <R> FS<T> andNotEqMeta(TypeFunction<T, R> lambda1, TypeFunction<T, R> lambda2) {
        return this.andNotEqMeta(LambdaUtil.getLambdaFieldName(lambda1), LambdaUtil.getLambdaFieldName(lambda2));
    }

    public FS<T> setNull(String column) {
        // Goes through set, so a column with a handler gets a TypedParameter holding null rather
        // than a bare null.
        return this.set(column, null);
    }

    public <R> FS<T> setNull(TypeFunction<T, R> lambda) {
        return this.setNull(LambdaUtil.getLambdaFieldName(lambda));
    }

    private void setArguments(Object[] args) {
        // Writes '?, ' for each argument and a lone '?' for the last, so three arguments give '?,
        // ?, ?'; each value is pushed raw, in the same order as its placeholder.
        for (int i = 0; i < args.length; i++) {
            if (i == args.length - 1) {
                // 最后一个
                conditionSQL.append("?");
            } else {
                conditionSQL.append("?, ");
            }

            paramValues.add(args[i]);
        }
    }

    private void beforeCheck() {
        // Guards the select-list mapping, which can be reached on a builder created without of or
        // init.
        if (null == modelClass) {
            throw new HORMException("model calss is null");
        }
    }

    private Object convertValue(TypeHandler<?> typeHandler, Object v) {
        // Without a handler the value passes through unchanged, including null.
        if( typeHandler == null) {
            return v;
        }
        TypedParameter tp = new TypedParameter();
        tp.setParameter(v);
        tp.setTypeHandler(typeHandler);
        return tp;
    }

    private Object convertValue(String column, Object value) {
        // Looks the handler up by the name the caller passed, which is the field name before
        // mapping.
        return this.convertValue(this.typeHandlerMap.get(column), value);
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    public StringBuilder getConditionSQL() {
        // Returns the live builder; text appended through it changes this builder without adding
        // any bound values.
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

    public List<String> getExcludedColumns() {
        return excludedColumns;
    }

    public List<Object> getParamValues() {
        // Returns the live list; its order has to keep matching the placeholders in conditionSQL.
        return paramValues;
    }

    public Map<String, Object> getUpdateColumns() {
        // Returns the live map, in insertion order.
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

    public String[] getPrimaryKeyColumn() {
        // Returns the array itself, so changes to it are seen by this builder.
        return primaryKeyColumn;
    }

    public String getTableName() {
        // Fixed in parse; init has to run again for a new prefix or postfix to take effect.
        return tableName;
    }

    public Map<String, String> getAttrs() {
        // The mapping map from the model fabric, or the empty map that parse put in its place.
        return attrs;
    }

    public Map<String, TypeHandler<?>> getTypeHandlerMap() {
        return typeHandlerMap;
    }

    public T getModel() {
        return model;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public String getPreEscape() {
        return preEscape;
    }

    public String getPostEscape() {
        return postEscape;
    }

    public boolean isSingleField() {
        return singleField;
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

    public int getTopCount() {
        // Returns 0 when top() was never called.
        return topCount;
    }
}
