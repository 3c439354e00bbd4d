/*
 * Runs command and mapper proxies against two datasources configured by PROPERTIES. start()
 * creates the users table on the default datasource and on ds2, and adds three rows with ids 1 to
 * 3 on the default. The tests then share that data. One of them changes ann's age from 30 to 31,
 * which no other check depends on.
 */
package cn.bravelix.horm.proxy;

import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.proxy.command.CommandContainer;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Resource;
import cn.bravelix.horm.proxy.it.DynamicCommand;
import cn.bravelix.horm.proxy.it.User;
import cn.bravelix.horm.proxy.it.UserCommand;
import cn.bravelix.horm.proxy.it.UserMapper;
import cn.bravelix.horm.proxy.it.WhereCommand;
import cn.bravelix.horm.starter.CommonStarter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProxyTest {
    /**
     * Also read by InterceptorTest, which starts the library from the same settings in its own
     * class loader.
     */
    static final String PROPERTIES = "cn/bravelix/horm/proxy/h-orm-proxy.properties";

    static UserCommand users;

    @BeforeAll
    static void start() {
        new CommonStarter(PROPERTIES).start();
        users = CommandContainer.getCommand(UserCommand.class);
        // A null datasource means the default one, the same one that users.db(null) reports below.
        users.create(null);
        users.create("ds2");
        // add returns the generated key and addRow the update count; the third insert gets key 3.
        assertEquals(1L, users.add("ann", 30));
        assertEquals(1, users.addRow(Map.of("name", "bob", "age", 40)));
        assertEquals(3L, users.add("cid", 50));
    }

    @Test
    void commandQueriesAndUpdates() {
        assertEquals(3L, users.count());
        assertEquals(List.of("ann", "bob", "cid"), users.names());
        List<User> all = users.all();
        assertEquals("bob", all.get(1).getName());
        assertEquals(40, all.get(1).getAge());
        assertEquals("cid", users.one(3L).getName());
        assertNull(users.one(9L));
        assertEquals(50, ((Number) users.byName("cid").get("age")).intValue());
        // A null age drops the filter, so all three rows come back. With 35, only bob at 40 and
        // cid at 50 do.
        assertEquals(3, users.olderThan(null).size());
        List<Record> older = users.olderThan(35);
        assertEquals(2, older.size());
        assertEquals("bob", older.get(0).get("name"));

        // Page 2 of size 2 over three rows holds only cid, while the total still counts all three.
        Page<User> page = users.page(2, 2);
        assertEquals(3, page.getTotalRow());
        assertEquals("cid", page.getList().get(0).getName());

        assertEquals(1, users.setAge(new User("ann", 31)));
        assertEquals(31, users.one(1L).getAge());
        // An update that matches no name reports 0 rather than failing.
        assertEquals(0, users.setAge(new User("nobody", 1)));
    }

    @Test
    void pageParametersComeFromABeanOrAMap() {
        // The Filter gives age 35, page 1 and size 1, so of the two older rows bob comes first.
        Page<Record> fromBean = users.pageOlder(new UserCommand.Filter(35, 1, 1));
        assertEquals(2, fromBean.getTotalRow());
        assertEquals(1, fromBean.getList().size());
        assertEquals("bob", fromBean.getList().get(0).get("name"));
        // The map supplies the same names, and page 2 of size 1 holds cid.
        Page<User> fromMap = users.pageOlder(Map.of("age", 35, "pageNumber", 2, "pageSize", 1));
        assertEquals("cid", fromMap.getList().get(0).getName());
    }

    @Test
    void datasourceOfACommand() {
        WhereCommand where = CommandContainer.getCommand(WhereCommand.class);
        // The command-level ds2 applies to db(), and dbOfResource's own ds1 overrides it. A
        // @Datasource argument picks the datasource, and a null argument falls back to ds2.
        assertEquals("PROXY2", where.db());
        assertEquals("PROXY1", where.dbOfResource());
        assertEquals("PROXY1", where.dbOn("ds1"));
        assertEquals("PROXY2", where.dbOn(null));
        assertEquals("PROXY2", users.db("ds2"));
        assertEquals("PROXY1", users.db(null));
        // the default provider gives the default datasource, over @Command(datasource = "ds2")
        assertEquals("PROXY1", CommandContainer.getCommand(DynamicCommand.class).db());
        // An unknown datasource name fails with that name in the message.
        HORMException e = assertThrows(HORMException.class, () -> users.db("nope"));
        assertTrue(e.getMessage().contains("nope"));
    }

    @Test
    void mapperOnTheDatasourceOfItsFile() {
        UserMapper mapper = ProxyObjectRegistry.INSTANCE.getMapper(UserMapper.class);
        assertEquals("PROXY2", mapper.db());
        mapper.create();
        // The keys of the two inserts differ by one.
        long id = mapper.add(new User("dan", 20));
        long id2 = mapper.add(new User("eve", 25));
        assertEquals(id + 1, id2);
        assertEquals(1, mapper.rename(id, "dave"));
        assertEquals("dave", mapper.one(id).getName());
        assertEquals("eve", mapper.one(id2 + 5).getName());
        assertEquals(25, ((Number) mapper.oneRecord(id2).get("age")).intValue());
        assertEquals(List.of(id, id2), mapper.ids());
        assertEquals("dave", mapper.all().get(0).getName());
        // The same method name with paging parameters returns a Page; page 2 of size 1 holds eve.
        assertEquals("eve", mapper.all(2, 1).getList().get(0).getName());
        assertEquals("eve", mapper.records().get(1).get("name"));
        assertEquals("eve", mapper.page(2, 1).getList().get(0).getName());
        assertEquals(2, mapper.pageRecords(1, 1).getTotalRow());
        assertEquals(1, mapper.remove(id));
        assertEquals(List.of(id2), mapper.ids());

        // missing() has no statement to run, so the call fails and the message names the method.
        HORMException e = assertThrows(HORMException.class, mapper::missing);
        assertTrue(e.getMessage().contains("missing"));
    }

    @Command
    interface Rows {
        @Resource(nativeSql = "select * from users")
        List<Map<String, Object>> rows();
    }

    @Test
    void aGenericElementTypeGivesItsClass() throws Exception {
        // The element type of List<Map<String, Object>> resolves to the raw class Map.
        assertEquals(Map.class, CommandMethodMetadata.get(Rows.class, Rows.class.getMethod("rows")).getTruelyReturnType());
    }

    @Test
    void aProxyAnswersObjectMethodsItself() {
        // Each getCommand call gives a distinct proxy. equals compares identity, so the set keeps
        // users once and other once.
        UserCommand other = CommandContainer.getCommand(UserCommand.class);
        assertTrue(users.toString().contains(UserCommand.class.getName()));
        assertEquals(users, users);
        assertNotEquals(users, other);
        Set<Object> beans = new HashSet<>(List.of(users, other, users));
        assertEquals(2, beans.size());
        assertTrue(beans.contains(other));
    }
}
