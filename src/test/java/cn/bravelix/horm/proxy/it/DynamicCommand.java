/*
 * Command set to ds2 and marked dynamic; ProxyTest shows that db() reports the default datasource
 * rather than ds2.
 */
package cn.bravelix.horm.proxy.it;

import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Resource;

@Command(datasource = "ds2", dynamic = true)
public interface DynamicCommand {
    @Resource(nativeSql = "select database()")
    String db();
}
