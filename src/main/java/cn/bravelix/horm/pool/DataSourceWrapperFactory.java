/*
 * Checks the requested pool type, copies the extra pool properties under HikariCP's camelCase
 * keys, builds a HikariDataSource from them plus the url, driver and credentials, and wraps it in
 * a NamedDataSource with the datasource's name and database type. A runtime failure while building
 * the pool comes back as a HORMException that names the url.
 */
package cn.bravelix.horm.pool;

import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.util.StrKit;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.Properties;

/**
 * Builds the connection pool of one datasource.
 */
public final class DataSourceWrapperFactory {

    private DataSourceWrapperFactory() {
    }

    /**
     * dsMap holds dbtype, pooltype, name, url, driver, username and password; extConfig the pool's
     * own properties (camelCase or kebab-case names, e.g. maximumPoolSize or maximum-pool-size).
     * A blank pooltype or "hikari" gives a HikariCP pool; no other pool is supported.
     */
    public static NamedDataSource buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        String pooltype = (String) dsMap.get("pooltype");
        // Case and surrounding spaces are ignored here, so " Hikari " is accepted.
        if (!StrKit.isBlank(pooltype) && !"hikari".equalsIgnoreCase(pooltype.trim())) {
            throw new HORMException("unsupported pooltype: " + pooltype);
        }
        Properties props = new Properties();
        if (extConfig != null) {
            // Each value goes in as String.valueOf of itself, so a number 10 becomes "10" and a
            // null value becomes "null".
            extConfig.forEach((k, v) -> props.put(toCamelCase(k), String.valueOf(v)));
        }
        NamedDataSource nds = new NamedDataSource();
        try {
            // The properties are applied first, so the dsMap values set next replace any jdbcUrl,
            // driverClassName, username or password given in extConfig.
            HikariConfig config = new HikariConfig(props);
            config.setJdbcUrl((String) dsMap.get("url"));
            config.setDriverClassName((String) dsMap.get("driver"));
            config.setUsername((String) dsMap.get("username"));
            config.setPassword((String) dsMap.get("password"));
            nds.setDataSource(new HikariDataSource(config));
        } catch (RuntimeException e) {
            throw new HORMException("datasource init error: " + dsMap.get("url") + " " + e.getMessage(), e);
        }
        nds.setDataSourceName((String) dsMap.get("name"));
        nds.setDbType(DbType.getDbType((String) dsMap.get("dbtype")));
        return nds;
    }

    /**
     * Drops each hyphen and upper-cases the next character: maximum-pool-size gives
     * maximumPoolSize, a camelCase key passes unchanged, and a--b gives aB.
     */
    private static String toCamelCase(String key) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : key.trim().toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
