package cn.bravelix.horm.core.datasource.dynamic;

public class DefaultDynamicDatasourceProvider implements  DynamicDatasourceProvider {
    @Override
    public String getDatasource() {
        // The same fixed name is returned on every call, whatever the context.
        return "_DEFAULT_DS_NAME_FOR_HORM_";
    }
}
