/*
 * Holds the bound horm.config.datasource section. Two flags choose between one datasource and
 * many, and whether the library or Spring builds them. A set of default-prefixed connection
 * settings describes the single case, and a list of per-datasource entries describes the multiple
 * case. The class only stores these values and checks none of them.
 */
package cn.bravelix.horm.spring.config;

import java.util.List;
import java.util.Map;

/**
 * horm.config.datasource.*: the default-* keys of a single datasource, or multids when multiple.
 */
public class DataSourceConfig {

	/**
	 * Defaults to false, so a section without this key is read as a single datasource.
	 */
	private boolean multiple = false;

	/**
	 * true: the library builds the pools itself; false: the DataSource beans of Spring are used
	 */
	private boolean useNative = false;

	/**
	 * Connection settings of the single datasource, bound from keys such as default-url; each
	 * stays null when its key is absent.
	 */
	private String defaultDbtype;
	private String defaultDriver;
	private String defaultUrl;
	private String defaultUsername;
	private String defaultPassword;
	private String defaultPooltype;
	/**
	 * Pool settings kept as a raw map, keyed as written under default-pool-config; null when
	 * absent.
	 */
	private Map<String, Object> defaultPoolConfig;

	/**
	 * Entries for the multiple case; null when the key is absent, so check for null before
	 * iterating.
	 */
	private List<SingleDataSourceConfig> multids;

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isUseNative() {
		return useNative;
	}

	public void setUseNative(boolean useNative) {
		this.useNative = useNative;
	}

	public String getDefaultDbtype() {
		return defaultDbtype;
	}

	public void setDefaultDbtype(String defaultDbtype) {
		this.defaultDbtype = defaultDbtype;
	}

	public String getDefaultDriver() {
		return defaultDriver;
	}

	public void setDefaultDriver(String defaultDriver) {
		this.defaultDriver = defaultDriver;
	}

	public String getDefaultUrl() {
		return defaultUrl;
	}

	public void setDefaultUrl(String defaultUrl) {
		this.defaultUrl = defaultUrl;
	}

	public String getDefaultUsername() {
		return defaultUsername;
	}

	public void setDefaultUsername(String defaultUsername) {
		this.defaultUsername = defaultUsername;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public String getDefaultPooltype() {
		return defaultPooltype;
	}

	public void setDefaultPooltype(String defaultPooltype) {
		this.defaultPooltype = defaultPooltype;
	}

	public Map<String, Object> getDefaultPoolConfig() {
		return defaultPoolConfig;
	}

	public void setDefaultPoolConfig(Map<String, Object> defaultPoolConfig) {
		this.defaultPoolConfig = defaultPoolConfig;
	}

	public List<SingleDataSourceConfig> getMultids() {
		return multids;
	}

	public void setMultids(List<SingleDataSourceConfig> multids) {
		this.multids = multids;
	}
}
