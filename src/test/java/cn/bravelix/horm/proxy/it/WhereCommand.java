/*
 * Three ways to pick the datasource of one query: the command's ds2, a resource-level ds1, and a
 * @Datasource argument that falls back to ds2 when null.
 */
package cn.bravelix.horm.proxy.it;

import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Datasource;
import cn.bravelix.horm.proxy.command.annotation.Resource;

@Command(datasource = "ds2")
public interface WhereCommand {
    @Resource(nativeSql = "select database()")
    String db();

    @Resource(nativeSql = "select database()", datasource = "ds1")
    String dbOfResource();

    @Resource(nativeSql = "select database()")
    String dbOn(@Datasource String datasource);

}
