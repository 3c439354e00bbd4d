/*
 * Runs SQL for one datasource and turns the results into beans, Records, single column values or
 * pages. Each public method takes either SQL with positional parameters or a ClasspathSqlResource,
 * which SqlParser turns into a Tuple of SQL and parameters. Either way the work ends in call,
 * which fetches a connection, wraps the statement callback with the interceptor and statistics
 * layers as configured, and releases the connection afterwards. dialect, sqlParser and
 * connectionProvider must be set before use, and setting the provider also registers this client
 * in DynamicClient. Values are coerced by convert, and rows are mapped to fields by toBeans using
 * ModelFabric metadata.
 */
package cn.bravelix.horm.core;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.specific.SpecificConfig;
import cn.bravelix.horm.config.specific.SpecificConfigHolder;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.PreparedCallWrapper;
import cn.bravelix.horm.core.common.PreparedCallable;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.core.datasource.ConnectionProvider;
import cn.bravelix.horm.core.interceptor.SqlClientInterceptorPreparedCallWrapper;
import cn.bravelix.horm.core.stat.SqlStatPreparedCallWrapper;
import cn.bravelix.horm.dialect.Dialect;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.type.handler.UnknownTypeHandler;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.Tuple;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SqlClient of one datasource: each statement runs on a connection of its ConnectionProvider,
 * through the SqlClientInterceptor and the statistics where its datasource has them on.
 */
public class OrmClient implements SqlClient {

    /**
     * Static, so every client shares this one wrapper; call applies it only when the datasource
     * allows it and an interceptor was built at init.
     */
    private static final PreparedCallWrapper INTERCEPTOR_WRAPPER = new SqlClientInterceptorPreparedCallWrapper();

    private static final PreparedCallWrapper STAT_WRAPPER = new SqlStatPreparedCallWrapper();

    /**
     * Used only by page, to build the count SQL and the page SQL.
     */
    private Dialect dialect;

    /**
     * Turns resources and template SQL into a Tuple whose index 0 is the SQL and index 1 the
     * Object[] parameters, as every caller here casts them.
     */
    private SqlParser sqlParser;

    private ConnectionProvider connectionProvider;

