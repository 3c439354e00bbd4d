package cn.bravelix.horm.config.specific;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of each datasource by name. A name with none (and every name under Spring, where
 * none are read) takes the global settings.
 */
public final class SpecificConfigHolder {

    private static volatile Map<String, SpecificConfig> specificConfigMap = new HashMap<>();

    private SpecificConfigHolder() {
    }

    public static void init(OrmConfig ormConfig, Map<String, SpecificConfig> configMap) {
        specificConfigMap = new HashMap<>(configMap);
    }

    public static SpecificConfig get(String dataSourceName) {
        SpecificConfig c = specificConfigMap.get(dataSourceName);
        if (c == null) {
            c = new SpecificConfig();
            c.setSqlStatOpen(OrmConfigHolder.getOrmConfig().isSqlStatOpen());
        }
        return c;
    }
}
