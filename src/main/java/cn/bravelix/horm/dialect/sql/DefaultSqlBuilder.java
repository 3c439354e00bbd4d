/*
 * Builds parameterized SQL strings and their argument arrays from model objects, using the
 * per-class mapping that ModelCacheUtil returns: table name, field-to-column map, type handlers
 * and primary key. Each builder reads that mapping, walks the fields by reflection, appends
 * escaped column names with '?' placeholders while collecting values in the same order, then trims
 * the trailing separator. Subclasses change dialect details by overriding getEscapeChar and
 * toUpperCase, which the constructor reads once, or by replacing whole builders such as paging,
 * validation or DDL. The insert and update builders also write the optimistic-lock version field
 * on the model before reading its values.
 */
package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.PrimaryKey;
import cn.bravelix.horm.model.base.BaseModel;
import cn.bravelix.horm.model.base.Model;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.model.optlock.OptimisticLockInsert;
import cn.bravelix.horm.model.optlock.OptimisticLockUpdate;
import cn.bravelix.horm.model.optlock.OptimisticLockWrapper;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultSqlBuilder extends SqlBuilder {

    /**
     * These wrap every table and column name written into SQL, and stay empty unless getEscapeChar
     * returns at least two entries.
     */
    private String escape0 = "";
    private String escape1 = "";

    /**
     * Caches the hook's answer once, so convertColumn and convertTable don't call the hook for
     * each name.
     */
    private boolean toUpperCase = false;

    public DefaultSqlBuilder() {
        // The constructor calls these overridable hooks before subclass fields are initialized, so
        // an override must return constants rather than read its own instance fields.
        String[] escapes = getEscapeChar();
        if (escapes != null && escapes.length >= 2) {
            this.escape0 = escapes[0];
            this.escape1 = escapes[1];
        }

        this.toUpperCase = toUpperCase();
    }

    /**
     * Entry 0 goes before each name and entry 1 after it; MySqlSqlBuilder returns backticks here.
     */
    protected String[] getEscapeChar() {
        return new String[]{"", ""};
    }

    protected boolean toUpperCase() {
        return false;
    }

    /**
     * Applied only to names as they are written into SQL, never to lookup keys, so the attribute
     * and column maps are still queried with the names as stored.
     */
    protected String convertColumn(String column) {
        return this.toUpperCase ? column.toUpperCase() : column;
    }

    protected String convertTable(String table) {
        return this.toUpperCase ? table.toUpperCase() : table;
    }

    @Override
    public Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize) {
        // The count query wraps preSql as a derived table aliased temp, so it counts exactly the
        // rows preSql would return.
        String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + preSql + ") AS temp";
        String sql = preSql + " LIMIT ?, ? ";
        // Pages are numbered from 1: pageNumber 3 with pageSize 10 gives offset 20, which selects
        // rows 21 to 30.
        int offset = pageSize * (pageNumber - 1);
        Object[] params = {offset, pageSize};
        return Tuple.apply(sqlCount, sql, params);
    }

    /**
     * Blank entries in the annotation are skipped. If none remain, or there is no annotation, the
     * key falls back to "id". Names come back as declared, to match field names; the columns
     * written from them pass through convertColumn.
     */
    protected List<String> getPrimaryKey(PrimaryKey pks) {
        List<String> pklist = new ArrayList<>();
        if (pks != null) {
            final String[] pkArray = pks.value();
            for (String pk : pkArray) {
                if (StrKit.isNotBlank(pk)) {
                    pklist.add(pk);
                }
            }
        }

        if (pklist.isEmpty()) {
            pklist.add("id");
        }

        return pklist;
    }

    @Override
    public <T> Pair buildDeleteSQL(T t) {
        if (t == null) {
            throw new HORMException("model is null");
        }

        // The mapping is looked up by the runtime class of t, so a subclass instance uses its own
        // cached mapping.
        ModelFabric modelFabric = ModelCacheUtil.getModelFabric(t.getClass());

        String tableName = convertTable(modelFabric.getTableName());
        PrimaryKey pk = modelFabric.getPrimaryKey();
        List<String> pks = getPrimaryKey(pk);

        Map<String, String> map = modelFabric.getAttrMapping();
        Map<String, TypeHandler<?>> typeHandlerMap = modelFabric.getTypeHandlerMap();

        final String token = " AND ";

        List<Field> fields = ModelCacheUtil.getObjectAllFieldsWithcache(t.getClass());
        StringBuilder sql = new StringBuilder("DELETE FROM " + escape0 + tableName + escape1 + " WHERE ");
        boolean find = false;
        List<Object> params = new ArrayList<>();
        try {
            // Every field is scanned, but only primary-key fields with a mapped column and a
            // non-null value add a condition, each followed by the AND token.
            for (Field item : fields) {
                String fieldName = item.getName();
                if (pks.contains(fieldName)) {
                    String column = map.get(fieldName);
                    item.setAccessible(true);
                    Object v = item.get(t);
                    if (column != null && v != null) {
                        find = true;
                        TypeHandler<?> typeHandler = typeHandlerMap.get(fieldName);
                        sql.append(escape0).append(convertColumn(column)).append(escape1).append(" = ? ").append(token);
                        // The value is passed through convertValue with the handler registered for
                        // that field before it is bound.
                        params.add(convertValue(typeHandler, v));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new HORMException(e);
        }

        // Throwing here keeps the statement from ending in a bare WHERE.
        if (!find) {
            throw new HORMException("primary key has no value");
        }

        // Removes the final AND token; for key id = 7 the result is 'DELETE FROM t WHERE id = ? '
        // with params [7].
        int totalLen = sql.length();
        int index = sql.length() - token.length();
        sql.delete(index, totalLen);

        final Object[] objects = new Object[params.size()];
        for (int i = 0; i < params.size(); i++) {
            objects[i] = params.get(i);
        }

        return Pair.apply(sql.toString(), objects);
    }

    @Override
    public <T> Pair buildInsertSQL(T t) {
        if (t == null) {
            throw new HORMException("model is null");
        }

        ModelFabric mf = ModelCacheUtil.getModelFabric(t.getClass());

        final Map<String, String> map = mf.getAttrMapping();

        String tableName = mf.getTableName();
        if (map == null || map.isEmpty()) {
            GLog.error("insert mapper is empty");
            throw new HORMException("insert mapper is empty");
        }

        if (StrKit.isBlank(tableName)) {
            GLog.error("table name is empty");
            throw new HORMException("table name is empty");
        }

        tableName = convertTable(tableName);

        List<Field> fields = ModelCacheUtil.getObjectAllFieldsWithcache(t.getClass());

        if (fields.isEmpty()) {
            GLog.error("no fields");
            throw new HORMException("no fields");
        }

        Map<String, TypeHandler<?>> typeHandlerMap = mf.getTypeHandlerMap();

        StringBuilder sb = null;

        StringBuilder fds = new StringBuilder();
        StringBuilder fdsv = new StringBuilder();
        List<Object> params = new ArrayList<>();

        fds.append("(");
        fdsv.append("(");

        // The version field is overwritten with its initial value before the field loop, so the
        // loop reads it back and inserts it like any other column.
        OptimisticLockInsert optimisticLockInsert = OptimisticLockWrapper.parseOptimisticLockInsert(t);

        try {
            if (optimisticLockInsert != null) {
                optimisticLockInsert.getVersionField().setAccessible(true);
                optimisticLockInsert.getVersionField().set(t, optimisticLockInsert.getInitVersionValue());
            }

            for (Field item : fields) {
                String fieldName = item.getName();
                if (map.containsKey(fieldName)) {
                    item.setAccessible(true);
                    Object v = item.get(t);
                    // Null fields are left out of both the column list and the value list, leaving
                    // their value to the table definition.
                    if (v != null) {
                        String jdbcFieldName = map.get(fieldName);
                        TypeHandler<?> typeHandler = typeHandlerMap.get(fieldName);
                        fds.append(escape0).append(convertColumn(jdbcFieldName)).append(escape1).append(",");
                        fdsv.append("?,");
                        params.add(convertValue(typeHandler, v));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new HORMException(e);
        }

        // Both builders start with '(', so a length of 1 means no column was added.
        if (fds.length() <= 1) {
            GLog.error("no insert fields");
            throw new HORMException("no insert fields");
        }

        // For name='a' and age=null the result is 'INSERT INTO t(name) VALUES (?)' with params
        // ['a'].
        fds.deleteCharAt(fds.length() - 1);
        fdsv.deleteCharAt(fdsv.length() - 1);

        fds.append(")");
        fdsv.append(")");

        sb = new StringBuilder();
        sb.append("INSERT INTO ").append(escape0).append(tableName).append(escape1).append(fds).append(" VALUES ").append(fdsv);
        final Object[] objects = new Object[params.size()];
        for (int i = 0; i < params.size(); i++) {
            objects[i] = params.get(i);
        }

        return Pair.apply(sb.toString(), objects);
    }

    @Override
    public <T> Pair buildBatchInsertSQL(List<T> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            throw new HORMException("batch data error");
        }

        // The first element alone decides the class, the mapping and whether gmtCreate is stamped;
        // every later element is read with that mapping and is cast to BaseModel whenever the
        // first one was.
        final Object firstObject = dataList.get(0);

        boolean addGmtCreateValue = firstObject instanceof BaseModel;

        final Class<?> objectClass = firstObject.getClass();

        ModelFabric mf = ModelCacheUtil.getModelFabric(objectClass);
        String tableName = convertTable(mf.getTableName());

        final Map<String, Field> attrFields = mf.getFieldMap();
        Map<String, String> jdbcMap = mf.getJdbcMapping();
        final Map<String, TypeHandler<?>> typeHandlerMap = mf.getTypeHandlerMap();

        // 提取SQL中的列顺序
        List<String> columns = new ArrayList<>();

        // Columns come from the column-to-attribute map, so every mapped column appears in the one
        // shared template, including those whose value is null in a given row.
        Set<String> columnSet = jdbcMap.keySet();

        // When names are not case sensitive they are upper-cased and kept once, and jdbcMap is
        // later queried with the upper-cased name.
        if (OrmConfigHolder.isCaseSensitive()) {
            columns.addAll(columnSet);
        } else {
            // 转换为大写
            for (String c : columnSet) {
                String cupper = c.toUpperCase();
                if (!columns.contains(cupper)) {
                    columns.add(cupper);
                }
            }
        }

        // 构建SQL模板
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(escape0).append(tableName).append(escape1).append(" (");
        StringBuilder placeholders = new StringBuilder();
        for (String column : columns) {
            sb.append(escape0).append(convertColumn(column)).append(escape1).append(",");
            placeholders.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1); // Remove last comma
        placeholders.deleteCharAt(placeholders.length() - 1); // Remove last comma
        sb.append(") VALUES (").append(placeholders).append(")");
        String insertSql = sb.toString();

        // 构建批量数据
        List<Object[]> params = new ArrayList<>();
        for (T t : dataList) {
            // Each row gets its own creation timestamp, taken as that row is built.
            if (addGmtCreateValue) {
                BaseModel baseModel = (BaseModel) t;
                baseModel.setGmtCreate(new Date());
            }
            // Each element starts at the initial version, as a single insert does.
            OptimisticLockInsert optimisticLockInsert = OptimisticLockWrapper.parseOptimisticLockInsert(t);
            if (optimisticLockInsert != null) {
                try {
                    optimisticLockInsert.getVersionField().set(t, optimisticLockInsert.getInitVersionValue());
                } catch (IllegalAccessException e) {
                    throw new HORMException(e);
                }
            }

            // Row values follow the order of columns, which is also the placeholder order in
            // insertSql.
            final Object[] row = new Object[columns.size()];

            for (int i = 0; i < columns.size(); i++) {
                String attr = jdbcMap.get(columns.get(i));

                final Field f = attrFields.get(attr);
                final TypeHandler<?> typeHanlder = typeHandlerMap.get(f.getName());

                row[i] = getObjectValue(typeHanlder, f, t);
            }
            params.add(row);
        }

        // The result pairs the single SQL template with a list of argument rows, one per element,
        // for batch execution.
        return Pair.apply(insertSql, params);
    }

    /**
     * Reads the field through its type handler and restores the field's previous accessibility
     * afterwards; any exception is logged and null is returned for that position.
     */
    private Object getObjectValue(TypeHandler<?> typeHanlder, Field f, Object t) {
        boolean preAccess = f.isAccessible();
        try {
            f.setAccessible(true);
            return convertValue(typeHanlder, f.get(t));
        } catch (Exception e) {
            GLog.error("getObjectValue error" + e, e);
        } finally {
            f.setAccessible(preAccess);
        }
        return null;
    }

    @Override
    public <T> Pair buildUpdateSQL(T t) {
        if (t == null) {
            throw new HORMException("model is null");
        }

        ModelFabric mf = ModelCacheUtil.getModelFabric(t.getClass());

        final Map<String, String> map = mf.getAttrMapping();
        List<String> pks = getPrimaryKey(mf.getPrimaryKey());

        String tableName = mf.getTableName();
        // Unlike buildInsertSQL, a missing mapping, a blank table name or an empty field list
        // returns null here instead of throwing.
        if (map == null || map.isEmpty()) {
            GLog.error("update mapper is empty");
            return null;
        }

        if (StrKit.isBlank(tableName)) {
            GLog.error("table name is empty");
            return null;
        }

        tableName = convertTable(tableName);

        if (pks == null) {
            pks = Collections.emptyList();
        }

        List<Field> fields = ModelCacheUtil.getObjectAllFieldsWithcache(t.getClass());

        if (fields.isEmpty()) {
            return null;
        }

        Map<String, Object> pkKv = new HashMap<>();
        Map<String, TypeHandler<?>> typeHandlerMap = mf.getTypeHandlerMap();

        StringBuilder sb = null;

        StringBuilder fds = new StringBuilder();
        List<Object> params = new ArrayList<>();

        Set<String> nullableSets = new HashSet<>();
        // Only Model instances can name nullable fields; for them a null value is written as a
        // literal '= NULL' with no parameter, while other null fields are left out of SET.
        if (t instanceof Model) {
            Model model = (Model) t;
            nullableSets = model.getNullableFields();
        }

        OptimisticLockUpdate olu = OptimisticLockWrapper.parseOptimisticLockUpdate(t);

        try {

            // The new version is stored on the model before the loop, so SET writes it; the old
            // version is compared in WHERE further down.
            if (olu != null) {
                olu.getVersionField().setAccessible(true);
                olu.getVersionField().set(t, olu.getNewVersionValue());
            }

            for (Field item : fields) {
                item.setAccessible(true);
                String fieldName = item.getName();
                // Key fields never go into SET; their values, nulls included, are collected under
                // their column names for the WHERE clause.
                if (pks.contains(fieldName)) {
                    Object pkValue = item.get(t);
                    String columnKey = map.get(fieldName);
                    pkKv.put(columnKey, pkValue);
                } else {
                    String column = map.get(fieldName);
                    Object v = item.get(t);
                    if (column != null) {
                        boolean nullable = nullableSets.contains(fieldName);
                        if (v != null) {
                            TypeHandler<?> typeHandler = typeHandlerMap.get(fieldName);
                            fds.append(escape0).append(convertColumn(column)).append(escape1).append(" = ?,");
                            params.add(convertValue(typeHandler, v));
                        } else if (nullable) {
                            fds.append(escape0).append(convertColumn(column)).append(escape1).append(" = NULL,");
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new HORMException(e);
        }

        // All SET values are added to params before any WHERE value, matching the order the
        // placeholders appear in the statement.
        if (fds.length() > 0) {
            fds.deleteCharAt(fds.length() - 1);
            sb = new StringBuilder();
            sb.append("UPDATE ").append(escape0).append(tableName).append(escape1).append(" SET ").append(fds);
            if (!pkKv.isEmpty()) {
                final String token = " AND ";
                sb.append(" WHERE ");
                // When every key field was collected, conditions follow the declared key order;
                // otherwise they follow the iteration order of the HashMap.
                if (pks.size() == pkKv.size()) {
                    for (String k : pks) {
                        String c = map.get(k);
                        sb.append(escape0).append(convertColumn(c)).append(escape1).append(" = ?").append(token);
                        params.add(pkKv.get(c));
                    }
                } else {
                    for (Map.Entry<String, Object> entry : pkKv.entrySet()) {
                        sb.append(escape0).append(convertColumn(entry.getKey())).append(escape1).append(" = ?").append(token);
                        params.add(entry.getValue());
                    }
                }

                // version check
                if (olu != null) {
                    // Comparing against the old version makes the statement match no row when the
                    // stored version has already moved on.
                    final String columnKey = map.get(olu.getVersionFieldAttr());
                    sb.append(escape0).append(convertColumn(columnKey)).append(escape1).append(" = ?").append(token);
                    params.add(olu.getOldVersionValue());
                }

                // With key id=9, field name='b' and a version field, the result is 'UPDATE t SET
                // name = ?,version = ? WHERE id = ? AND version = ?' (SET in field order) with
                // params ['b', new version, 9, old version].
                int totalLen = sb.length();
                int index = sb.length() - token.length();
                sb.delete(index, totalLen);
            }

            final Object[] objects = new Object[params.size()];
            for (int i = 0; i < params.size(); i++) {
                objects[i] = params.get(i);
            }

            return Pair.apply(sb.toString(), objects);
        } else {
            // Reached when no non-key field produced a SET entry.
            throw new RuntimeException("update values is empty ");
        }
    }

    @Override
    public Pair buildDeleteByFieldSQL(List<Pair> kvList, Class<?> clz) {
        ModelFabric mf = ModelCacheUtil.getModelFabric(clz);
        String table = mf.getTableName();
        if (table == null) {
            throw new HORMException("对象没有Table注解");
        }
        final Map<String, String> am = mf.getAttrMapping();
        if (am == null) {
            throw new HORMException("对象映射字段缺失");
        }

        table = convertTable(table);
        final String andToken = " AND ";

        StringBuilder sb = new StringBuilder();
        final List<Object> paramList = new ArrayList<>();

        for (Pair kv : kvList) {
            String field = (String) kv.getFirst();
            Object value = kv.getSecond();
            // A name is looked up as a field first; a name with no mapping is used as a column
            // name as given.
            String trueField = am.get(field);
            if (trueField == null) {
                trueField = field;
            }

            // Null becomes IS NULL with no parameter, keeping params aligned with the
            // placeholders: [(name,'x'),(deleted,null)] gives 'name = ? AND deleted IS NULL' with
            // params ['x'].
            if (value == null) {
                sb.append(escape0).append(convertColumn(trueField)).append(escape1).append(" IS NULL").append(andToken);
            } else {
                sb.append(escape0).append(convertColumn(trueField)).append(escape1).append(" = ?").append(andToken);
                paramList.add(value);
            }
        }

        sb.delete(sb.length() - andToken.length(), sb.length());

        String sql = "DELETE FROM " + escape0 + table + escape1 + " WHERE " + sb;
        return Pair.apply(sql, paramList.toArray());
    }

    @Override
    public Pair buildQueryByFieldSQL(List<Pair> kvList, Class<?> clz) {
        return buildQueryByFieldSQL(kvList, clz, null);
    }

    @Override
    public Pair buildQueryByFieldSQL(List<Pair> kvList, Class<?> clz, String[] fields) {
        ModelFabric mf = ModelCacheUtil.getModelFabric(clz);
        String table = mf.getTableName();
        if (table == null) {
            throw new HORMException("对象没有Table注解");
        }
        final Map<String, String> am = mf.getAttrMapping();
        if (am == null) {
            throw new HORMException("对象映射字段缺失");
        }

        table = convertTable(table);
        final String andToken = " AND ";

        StringBuilder sb = new StringBuilder();
        final List<Object> paramList = new ArrayList<>();

        for (Pair kv : kvList) {
            String field = (String) kv.getFirst();
            Object value = kv.getSecond();
            String trueField = am.get(field);
            if (trueField == null) {
                trueField = field;
            }

            if (value == null) {
                sb.append(escape0).append(convertColumn(trueField)).append(escape1).append(" IS NULL").append(andToken);
            } else {
                sb.append(escape0).append(convertColumn(trueField)).append(escape1).append(" = ?").append(andToken);
                paramList.add(value);
            }
        }

        sb.delete(sb.length() - andToken.length(), sb.length());

        final StringBuilder sf = new StringBuilder();
        // Requested fields are translated the same way; null or an empty array selects every
        // column with '*'.
        if (fields != null && fields.length > 0) {
            for (String field : fields) {
                String trueField = am.get(field);
                if (trueField == null) {
                    trueField = field;
                }
                sf.append(escape0).append(convertColumn(trueField)).append(escape1).append(",");
            }

            sf.deleteCharAt(sf.length() - 1);
        } else {
            sf.append("*");
        }

        String sql = "SELECT " + sf + " FROM " + escape0 + table + escape1 + " WHERE " + sb;
        return Pair.apply(sql, paramList.toArray());
    }

    @Override
    public String buildSimpleQuery(Class<?> clz) {
        return buildSimpleQuery(clz, null);
    }

    @Override
    public String buildSimpleQuery(Class<?> clz, String[] fields) {
        ModelFabric mf = ModelCacheUtil.getModelFabric(clz);
        String table = mf.getTableName();
        if (table == null) {
            throw new RuntimeException("对象没有Table注解");
        }

        table = convertTable(table);

        Map<String, String> am = mf.getAttrMapping();
        // No fields, or no mapping to translate them, gives a plain SELECT * of the table.
        if (fields == null || fields.length == 0 || am == null) {
            return "SELECT * FROM " + escape0 + table + escape1;
        }

        StringBuilder sb = new StringBuilder("SELECT ");
        for (String field : fields) {
            String trueField = am.get(field);
            if (trueField == null) {
                trueField = field;
            }
            sb.append(escape0).append(convertColumn(trueField)).append(escape1).append(",");
        }

        sb.deleteCharAt(sb.length() - 1);
        sb.append(" FROM ").append(escape0).append(table).append(escape1);
        return sb.toString();
    }

    @Override
    public String buildValidateQuery() {
        // Used as the default connection validation query; HSQLDB and SQLite builders return their
        // own.
        return "SELECT 1";
    }

    @Override
    public String getTable(Class<?> clz) {
        // Returns the table name as mapped, without convertTable or escaping.
        return ModelCacheUtil.getModelFabric(clz).getTableName();
    }

    @Override
    public String getTableColumn(Class<?> clz, String prop) {
        ModelFabric mf = ModelCacheUtil.getModelFabric(clz);
        Map<String, String> attrMap = mf.getAttrMapping();
        // A property with no mapping is returned as given, treated as a column name already.
        String column = attrMap.get(prop);
        if (column == null) {
            column = prop;
        }
        return column;
    }

    @Override
    public String[] buildCreateTableDDL(Class<?> clz) {
        // DDL generation exists only in dialects that override this, such as MySqlSqlBuilder.
        throw new UnsupportedOperationException("not implement");
    }

    /**
     * Strips one leading and one trailing escape from a name, comparing with the trimmed escapes;
     * with backticks '`name`' becomes 'name' and '`name' also becomes 'name'. If either escape is
     * null or blank, the name comes back unchanged.
     */
    protected String getRawMappingAttr(String f, final String preEscape, final String postEscape) {
        if (preEscape != null && !preEscape.trim().isEmpty() && postEscape != null && !postEscape.trim().isEmpty()) {
            String fact = f;
            final String preEscapeAct = preEscape.trim();
            if (fact.startsWith(preEscapeAct)) {
                fact = fact.substring(preEscapeAct.length());
            }
            final String postEscapeAct = postEscape.trim();
            if (fact.endsWith(postEscapeAct)) {
                fact = fact.substring(0, fact.length() - postEscapeAct.length());
            }
            return fact;
        } else {
            return f;
        }
    }
}