    public Dialect getDialect() {
        return dialect;
    }

    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }

    public SqlParser getSqlParser() {
        return sqlParser;
    }

    public void setSqlParser(SqlParser sqlParser) {
        this.sqlParser = sqlParser;
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    /**
     * Also registers this client in DynamicClient under the provider's datasource name.
     */
    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        // The provider must be stored before registering, because register calls
        // getDataSourceName, which reads the provider; in the other order that call would throw
        // NullPointerException.
        this.connectionProvider = connectionProvider;
        DynamicClient.register(this);
    }

    @Override
    public String getDataSourceName() {
        // Throws NullPointerException until a provider has been set.
        return connectionProvider.getDataSourceName();
    }

    @Override
    public Tuple parseSql(String sql, String parseSqlType, Map<String, Object> params) {
        return sqlParser.parseSql(sql, parseSqlType, params);
    }

    private Tuple parseSql(ClasspathSqlResource resource, Map<String, Object> params) {
        return sqlParser.parseSql(resource, params);
    }

    @Override
    public <T> List<T> queryList(String sql, Object[] params, Class<T> clazz) {
        // The lambda gets the datasource name, the connection, the SQL and the parameters from
        // call; try-with-resources closes the ResultSet and the statement before call releases the
        // connection.
        return call(sql, params, (ds, conn, s, p) -> {
            try (PreparedStatement ps = prepare(conn, s, p); ResultSet rs = ps.executeQuery()) {
                return toBeans(rs, clazz);
            }
        });
    }

    @Override
    public <T> List<T> queryList(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz) {
        Tuple t = parseSql(resource, params);
        return queryList((String) t.getObject(0), (Object[]) t.getObject(1), clazz);
    }

    @Override
    public <T> T queryFirst(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz) {
        // Every returned row is mapped to a bean before the first is taken; null when there are
        // none.
        List<T> list = queryList(resource, params, clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Record> queryRecords(String sql, Object[] params) {
        return records(sql, params, false);
    }

    /**
     * The rows as Records, or only the first row.
     */
    private List<Record> records(String sql, Object[] params, boolean first) {
        return call(sql, params, (ds, conn, s, p) -> {
            try (PreparedStatement ps = prepare(conn, s, p); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Record> list = new ArrayList<>();
                // With first set, the loop stops once one Record is in the list, and
                // short-circuiting keeps rs.next from being called again; with first unset, it
                // reads to the end.
                while ((!first || list.isEmpty()) && rs.next()) {
                    Record r = new Record();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Keys are column labels, so SQL aliases become the Record's names.
                        r.set(md.getColumnLabel(i), rs.getObject(i));
                    }
                    list.add(r);
                }
                return list;
            }
        });
    }

    @Override
    public List<Record> queryRecords(ClasspathSqlResource resource, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return queryRecords((String) t.getObject(0), (Object[]) t.getObject(1));
    }

    @Override
    public Record queryRecord(String sql, Object[] params) {
        // first=true reads at most one row, unlike queryRecords, which reads them all.
        List<Record> list = records(sql, params, true);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Record queryRecord(ClasspathSqlResource resource, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return queryRecord((String) t.getObject(0), (Object[]) t.getObject(1));
    }

    @Override
    public <T> T queryFirstForSingleColumn(String sql, Object[] params, Class<T> clazz) {
        List<T> list = singleColumn(sql, params, clazz, true);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> T queryFirstForSingleColumn(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz) {
        Tuple t = parseSql(resource, params);
        return queryFirstForSingleColumn((String) t.getObject(0), (Object[]) t.getObject(1), clazz);
    }

    @Override
    public <T> List<T> queryListForSingleColumn(String sql, Object[] params, Class<T> clazz) {
        return singleColumn(sql, params, clazz, false);
    }

    /**
     * The first column of the rows, or of the first row only, as the given type.
     */
    private <T> List<T> singleColumn(String sql, Object[] params, Class<T> clazz, boolean first) {
        return call(sql, params, (ds, conn, s, p) -> {
            try (PreparedStatement ps = prepare(conn, s, p); ResultSet rs = ps.executeQuery()) {
                List<T> list = new ArrayList<>();
                while ((!first || list.isEmpty()) && rs.next()) {
                    // Always column 1; a SQL NULL stays null, even for a primitive class.
                    list.add(convert(rs.getObject(1), clazz));
                }
                return list;
            }
        });
    }

    @Override
    public <T> List<T> queryListForSingleColumn(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz) {
        Tuple t = parseSql(resource, params);
        return queryListForSingleColumn((String) t.getObject(0), (Object[]) t.getObject(1), clazz);
    }

    @Override
    public <T> Page<T> queryPage(String sql, int pageNumber, int pageSize, Object[] params, Class<T> clazz) {
        // queryList is plugged in as the PageQuery, so each page row becomes a bean.
        return page(sql, pageNumber, pageSize, params, (s, p) -> queryList(s, p, clazz));
    }

    @Override
    public <T> Page<T> queryPage(ClasspathSqlResource resource, int pageNumber, int pageSize, Map<String, Object> params, Class<T> clazz) {
        Tuple t = parseSql(resource, params);
        return queryPage((String) t.getObject(0), pageNumber, pageSize, (Object[]) t.getObject(1), clazz);
    }

    @Override
    public Page<Record> queryPage(String sql, int pageNumber, int pageSize, Object[] params) {
        return page(sql, pageNumber, pageSize, params, this::queryRecords);
    }

    @Override
    public Page<Record> queryPage(ClasspathSqlResource resource, int pageNumber, int pageSize, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return queryPage((String) t.getObject(0), pageNumber, pageSize, (Object[]) t.getObject(1));
    }

    /**
     * Lets page serve both bean pages and Record pages with one counting and parameter routine.
     */
    private interface PageQuery<T> {
        List<T> query(String sql, Object[] params);
    }

    /**
     * Counts the rows with the dialect's count SQL, then reads the page with its page SQL, whose
     * own parameters follow those of the statement.
     */
    private <T> Page<T> page(String sql, int pageNumber, int pageSize, Object[] params, PageQuery<T> pageQuery) {
        // Index 0 is the count SQL, index 1 the page SQL and index 2 the extra page parameters,
        // which may be null.
        Tuple t = dialect.getSqlBuilder().buildPaginatorSql(sql, pageNumber, pageSize);
        // The count runs with the statement's own parameters only, without the page parameters.
        Long total = queryFirstForSingleColumn((String) t.getObject(0), params, Long.class);
        // A null count is treated as zero rows.
        long totalRow = total == null ? 0L : total;
        // Ceiling division: 21 rows at page size 10 gives (21+9)/10 = 3 pages, and 0 rows gives 0.
        // A page size of 0 throws ArithmeticException here.
        int totalPage = (int) ((totalRow + pageSize - 1) / pageSize);
        Object[] pageParams = (Object[]) t.getObject(2);
        // Null parameters become an empty array so that copying works; for example [a, b] followed
        // by page parameters [10, 20] gives [a, b, 10, 20].
        Object[] allParams = params == null ? new Object[0] : params;
        if (pageParams != null) {
            allParams = Arrays.copyOf(allParams, allParams.length + pageParams.length);
            System.arraycopy(pageParams, 0, allParams, allParams.length - pageParams.length, pageParams.length);
        }
        List<T> list = pageQuery.query((String) t.getObject(1), allParams);
        return new Page<>(list, pageNumber, pageSize, totalPage, totalRow);
    }

    @Override
    public int update(String sql, Object[] params) {
        return call(sql, params, (ds, conn, s, p) -> {
            try (PreparedStatement ps = prepare(conn, s, p)) {
                // Returns the affected row count that the driver reports.
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public int update(ClasspathSqlResource resource, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return update((String) t.getObject(0), (Object[]) t.getObject(1));
    }

    @Override
    public int delete(String sql, Object[] params) {
        // Runs exactly as update does.
        return update(sql, params);
    }

    @Override
    public boolean execute(String sql, Object[] params) {
        return call(sql, params, (ds, conn, s, p) -> {
            try (PreparedStatement ps = prepare(conn, s, p)) {
                // True when the driver's first result is a ResultSet, false for an update count or
                // no result.
                return ps.execute();
            }
        });
    }

    @Override
    public boolean execute(ClasspathSqlResource resource, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return execute((String) t.getObject(0), (Object[]) t.getObject(1));
    }

    @Override
    public Object insertForRetrieval(String sql, Object[] params) {
        return call(sql, params, (ds, conn, s, p) -> {
            // Prepared here rather than through prepare, because generated keys must be requested
            // when the statement is created; if bind throws, try-with-resources still closes the
            // statement.
            try (PreparedStatement ps = conn.prepareStatement(s, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, p);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    // Only column 1 of the first generated-key row is returned, or null when the
                    // driver returns no key row.
                    return rs.next() ? rs.getObject(1) : null;
                }
            }
        });
    }

    @Override
    public Object insertForRetrieval(ClasspathSqlResource resource, Map<String, Object> params) {
        Tuple t = parseSql(resource, params);
        return insertForRetrieval((String) t.getObject(0), (Object[]) t.getObject(1));
    }

    /**
     * Runs one statement on a connection of the provider, through the interceptor and the
     * statistics where the datasource has them on. debug logs the statement, print-sql-use-time
     * its time.
     */
    protected <T> T call(String sql, Object[] params, PreparedCallable<T> preparedCallable) {
        // The datasource's settings are looked up on every statement, so changes to the global
        // config apply to the next call.
        String dataSourceName = getDataSourceName();
        SpecificConfig specificConfig = SpecificConfigHolder.get(dataSourceName);
        PreparedCallable<T> callable = preparedCallable;
        // The interceptor layer needs both the datasource's switch and an interceptor built at
        // init.
        if (specificConfig.isSqlClientInterceptorEnable() && OrmConfigHolder.getSqlClientInterceptor() != null) {
            callable = INTERCEPTOR_WRAPPER.wrap(callable);
        }
        // Wrapped after the interceptor, so statistics form the outer layer and the interceptor
        // the inner one.
        if (specificConfig.isSqlStatOpen()) {
            callable = STAT_WRAPPER.wrap(callable);
        }
        OrmConfig ormConfig = OrmConfigHolder.getOrmConfig();
        if (ormConfig.isDebug()) {
            // Arrays.toString prints "null" for a null parameter array.
            GLog.info("[{}] SQL: {} params: {}", dataSourceName, sql, Arrays.toString(params));
        }
        // Taken before fetching the connection, so the printed time also covers fetching and
        // releasing it.
        long start = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = connectionProvider.getConnection();
            return callable.call(dataSourceName, conn, sql, params);
        } catch (SQLException e) {
            // A SQLException is rethrown as a HORMException carrying the SQL, while runtime
            // exceptions from the callable pass through unchanged.
            throw new HORMException(e.getMessage() + ", SQL: " + sql, e);
        } finally {
            // A failure to release is only logged, so it neither replaces the result nor masks an
            // exception already in flight.
            try {
                if (conn != null) {
                    connectionProvider.releaseConnection(conn);
                }
            } catch (SQLException e) {
                GLog.error("release connection error", e);
            }
            // Inside finally, so the time is printed for failed statements too.
            if (ormConfig.isPrintSqlUseTime()) {
                GLog.info("[{}] SQL used {}ms: {}", dataSourceName, System.currentTimeMillis() - start, sql);
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        // If binding fails, the statement is closed here, because the caller's try-with-resources
        // has not received it yet.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    /**
     * A TypedParameter is set by its TypeHandler, a java.util.Date as a Timestamp, any other value
     * by setObject.
     */
    @SuppressWarnings("unchecked")
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // Null parameters bind nothing, so the SQL must have no placeholders.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // JDBC indexes start at 1, hence i + 1.
            if (p instanceof TypedParameter tp) {
                ((TypeHandler<Object>) tp.getTypeHandler()).setParameter(ps, i + 1, tp.getParameter());
            } else if (p != null && p.getClass() == java.util.Date.class) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) p).getTime()));
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    /**
     * Each row to a new bean: a column goes to the field that the model metadata maps it to
     * (by label, regardless of case unless case-sensitive is on), through the field's TypeHandler
     * if it has one.
     */
    private static <T> List<T> toBeans(ResultSet rs, Class<T> clazz) throws SQLException {
        ModelFabric mf = ModelCacheUtil.getModelFabric(clazz);
        Map<String, Field> fieldMap = mf.getFieldMap();
        Map<String, TypeHandler<?>> typeHandlerMap = mf.getTypeHandlerMap();
        boolean caseSensitive = OrmConfigHolder.isCaseSensitive();
        Map<String, String> jdbcMapping = new HashMap<>();
        // Keys are upper-cased unless case-sensitive is on, so the label User_Name matches the
        // column user_name.
        mf.getJdbcMapping().forEach((column, attr) -> jdbcMapping.put(caseSensitive ? column : column.toUpperCase(), attr));

        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Sized count + 1 so that indexes match the 1-based JDBC columns; slot 0 stays unused.
        String[] labels = new String[count + 1];
        Field[] fields = new Field[count + 1];
        for (int i = 1; i <= count; i++) {
            labels[i] = md.getColumnLabel(i);
            String attr = jdbcMapping.get(caseSensitive ? labels[i] : labels[i].toUpperCase());
            // A column with no mapping or no field gets null here and is skipped for every row.
            fields[i] = attr == null ? null : fieldMap.get(attr);
        }
        List<T> list = new ArrayList<>();
        try {
            // Requires a declared no-arg constructor, which setAccessible lets be private; a
            // missing one raises NoSuchMethodException, reported as a HORMException.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (rs.next()) {
                T bean = constructor.newInstance();
                for (int i = 1; i <= count; i++) {
                    Field f = fields[i];
                    if (f == null) {
                        continue;
                    }
                    TypeHandler<?> th = typeHandlerMap.get(f.getName());
                    // A field's TypeHandler reads by label unless it is UnknownTypeHandler, which
                    // counts as no handler; otherwise the raw value goes through convert to the
                    // field's type.
                    Object v = th != null && !(th instanceof UnknownTypeHandler) ? th.getResult(rs, labels[i]) : convert(rs.getObject(i), f.getType());
                    // A null is not written into a primitive field, which keeps its default 0 or
                    // false, because Field.set would reject a null there.
                    if (v != null || !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(bean, v);
                    }
                }
                list.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new HORMException("map row to " + clazz.getName() + " error", e);
        }
        return list;
    }

    /**
     * Maps each primitive to its wrapper, since int.class.isInstance is false for every value, an
     * Integer included.
     */
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
            char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    /**
     * A column value as the given type: primitive types give their wrapper, numbers convert
     * between their types, strings parse.
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> clazz) {
        Class<?> type = WRAPPERS.getOrDefault(clazz, clazz);
        // Null, or a value already of the target type, is returned as is; a Timestamp asked for as
        // java.util.Date returns here.
        if (v == null || type.isInstance(v)) {
            return (T) v;
        }
        // Any value becomes a String through its toString.
        if (type == String.class) {
            return (T) v.toString();
        }
        // A Boolean bound for a numeric type becomes 1 or 0 first, so true as Long gives 1L.
        if (v instanceof Boolean b && Number.class.isAssignableFrom(type)) {
            v = b ? 1 : 0;
        }
        if (v instanceof Character || v instanceof String) {
            String s = v.toString().trim();
            if (type == Boolean.class) {
                // "1", or "true" in any case, gives true; every other string, such as "yes", gives
                // false.
                return (T) Boolean.valueOf("1".equals(s) || Boolean.parseBoolean(s));
            }
            // An empty string asked for as Character finds no branch below and reaches the final
            // exception.
            if (type == Character.class && !s.isEmpty()) {
                return (T) Character.valueOf(s.charAt(0));
            }
            if (Number.class.isAssignableFrom(type)) {
                try {
                    // Strings are trimmed and parsed as BigDecimal: " 42 " as Integer gives 42,
                    // and "4.7" as Integer gives 4, since intValue truncates.
                    v = new BigDecimal(s);
                } catch (NumberFormatException e) {
                    throw new HORMException("cannot convert '" + s + "' to " + clazz.getName(), e);
                }
            }
        }
        if (v instanceof Number n) {
            // Narrowing follows Java's primitive rules and does not check the range: 300 as Byte
            // gives 44.
            if (type == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class) return (T) Long.valueOf(n.longValue());
            if (type == Short.class) return (T) Short.valueOf(n.shortValue());
            if (type == Byte.class) return (T) Byte.valueOf(n.byteValue());
            if (type == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class) return (T) Float.valueOf(n.floatValue());
            // Goes through toString, so a Double 0.1 gives BigDecimal 0.1 rather than the exact
            // binary value.
            if (type == BigDecimal.class) return (T) new BigDecimal(n.toString());
            if (type == BigInteger.class) return (T) new BigDecimal(n.toString()).toBigInteger();
            // Only the integer part counts, so 0.5 gives false and 2 gives true.
            if (type == Boolean.class) return (T) Boolean.valueOf(n.intValue() != 0);
            if (type == Character.class) return (T) Character.valueOf((char) n.intValue());
        }
        if (type == java.util.Date.class) {
            // Only java.time values from the driver are handled here, since any Date subclass
            // already returned at the isInstance check.
            if (v instanceof LocalDateTime ldt) return (T) Timestamp.valueOf(ldt);
            if (v instanceof LocalDate ld) return (T) java.sql.Date.valueOf(ld);
            if (v instanceof OffsetDateTime odt) return (T) Timestamp.from(odt.toInstant());
        }
        if (v instanceof Timestamp ts && type == LocalDateTime.class) {
            return (T) ts.toLocalDateTime();
        }
        if (v instanceof java.sql.Date sd && type == LocalDate.class) {
            return (T) sd.toLocalDate();
        }
        // Every other pairing, such as a byte array asked for as Integer, ends here; v cannot be
        // null at this point.
        throw new HORMException("cannot convert " + v.getClass().getName() + " to " + clazz.getName());
    }
}
