/*
 * Tests how ModelCacheUtil builds a ModelFabric from a class. Table and column names, the key,
 * type handlers and field descriptions come from annotations. Naming strategies come from the
 * annotation or from the global OrmConfig. The last test covers the rules OptimisticLockWrapper
 * applies to a @Version field. The config is global through OrmConfigHolder, so tests that change
 * it rely on reset() to restore a default one.
 */
package cn.bravelix.horm.model;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.AttributeColumnMapping;
import cn.bravelix.horm.model.anno.Version;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.model.optlock.OptimisticLockWrapper;
import cn.bravelix.horm.model.strategy.Strategy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModelFabricTest {

    @AfterEach
    void reset() {
        // Runs after every test, so a strategy, case setting or lock flag set by one test does not
        // reach the next.
        OrmConfigHolder.init(null, new OrmConfig());
    }

    /** Table, columns, key, handler and the superclass fields come from the annotations. */
    @Test
    void metadataFromAnnotations() {
        ModelFabric mf = ModelCacheUtil.getModelFabric(Member.class);
        assertEquals("t_member", mf.getTableName());
        assertEquals("members", mf.getTable().desc());
        assertEquals(List.of("id"), List.of(mf.getPrimaryKey().value()));
        // Maps each attribute to its column. BaseModel's gmtCreate and gmtModify turn from camel
        // case into snake case, renamed columns keep their given names, and the ignored temp and
        // the transient cache are absent.
        assertEquals(Map.of("id", "id", "gmtCreate", "gmt_create", "gmtModify", "gmt_modify", "userName", "user_name",
                "age", "age_years", "tag", "code", "version", "version", "score", "score"), mf.getAttrMapping());
        // Superclass fields come first, then Member's fields in declaration order.
        assertEquals(List.of("id", "gmtCreate", "gmtModify", "userName", "age", "tag", "version", "score"),
                List.copyOf(mf.getFieldMap().keySet()));
        // With the default config the JDBC mapping matches labels regardless of case, so both
        // USER_NAME and age_years find their attribute.
        assertEquals("userName", mf.getJdbcMapping().get("USER_NAME"));
        assertEquals("age", mf.getJdbcMapping().get("age_years"));
        assertInstanceOf(Member.Upper.class, mf.getTypeHandlerMap().get("tag"));
        assertEquals(1, mf.getTypeHandlerMap().size());
        assertEquals("the name", mf.getFieldDesc().get("userName").value());
    }

    static class PlainThing {
        private String someValue;
    }

    public static class Reverse implements Strategy {
        @Override
        public String convert(String name) {
            return new StringBuilder(name).reverse().toString();
        }
    }

    static class ConfiguredThing {
        private String ab;
    }

    @AttributeColumnMapping(strategy = Reverse.class)
    static class AnnotatedThing {
        private String ab;
    }

    /** No @Table: name by the strategy; the global strategy comes from the config, the annotation wins over it. */
    @Test
    void strategyChoice() {
        ModelFabric plain = ModelCacheUtil.getModelFabric(PlainThing.class);
        // With no @Table and no strategy set, the simple name PlainThing becomes plain_thing, and
        // getTable() returns null.
        assertEquals("plain_thing", plain.getTableName());
        assertEquals("some_value", plain.getAttrMapping().get("someValue"));
        assertNull(plain.getTable());

        OrmConfig cfg = new OrmConfig();
        cfg.setModelMapStrategy(Reverse.class.getName());
        cfg.setCaseSensitive(true);
        OrmConfigHolder.init(null, cfg);
        ModelFabric configured = ModelCacheUtil.getModelFabric(ConfiguredThing.class);
        // Reverse applied to the simple name ConfiguredThing gives gnihTderugifnoC.
        assertEquals("gnihTderugifnoC", configured.getTableName());
        // With case sensitivity on, the JDBC map holds the column exactly as produced, ba for ab,
        // and nothing else.
        assertEquals(Map.of("ba", "ab"), configured.getJdbcMapping());
        assertEquals("ba", ModelCacheUtil.getModelFabric(AnnotatedThing.class).getAttrMapping().get("ab"));

        // The holder uses this same cfg object, so the change takes effect. Building the fabric
        // for ModelFabricTest, not requested before in this test, then fails to load the strategy
        // class.
        cfg.setModelMapStrategy("no.such.Strategy");
        assertThrows(HORMException.class, () -> ModelCacheUtil.getModelFabric(getClass()));
    }

    static class BadVersion {
        @Version
        private String version;
    }

    /** The lock is off by default, rejects a version of another type, and needs a value to update. */
    @Test
    void optimisticLockRules() {
        // With the default config the lock is off, so parsing an insert returns null.
        assertNull(OptimisticLockWrapper.parseOptimisticLockInsert(Member.of(1, "a", 1)));
        OrmConfig cfg = new OrmConfig();
        cfg.setOptimisticLockEnable(true);
        OrmConfigHolder.init(null, cfg);
        assertEquals(1, OptimisticLockWrapper.parseOptimisticLockInsert(Member.of(1, "a", 1)).getInitVersionValue());
        Member m = Member.of(1, "a", 1);
        m.setVersion(4);
        // An update with version 4 writes 5. With no version set the update is rejected, and a
        // String @Version fails even on insert.
        assertEquals(5, OptimisticLockWrapper.parseOptimisticLockUpdate(m).getNewVersionValue());
        assertThrows(HORMException.class, () -> OptimisticLockWrapper.parseOptimisticLockUpdate(Member.of(1, "a", 1)));
        assertThrows(HORMException.class, () -> OptimisticLockWrapper.parseOptimisticLockInsert(new BadVersion()));
    }
}
