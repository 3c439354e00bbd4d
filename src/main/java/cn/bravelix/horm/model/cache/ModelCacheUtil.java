/*
 * Turns a model class into a ModelFabric on first request and keeps it in a static map, along with
 * a second cache of each class's flattened instance fields. build walks that field list and skips
 * transient, ignored and shadowed fields. It makes the rest accessible and fills ordered maps of
 * field to column, column to field, field to TypeHandler and field to @Column, all wrapped
 * unmodifiable. Nothing here removes cache entries, so a setting read in build keeps its value for
 * classes already built.
 */
package cn.bravelix.horm.model.cache;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.AttributeColumnMapping;
import cn.bravelix.horm.model.anno.Column;
import cn.bravelix.horm.model.anno.PrimaryKey;
import cn.bravelix.horm.model.anno.Table;
import cn.bravelix.horm.model.strategy.Strategy;
import cn.bravelix.horm.model.strategy.UnderlinedStrategy;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.type.handler.UnknownTypeHandler;
import cn.bravelix.horm.util.StrKit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds and caches the ModelFabric of each model class from its annotations:
 * <ul>
 * <li>table: @Table's value, else the class's simple name through the strategy;</li>
 * <li>column: @Column(column = ...), else the field name through the strategy;</li>
 * <li>strategy: the class's @AttributeColumnMapping, else the class named by
 * horm.config.model-map-strategy, else UnderlinedStrategy;</li>
 * <li>static, transient and @Column(ignore = true) fields are not mapped; superclass fields are.</li>
 * </ul>
 * Build it after OrmConfigHolder.init: the case-sensitive setting shapes getJdbcMapping.
 */
public final class ModelCacheUtil {

    private static final Map<Class<?>, ModelFabric> FABRICS = new ConcurrentHashMap<>();

    private static final Map<Class<?>, List<Field>> ALL_FIELDS = new ConcurrentHashMap<>();

    private ModelCacheUtil() {
    }

    public static ModelFabric getModelFabric(Class<?> clz) {
        return FABRICS.computeIfAbsent(clz, ModelCacheUtil::build);
    }

    /**
     * Every instance field of the class and its superclasses, superclass fields first.
     */
    public static List<Field> getObjectAllFieldsWithcache(Class<?> clz) {
        // Climbs toward Object, adding each class at index 0, so for C extends B extends A the
        // order is A, B, C.
        return ALL_FIELDS.computeIfAbsent(clz, c -> {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            List<Field> fields = new ArrayList<>();
            for (Class<?> k : chain) {
                for (Field f : k.getDeclaredFields()) {
                    // Static and synthetic fields are dropped; transient ones stay and are
                    // filtered out in build.
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        fields.add(f);
                    }
                }
            }
            return Collections.unmodifiableList(fields);
        });
    }

    private static ModelFabric build(Class<?> clz) {
        Strategy strategy = strategyOf(clz);
        Table table = clz.getAnnotation(Table.class);
        // A present @Table wins even when its value is blank; only a missing one falls back to the
        // strategy.
        String tableName = table != null ? table.value() : strategy.convert(clz.getSimpleName());
        boolean caseSensitive = OrmConfigHolder.isCaseSensitive();

        List<Field> fields = new ArrayList<>();
        Map<String, Field> fieldMap = new LinkedHashMap<>();
        Map<String, String> attrMapping = new LinkedHashMap<>();
        Map<String, String> jdbcMapping = new LinkedHashMap<>();
        Map<String, TypeHandler<?>> typeHandlerMap = new LinkedHashMap<>();
        Map<String, Column> fieldDesc = new LinkedHashMap<>();
        for (Field f : getObjectAllFieldsWithcache(clz)) {
            Column column = f.getAnnotation(Column.class);
            // Superclass fields come first, so a subclass field reusing a superclass field's name
            // is skipped and the superclass field is the one mapped.
            if (Modifier.isTransient(f.getModifiers()) || (column != null && column.ignore())
                    || fieldMap.containsKey(f.getName())) {
                continue;
            }
            f.setAccessible(true);
            String name = f.getName();
            // A blank @Column column falls back to the strategy; a set one is trimmed, so "
            // user_name " becomes "user_name".
            String columnName = column != null && StrKit.isNotBlank(column.column())
                    ? column.column().trim() : strategy.convert(name);
            fields.add(f);
            fieldMap.put(name, f);
            attrMapping.put(name, columnName);
            // If two fields map to one column, the later field is left in jdbcMapping.
            jdbcMapping.put(columnName, name);
            if (!caseSensitive) {
                // Case-insensitive mode adds an upper-case key, so user_name is also stored as
                // USER_NAME; putIfAbsent keeps an existing exact key from being replaced.
                jdbcMapping.putIfAbsent(columnName.toUpperCase(), name);
            }
            if (column != null) {
                fieldDesc.put(name, column);
                // UnknownTypeHandler means no handler; otherwise each field gets its own new
                // handler instance.
                if (column.typeHandler() != UnknownTypeHandler.class) {
                    typeHandlerMap.put(name, newInstance(column.typeHandler()));
                }
            }
        }
        // The @PrimaryKey annotation is passed as found, or null when absent.
        return new ModelFabric(tableName, table, clz.getAnnotation(PrimaryKey.class),
                Collections.unmodifiableList(fields), Collections.unmodifiableMap(fieldMap),
                Collections.unmodifiableMap(attrMapping), Collections.unmodifiableMap(jdbcMapping),
                Collections.unmodifiableMap(typeHandlerMap), Collections.unmodifiableMap(fieldDesc));
    }

    private static Strategy strategyOf(Class<?> clz) {
        AttributeColumnMapping mapping = clz.getAnnotation(AttributeColumnMapping.class);
        if (mapping != null) {
            // A class-level mapping overrides the global setting.
            return newInstance(mapping.strategy());
        }
        String global = OrmConfigHolder.getOrmConfig().getModelMapStrategy();
        if (StrKit.isBlank(global)) {
            return new UnderlinedStrategy();
        }
        try {
            // Loaded and initialized through the thread context class loader; a missing class, or
            // one that is not a Strategy, becomes HORMException.
            Class<?> c = Class.forName(global.trim(), true, Thread.currentThread().getContextClassLoader());
            return (Strategy) newInstance(c);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new HORMException("invalid model-map-strategy: " + global, e);
        }
    }

    private static <T> T newInstance(Class<T> c) {
        try {
            // Needs an accessible no-arg constructor; any reflective failure becomes a
            // HORMException naming the class.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new HORMException("cannot instantiate " + c.getName(), e);
        }
    }
}
