/*
 * Reports the data source name to use; create() obtains the implementation from SPIManager.
 */
package cn.bravelix.horm.core.datasource.dynamic;

public interface DynamicDatasourceProvider {

    public String getDatasource();

    public static DynamicDatasourceProvider create(){
        return SPIManager.getDynamicDatasourceProvider();
    }
}
