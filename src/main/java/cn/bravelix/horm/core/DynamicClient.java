package cn.bravelix.horm.core;

import cn.bravelix.horm.exception.HORMException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The clients of all datasources, by datasource name.
 */
public final class DynamicClient {

    public static final String DEFAULT_DATASOURCE_NAME = "_DEFAULT_DS_NAME_FOR_HORM_";

    private static final Map<String, SqlClient> CLIENTS = Collections.synchronizedMap(new HashMap<>());

    private DynamicClient() {
    }

    /**
     * Puts the client under its datasource name, in place of any client there before.
     */
    public static void register(SqlClient client) {
        CLIENTS.put(client.getDataSourceName(), client);
    }

    public static SqlClient getClient(String dataSourceName) {
        SqlClient client = dataSourceName == null ? null : CLIENTS.get(dataSourceName);
        if (client == null) {
            throw new HORMException("no SqlClient for datasource: " + dataSourceName);
        }
        return client;
    }
}
