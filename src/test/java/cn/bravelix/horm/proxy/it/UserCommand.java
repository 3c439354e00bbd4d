/*
 * Command interface of the proxy tests. Each method's @Resource holds inline SQL or a class-path
 * SQL file, uses #{name} for named parameters, and sets a statement kind. Parameters come from
 * @Param names, a @ParamBean's properties or a Map. The return type sets the shape of the result,
 * from a single value or bean up to a Page.
 */
package cn.bravelix.horm.proxy.it;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.proxy.annotation.PageNumber;
import cn.bravelix.horm.proxy.annotation.PageSize;
import cn.bravelix.horm.proxy.annotation.Param;
import cn.bravelix.horm.proxy.annotation.ParamBean;
import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Datasource;
import cn.bravelix.horm.proxy.command.annotation.Resource;
import cn.bravelix.horm.proxy.command.annotation.ResourceType;

import java.util.List;
import java.util.Map;

@Command
public interface UserCommand {
    /**
     * Class-path folder of the SQL files named below.
     */
    String SQL = "cn/bravelix/horm/proxy/sql/";

    @Resource(sql = SQL + "create.sql", resourceType = ResourceType.EXECUTE)
    void create(@Datasource String datasource);

    /**
     * insertForRetrieval makes the call return the generated key, which is 1 for the first row in
     * ProxyTest.
     */
    @Resource(nativeSql = "insert into users(name, age) values(#{name}, #{age})", resourceType = ResourceType.INSERT, insertForRetrieval = true)
    long add(@Param("name") String name, @Param("age") int age);

    /**
     * With no annotation, the map's keys name the parameters.
     */
    @Resource(sql = SQL + "add.sql", resourceType = ResourceType.INSERT)
    int addRow(Map<String, Object> row);

    @Resource(nativeSql = "update users set age = #{age} where name = #{name}", resourceType = ResourceType.UPDATE)
    int setAge(@ParamBean User user);

    @Resource(nativeSql = "select * from users order by id")
    List<User> all();

    @Resource(sql = SQL + "older.sql")
    List<Record> olderThan(@Param("age") Integer age);

    @Resource(nativeSql = "select name from users order by id")
    List<String> names();

    @Resource(nativeSql = "select * from users order by id")
    Page<User> page(@PageNumber Integer pageNumber, @PageSize Integer pageSize);

    /**
     * Both overloads run older.sql. Page number and size come from the bean's getPageNumber and
     * getPageSize, or from the map's pageNumber and pageSize keys.
     */
    @Resource(sql = SQL + "older.sql")
    Page<Record> pageOlder(@ParamBean Filter filter);

    @Resource(sql = SQL + "older.sql")
    Page<User> pageOlder(Map<String, Object> params);

    @Resource(nativeSql = "select * from users where id = #{id}")
    User one(@Param("id") long id);

    /**
     * by-name.sql is read as an Aviator script rather than in the default template syntax.
     */
    @Resource(sql = SQL + "by-name.sql", parseSqlType = ParseSqlType.AVIATOR)
    Record byName(@Param("name") String name);

    @Resource(nativeSql = "select count(*) from users")
    long count();

    /**
     * A null argument falls back to the default datasource; an unknown name throws.
     */
    @Resource(nativeSql = "select database()")
    String db(@Datasource String datasource);

    class Filter {
        private final Integer age;
        private final Integer pageNumber;
        private final Integer pageSize;

        public Filter(Integer age, Integer pageNumber, Integer pageSize) {
            this.age = age;
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
        }

        public Integer getAge() { return age; }
        public Integer getPageNumber() { return pageNumber; }
        public Integer getPageSize() { return pageSize; }
    }
}
