package cn.bravelix.horm.model.cache;

import cn.bravelix.horm.model.anno.Column;
import cn.bravelix.horm.model.anno.PrimaryKey;
import cn.bravelix.horm.model.anno.Table;
import cn.bravelix.horm.type.handler.TypeHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The mapping metadata of one model class, built once by ModelCacheUtil. Names are unquoted.
 */
public class ModelFabric {

    private final String tableName;
    private final Table table;
    private final PrimaryKey primaryKey;
    /** mapped fields in declaration order, superclass fields first, made accessible */
    private final List<Field> fields;
    /** field name to field */
    private final Map<String, Field> fieldMap;
    /** field name to column name */
    private final Map<String, String> attrMapping;
    /** column name to field name; with upper-case column keys too when not case-sensitive */
    private final Map<String, String> jdbcMapping;
    /** field name to the handler its @Column names */
    private final Map<String, TypeHandler<?>> typeHandlerMap;
    /** field name to its @Column */
    private final Map<String, Column> fieldDesc;

    ModelFabric(String tableName, Table table, PrimaryKey primaryKey, List<Field> fields, Map<String, Field> fieldMap,
                Map<String, String> attrMapping, Map<String, String> jdbcMapping,
                Map<String, TypeHandler<?>> typeHandlerMap, Map<String, Column> fieldDesc) {
        this.tableName = tableName;
        this.table = table;
        this.primaryKey = primaryKey;
        this.fields = fields;
        this.fieldMap = fieldMap;
        this.attrMapping = attrMapping;
        this.jdbcMapping = jdbcMapping;
        this.typeHandlerMap = typeHandlerMap;
        this.fieldDesc = fieldDesc;
    }

    public String getTableName() {
        return tableName;
    }

    public Table getTable() {
        return table;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }

    public Map<String, String> getAttrMapping() {
        return attrMapping;
    }

    /**
     * The same as getAttrMapping: the column names are kept unquoted and in their own case.
     */
    public Map<String, String> getRawAttrMapping() {
        return attrMapping;
    }

    public Map<String, String> getJdbcMapping() {
        return jdbcMapping;
    }

    public Map<String, TypeHandler<?>> getTypeHandlerMap() {
        return typeHandlerMap;
    }

    public Map<String, Column> getFieldDesc() {
        return fieldDesc;
    }
}
