/*
 * Closes a DataSource and reports through the returned boolean whether it did so.
 */
package cn.bravelix.horm.core.datasource;

import javax.sql.DataSource;

/**
 * 数据源关闭器
 */
public interface DataSourceShutter {
    boolean close(DataSource dataSource);
}
