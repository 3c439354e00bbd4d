/*
 * Bean bound from one list item under multids. It holds one datasource's name, connection
 * settings, pool type, pool settings and primary flag, and stores them without checking.
 */
package cn.bravelix.horm.spring.config;

import java.util.Map;

/**
 * One entry of horm.config.datasource.multids. With Spring DataSources the name is also the bean
 * name of the DataSource.
 */
public class SingleDataSourceConfig {

	private String name;
	private String dbtype;
	private String driver;
	private String url;
	private String username;
	private String password;
	private String pooltype;
	/**
	 * Pool settings kept as a raw map, keyed as written in the configuration; null when absent.
	 */
	private Map<String, Object> poolConfig;
	/**
	 * Boxed Boolean, so an entry that omits primary stays null, which is distinct from an explicit
	 * false.
	 */
	private Boolean primary;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPooltype() {
		return pooltype;
	}

	public void setPooltype(String pooltype) {
		this.pooltype = pooltype;
	}

	public Map<String, Object> getPoolConfig() {
		return poolConfig;
	}

	public void setPoolConfig(Map<String, Object> poolConfig) {
		this.poolConfig = poolConfig;
	}

	public Boolean getPrimary() {
		return primary;
	}

	public void setPrimary(Boolean primary) {
		this.primary = primary;
	}
}
