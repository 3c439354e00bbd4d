package cn.bravelix.horm.transaction.spring;

import cn.bravelix.horm.core.datasource.ConnectionProvider;
import cn.bravelix.horm.core.datasource.NamedDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Connections of a Spring DataSource taken through DataSourceUtils, so that statements join the
 * transaction Spring holds on the thread. Spring owns the DataSource and closes it.
 */
public class SpringDataSourceConnectionProvider implements ConnectionProvider {

	private final NamedDataSource namedDataSource;

	public SpringDataSourceConnectionProvider(NamedDataSource namedDataSource) {
		this.namedDataSource = namedDataSource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return DataSourceUtils.getConnection(namedDataSource.getDataSource());
	}

	@Override
	public void releaseConnection(Connection conn) throws SQLException {
		DataSourceUtils.releaseConnection(conn, namedDataSource.getDataSource());
	}

	@Override
	public String getDataSourceName() {
		return namedDataSource.getDataSourceName();
	}

	@Override
	public void close() {
	}
}
