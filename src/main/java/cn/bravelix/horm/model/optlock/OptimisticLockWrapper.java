package cn.bravelix.horm.model.optlock;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.Version;
import cn.bravelix.horm.model.cache.ModelCacheUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads the @Version field of a model. Both parse methods answer null when
 * horm.config.optimistic-lock-enable is off or the model has no mapped @Version field. A version
 * starts at 1 and goes up by 1 with each update.
 */
public final class OptimisticLockWrapper {

    private OptimisticLockWrapper() {
    }

    public static OptimisticLockInsert parseOptimisticLockInsert(Object model) {
        Field field = versionField(model);
        return field == null ? null : new OptimisticLockInsert(field, add(field.getType(), null));
    }

    public static OptimisticLockUpdate parseOptimisticLockUpdate(Object model) {
        Field field = versionField(model);
        if (field == null) {
            return null;
        }
        Object old;
        try {
            old = field.get(model);
        } catch (IllegalAccessException e) {
            throw new HORMException(e);
        }
        if (old == null) {
            throw new HORMException("version field " + field.getName() + " has no value");
        }
        return new OptimisticLockUpdate(field, old, add(field.getType(), old));
    }

    private static Field versionField(Object model) {
        if (model == null || !OrmConfigHolder.getOrmConfig().isOptimisticLockEnable()) {
            return null;
        }
        for (Field f : ModelCacheUtil.getModelFabric(model.getClass()).getFields()) {
            if (f.isAnnotationPresent(Version.class)) {
                if (!Version.versionClassList.contains(f.getType())) {
                    throw new HORMException("unsupported @Version type " + f.getType().getName() + " of " + f.getName());
                }
                return f;
            }
        }
        return null;
    }

    /**
     * The value after old in the field's own type; a null old gives the initial version 1.
     */
    private static Object add(Class<?> type, Object old) {
        if (type == Integer.class || type == int.class) {
            return old == null ? 1 : (Integer) old + 1;
        }
        if (type == Long.class || type == long.class) {
            return old == null ? 1L : (Long) old + 1;
        }
        if (type == BigInteger.class) {
            return old == null ? BigInteger.ONE : ((BigInteger) old).add(BigInteger.ONE);
        }
        return old == null ? BigDecimal.ONE : ((BigDecimal) old).add(BigDecimal.ONE);
    }
}
