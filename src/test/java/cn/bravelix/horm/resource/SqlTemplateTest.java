/*
 * Tests DefaultSqlParser on SQL templates in two syntaxes. The system syntax has #IF, #ELSE, #END,
 * #FUNC and #{..} placeholders; the Aviator syntax has scripts with foreach helpers and ?{..}
 * placeholders. parseSql returns a Pair of the SQL with ? marks and the Object[] of values in
 * order, while parseSqlPart returns text only. init() registers a user function through OrmConfig.
 */
package cn.bravelix.horm.resource;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.ServiceEnvironment;
import cn.bravelix.horm.dialect.EnumDbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.parse.DefaultSqlParser;
import cn.bravelix.horm.util.Pair;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlTemplateTest {

    private static final String DIR = "horm-test/resource/";
    /**
     * Built with a null database type. fileOfEachDatabase builds parsers for MySQL and Oracle to
     * pick a database's part of a file.
     */
    private static final DefaultSqlParser PARSER = new DefaultSqlParser(null);

    /** A user function named in function-class. */
    public static class HelloFunction extends AbstractFunction {
        @Override
        public String getName() {
            return "hello";
        }

        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
            return new AviatorString("hello " + FunctionUtils.getStringValue(arg, env));
        }
    }

    @BeforeAll
    static void init() {
        OrmConfig config = new OrmConfig();
        // The list mixes a class that cannot be loaded, the user function, and a class that is not
        // a function, with and without spaces. init still succeeds and hello() works, so the bad
        // entries do not stop registration.
        config.setFunctionClass("no.such.Function, " + HelloFunction.class.getName() + ",java.lang.String");
        OrmConfigHolder.init(ServiceEnvironment.NORMAL, config);
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Reads keys and values in alternation. An odd count throws
        // ArrayIndexOutOfBoundsException, and a null value is stored as null.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static void check(String sql, Object[] args, Pair pair) {
        // Runs of whitespace collapse to one space and the ends are trimmed, so the layout of a
        // template does not affect the comparison.
        assertEquals(sql, ((String) pair.getFirst()).replaceAll("\\s+", " ").trim());
        assertArrayEquals(args, (Object[]) pair.getSecond());
    }

    private static Pair system(String sql, Map<String, Object> params) {
        return PARSER.parseSql(sql, "system", params);
    }

    private static Pair aviator(String sql, Map<String, Object> params) {
        return PARSER.parseSql(sql, "aviator", params);
    }

    @Test
    void systemTemplateFile() {
        ClasspathSqlResource find = new ClasspathSqlResource(DIR + "find.sql", "system");
        // With id 7 the id condition is kept and orderCol is spliced as text into the ORDER BY.
        // When a name is given too, the name condition replaces the id condition.
        check("select * from user where 1=1 and id = ? order by name desc", new Object[]{7},
                PARSER.parseSql(find, params("id", 7, "orderCol", "name desc")));
        check("select * from user where 1=1 and name = ? order by id", new Object[]{"bob"},
                PARSER.parseSql(find, params("id", 7, "name", "bob", "orderCol", "id")));
        // a null or missing parameter reads as nil in a condition; a missing ${} gives nothing
        check("select * from user where 1=1 and 1=0 order by", new Object[]{},
                PARSER.parseSql(find, params("name", null)));
    }

    @Test
    void systemNestingAndFunc() {
        String sql = "S #IF(id == 7) B #IF(name != nil) C=#{name} #ELSE() C0 #END D #ELSE E #END T";
        // With id 7 and name bob both the outer and the inner #IF branch are taken, binding bob
        // once. Without a name the inner #ELSE() gives C0. With id 8 the outer #ELSE is taken,
        // which is written here without brackets.
        check("S B C=? D T", new Object[]{"bob"}, system(sql, params("id", 7, "name", "bob")));
        check("S B C0 D T", new Object[]{}, system(sql, params("id", 7)));
        check("S E T", new Object[]{}, system(sql, params("id", 8)));
        // brackets inside quotes do not close a tag; #{..} is no tag
        check("a like '%b)%' and x = ? and n = 8", new Object[]{"b)"},
                system("a like #FUNC(\"'%\" + name + \"%'\") #IF(name == 'b)') and x = #{name} #END"
                        + "and n = #FUNC(String.valueOf(id + 1))", params("id", 7, "name", "b)")));
    }

    @Test
    void fileOfEachDatabase() {
        Map<String, Object> n = params("n", 5);
        for (String type : new String[]{"system", "aviator"}) {
            // The system parse uses lim.sql and the Aviator parse uses one.sql; each file gives a
            // different statement for each database.
            String name = "system".equals(type) ? "lim.sql" : "one.sql";
            Pair mysql = new DefaultSqlParser(EnumDbType.MYSQL).parseSql(new ClasspathSqlResource(DIR + name, type), n);
            Pair oracle = new DefaultSqlParser(EnumDbType.ORACLE).parseSql(new ClasspathSqlResource(DIR + name, type), n);
            assertEquals(type.equals("system") ? "select * from user limit ?" : "select * from t_mysql where id = ?", mysql.getFirst());
            // For Oracle the row limit becomes a rownum condition, yet n = 5 is bound the same way
            // as for MySQL.
            assertEquals(type.equals("system") ? "select * from user where rownum <= ?" : "select * from t_oracle where id = ?", oracle.getFirst());
            assertArrayEquals(new Object[]{5}, (Object[]) oracle.getSecond());
        }
    }

    @Test
    void aviatorScripts() {
        ClasspathSqlResource ids = new ClasspathSqlResource(DIR + "ids.sql", "aviator");
        // A list of ids is inlined as (1,2,3) while name is bound as a parameter. A single value 4
        // gives (4), and with no name the name condition is dropped.
        check("select * from user where id in (1,2,3) and name = ?", new Object[]{"bob"},
                PARSER.parseSql(ids, params("ids", List.of(1, 2, 3), "name", "bob")));
        check("select * from user where id in (4)", new Object[]{}, PARSER.parseSql(ids, params("ids", 4)));
        // foreach_string quotes each code and doubles an inner quote, so o'k becomes 'o''k'. The
        // _with forms take an opening mark, a separator and a closing mark, and foreach's last
        // argument quotes even the numbers. x is absent, so is_null(x) adds ?{x}, which is bound
        // as null.
        check("c in ('a','o''k') and d in [1;2] and e in <'a'|'o''k'> and f in (\"1\",\"2\") and ?", new Object[]{null},
                aviator("'c in ' + foreach_string(codes) + ' and d in ' + foreach_number_with(ids, '[', ';', ']')"
                        + " + ' and e in ' + foreach_string_with(codes, '<', '|', '>')"
                        + " + ' and f in ' + foreach(ids, '(', ',', ')', '\"') + (is_null(x) ? ' and ?{x}' : '')",
                        params("codes", new String[]{"a", "o'k"}, "ids", new int[]{1, 2})));
        // placeholder() turns each ?{name} into ? and collects the values in order, 9 then bob.
        check("id = ? and name = ?", new Object[]{9, "bob"},
                aviator("placeholder('id = ?{id} and name = ?{name}')", params("id", 9, "name", "bob")));
    }

    @Test
    void userFunctionRegistered() {
        // hello is the name HelloFunction returns from getName, and init() registered it.
        assertEquals("hello bob", PARSER.parseSqlPart("hello(name)", "aviator", params("name", "bob")));
    }

    @Test
    void sqlParts() {
        // Returns text only: #{id} becomes ? without its value, and because id 2 > 1 the text
        // keeps "and b".
        assertEquals("a = ? and b", PARSER.parseSqlPart("a = #{id} #IF(id > 1)and b#END", "system", params("id", 2)));
        // An Aviator part leaves ?{name} unresolved and keeps its leading space, for the caller to
        // join into a larger statement.
        assertEquals(" and name = ?{name}",
                PARSER.parseSqlPart(new ClasspathSqlResource(DIR + "cond.sql", "aviator"), params("name", "x")));
    }

    @Test
    void errors() {
        Map<String, Object> p = params("id", 1);
        // An #IF without #END fails with some RuntimeException. An unclosed bracket, an unclosed
        // #{, a condition that is the number 1 rather than a boolean, none.sql under either parse
        // type, and the unknown parse type groovy all give HORMException.
        assertThrows(RuntimeException.class, () -> system("select #IF(id > 0) x", p));
        assertThrows(HORMException.class, () -> system("select #IF(id > 0 x #END", p));
        assertThrows(HORMException.class, () -> system("select #{id", p));
        assertThrows(HORMException.class, () -> system("select #IF(id) x #END", p));
        assertThrows(HORMException.class, () -> PARSER.parseSql(new ClasspathSqlResource(DIR + "none.sql", "system"), p));
        assertThrows(HORMException.class, () -> PARSER.parseSql(new ClasspathSqlResource(DIR + "none.sql", "aviator"), p));
        assertThrows(HORMException.class, () -> PARSER.parseSql("select 1", "groovy", p));
    }
}
