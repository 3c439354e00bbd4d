/*
 * Declares the operations a client of one datasource offers: queries that map rows to a class, to
 * Record or to a single column, paged queries, updates, deletes, generic execution and inserts
 * that hand back a generated key. Most operations come in two forms: SQL text with an Object[] of
 * positional arguments, or a ClasspathSqlResource with a map of named parameters. delete has only
 * the text form and queryFirst only the resource form. parseSql is the step that turns a template
 * into positional SQL and its arguments. getDefaultClient is the one method implemented here.
 */
package cn.bravelix.horm.core;

import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Tuple;

import java.util.List;
import java.util.Map;

/**
 * Runs SQL on one datasource. SQL given as text takes positional ? parameters; an SQL file
 * (ClasspathSqlResource) takes named parameters. A failing statement throws HORMException.
 */
public interface SqlClient {

    /**
     * The client of the default datasource.
     */
    static SqlClient getDefaultClient() {
        // Resolves the client through DynamicClient on every call and keeps no reference of its
        // own.
        return DynamicClient.getClient(DynamicClient.DEFAULT_DATASOURCE_NAME);
    }

    String getDataSourceName();

    /**
     * The template as (0) SQL with ? markers and (1) its Object[] arguments.
     */
    Tuple parseSql(String sql, String parseSqlType, Map<String, Object> params);

    <T> List<T> queryList(String sql, Object[] params, Class<T> clazz);

    <T> List<T> queryList(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz);

    <T> T queryFirst(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz);

    List<Record> queryRecords(String sql, Object[] params);

    List<Record> queryRecords(ClasspathSqlResource resource, Map<String, Object> params);

    Record queryRecord(String sql, Object[] params);

    Record queryRecord(ClasspathSqlResource resource, Map<String, Object> params);

    <T> T queryFirstForSingleColumn(String sql, Object[] params, Class<T> clazz);

    <T> T queryFirstForSingleColumn(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz);

    <T> List<T> queryListForSingleColumn(String sql, Object[] params, Class<T> clazz);

    <T> List<T> queryListForSingleColumn(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clazz);

    <T> Page<T> queryPage(String sql, int pageNumber, int pageSize, Object[] params, Class<T> clazz);

    <T> Page<T> queryPage(ClasspathSqlResource resource, int pageNumber, int pageSize, Map<String, Object> params, Class<T> clazz);

    /**
     * pageNumber counts from 1, as Page does; this form returns raw rows as Record, where the
     * typed form maps each row to clazz.
     */
    Page<Record> queryPage(String sql, int pageNumber, int pageSize, Object[] params);

    Page<Record> queryPage(ClasspathSqlResource resource, int pageNumber, int pageSize, Map<String, Object> params);

    int update(String sql, Object[] params);

    int update(ClasspathSqlResource resource, Map<String, Object> params);

    int delete(String sql, Object[] params);

    boolean execute(String sql, Object[] params);

    boolean execute(ClasspathSqlResource resource, Map<String, Object> params);

    /**
     * Runs an insert and answers the first generated key.
     */
    Object insertForRetrieval(String sql, Object[] params);

    /**
     * Same result as the text form, with the statement taken from an SQL file and bound from named
     * parameters.
     */
    Object insertForRetrieval(ClasspathSqlResource resource, Map<String, Object> params);
}
