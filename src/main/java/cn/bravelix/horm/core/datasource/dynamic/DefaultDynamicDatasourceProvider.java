/*
 * Fallback provider that always returns the client's default data source name, whatever the
 * calling context.
 */
package cn.bravelix.horm.core.datasource.dynamic;

import cn.bravelix.horm.core.DynamicClient;

public class DefaultDynamicDatasourceProvider implements  DynamicDatasourceProvider {
    @Override
    public String getDatasource() {
        return DynamicClient.DEFAULT_DATASOURCE_NAME;
    }
}
