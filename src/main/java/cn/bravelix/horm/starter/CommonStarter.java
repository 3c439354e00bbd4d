/*
 * Boots the ORM without Spring from a properties source: h-orm.properties by default, another
 * resource path, or a given Properties object. start() parses the settings into an OrmConfig and a
 * list of data sources, publishes the config through OrmConfigHolder, builds one SqlClient per
 * data source and registers each with DynamicClient, then stores per-data-source SpecificConfig
 * values in SpecificConfigHolder. Every lookup goes through one DbPropertiesReader, so environment
 * variables and JVM system properties can override the file key by key. The flag
 * horm.config.datasource.multiple chooses between one data source with keys prefixed default- and
 * an indexed multids[n] list.
 */
package cn.bravelix.horm.starter;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.ServiceEnvironment;
import cn.bravelix.horm.config.specific.SpecificConfig;
import cn.bravelix.horm.config.specific.SpecificConfigHolder;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.pool.DataSourceWrapperFactory;
import cn.bravelix.horm.resource.io.Resources;
import cn.bravelix.horm.util.ExceptionCatcher;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.RelaxedPropertyResolver;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * hormer 无spring 快速启动
 */
public class CommonStarter{

    public final static String CONFIG_FILE = "h-orm.properties";

    /**
     * Prefix used to find indexed data-source keys among the raw file keys; the number after it is
     * read by getMultiDataSourceIndex.
     */
    private static final String MULTI_DATASOURCE_PREFIX = "horm.config.datasource.multids[";

    /**
     * Filled with an index, e.g. 0 gives "horm.config.datasource.multids[0].", then extended to
     * keys such as ...multids[0].url.
     */
    private static final String MULTI_DATASOURCE_KEY_TEMPLATE ="horm.config.datasource.multids[%d].";

    private static final String MULTI_DATASOURCE_SPECIFIC_CONFIG_TEMPLATE ="horm.config.datasource.multids[%d].specific-config.";

    /**
     * Resource path loaded by the String constructor; it stays CONFIG_FILE when null or an empty
     * string is passed.
     */
    private String config = CONFIG_FILE;

    /**
     * Shared by every lookup; it caches each found value, so later reads of the same key return
     * the first value found.
     */
    private final DbPropertiesReader dbPropertiesReader;

    private final SqlClientInitializor sqlClientInitializor = new DefaultSqlClientInitializor();

    public CommonStarter(){
        // The cast selects the String constructor, so the default file is loaded.
        this((String) null);
    }

    public CommonStarter(String config){
        if (config != null && !config.isEmpty()) {
            this.config = config;
        }
        // Must run after the config field is settled, since initProperties reads it.
        Properties p = initProperties();
        dbPropertiesReader = new DbPropertiesReader(p);
    }

    /**
     * The given properties act as the file layer; no resource is loaded and the config field is
     * not used.
     */
    public CommonStarter(Properties p){
        dbPropertiesReader = new DbPropertiesReader(p);
    }

    private Properties initProperties(){
        try {
            return Resources.getResourceAsProperties(this.config);
        } catch (IOException e) {
            GLog.error("初始化异常", e);
            // The IOException is wrapped in an unchecked HORMException, so construction fails
            // instead of leaving a reader without properties.
            throw new HORMException("初始化异常", e);
        }
    }

    public void start(){
        // Tuple index 0 holds the OrmConfig and index 1 the data-source list, in the order
        // parseProperties builds them.
        Tuple t = parseProperties();
        OrmConfig ormConfig = (OrmConfig) t.getObject(0);
        OrmConfigHolder.init(ServiceEnvironment.NORMAL,ormConfig);
        List<NamedDataSource> dataSourceList = (List<NamedDataSource>) t.getObject(1);
        // A null return marks single-data-source mode; otherwise it is the name of the data source
        // chosen as default, which the next step needs so it can store that source's specific
        // config under the default name too.
        String defaultDatasourceName = initSqlClient(dataSourceList,ormConfig);
        loadDataSourceSpecificConfig(OrmConfigHolder.getOrmConfig(), defaultDatasourceName);
    }

    private void loadDataSourceSpecificConfig(OrmConfig ormConfig, String defaultDatasourceName){
        Map<String,SpecificConfig> dsSpecificConfigMap = new HashMap<>();
        if (defaultDatasourceName == null) {
            //for datasource single
            SpecificConfig c = new SpecificConfig();
            c.setSqlStatOpen(ormConfig.isSqlStatOpen());
            c.setSqlClientInterceptorEnable(true);
            dsSpecificConfigMap.put(DynamicClient.DEFAULT_DATASOURCE_NAME, c);
        }else {
            //for multiple datasource
            int count = getMultiDataSourceCount();
            for (int i = 0; i < count; i++) {
                String keyPrefix = String.format(MULTI_DATASOURCE_KEY_TEMPLATE, i);
                String specificConfigKey = String.format(MULTI_DATASOURCE_SPECIFIC_CONFIG_TEMPLATE, i);
                String name = getProperty(keyPrefix+"name");
                SpecificConfig dsSpecificConfig = loadOneDataSourceSpecificConfig(ormConfig,specificConfigKey);
                dsSpecificConfigMap.put(name,dsSpecificConfig);
                // Example: with multids[0].name=a and multids[1].name=b marked primary, the map
                // holds a, b and the default name, the last sharing b's object.
                if (defaultDatasourceName.equals(name)) {
                    dsSpecificConfigMap.put(DynamicClient.DEFAULT_DATASOURCE_NAME, dsSpecificConfig);
                }
            }
        }
        if (!dsSpecificConfigMap.isEmpty()){
            SpecificConfigHolder.init(ormConfig,dsSpecificConfigMap);
        }
    }

    /**
     * Starts from the global flags, then reads the per-source keys, which default to "true";
     * Boolean.valueOf gives false for any text other than true (ignoring case), so the final flags
     * come from these keys rather than from the global values set first.
     */
    private SpecificConfig loadOneDataSourceSpecificConfig(OrmConfig ormConfig,String specificConfigKey){
        SpecificConfig c = new SpecificConfig();
        c.setSqlStatOpen(ormConfig.isSqlStatOpen());
        c.setSqlClientInterceptorEnable(true);

        String sqlStatOpen = getProperty(specificConfigKey+"sql-stat-open","true");
        c.setSqlStatOpen(ExceptionCatcher.call(()->Boolean.valueOf(sqlStatOpen)));

        String sqlClientInterceptorEnable = getProperty(specificConfigKey+"sql-client-interceptor-enable","true");
        c.setSqlClientInterceptorEnable(ExceptionCatcher.call(()->Boolean.valueOf(sqlClientInterceptorEnable)));

        return c;
    }

    /**
     * Data source plus a primary flag; initSqlClient casts to this type in multi mode, which works
     * because checkAndGetMultiNamedDataSource wraps every entry.
     */
    public static class NamedDataSourcePrimary extends NamedDataSource{
        private boolean primary = false;

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }
    }

    private String initSqlClient(List<NamedDataSource> dataSourceList, OrmConfig ormConfig){
        // A null or empty list stops start with HORMException before anything is registered.
        if (dataSourceList == null || dataSourceList.isEmpty()) {
            throw new HORMException("数据源信息丢失");
        }
        // Single mode registers the only entry; checkAndGetOneNamedDataSource already named it
        // with the default name.
        if (!isMultiple()) {//single datasource
            DynamicClient.register(initOneSqlClient(dataSourceList.get(0),ormConfig));
            return null;
        }
        List<NamedDataSourcePrimary> transferdNdsp = new ArrayList<>();
        int primaryMult = 0;
        NamedDataSourcePrimary primaryed = null;
        //for multi datasource
        for (NamedDataSource namedDataSource : dataSourceList) {
            NamedDataSourcePrimary ndsp = (NamedDataSourcePrimary)namedDataSource;
            if (ndsp.isPrimary()) {
                primaryed = ndsp;
                primaryMult++;
            }
            // Checked inside the loop, so the error is raised as soon as a second primary is seen.
            if (primaryMult > 1) {
                throw new HORMException("primary datasource should be only one!");
            }
            transferdNdsp.add(ndsp);
        }
        NamedDataSourcePrimary primaryJumpQueue = null;
        //if no set primary,take default queue be primary
        if (primaryed == null) {
            // With no primary flag set, the first configured entry (index 0) becomes the default.
            primaryed = transferdNdsp.get(0);
        }
        // The default client is an extra registration: a copy of the primary's DataSource and
        // DbType under DynamicClient.DEFAULT_DATASOURCE_NAME, so the primary is reachable under
        // both names. Example: [a, b primary] registers a, b and a default sharing b's DataSource,
        // and returns "b".
        primaryJumpQueue = new NamedDataSourcePrimary();
        primaryJumpQueue.setDataSource(primaryed.getDataSource());
        primaryJumpQueue.setDataSourceName(DynamicClient.DEFAULT_DATASOURCE_NAME);
        primaryJumpQueue.setDbType(primaryed.getDbType());
        primaryJumpQueue.setPrimary(true);
        GLog.info("default SqlClient --> [" + primaryed.getDataSourceName()+"]");
        transferdNdsp.add(primaryJumpQueue);
        transferdNdsp.forEach(ndsp->{
            DynamicClient.register(initOneSqlClient(ndsp,ormConfig));
        });

        return primaryed.getDataSourceName();
    }

    private SqlClient initOneSqlClient(NamedDataSource signleNamedDataSource, OrmConfig ormConfig){
        // Each call builds a new client, so the primary's copy gets its own client over the same
        // DataSource.
        return sqlClientInitializor.initSqlClient(signleNamedDataSource,ormConfig);
    }

    /**
     * The data-source checks run before the app settings are read, so a missing url, driver or
     * dbtype fails first.
     */
    private Tuple parseProperties(){
        List<NamedDataSource> dataSourceList = new ArrayList<>();
        OrmConfig ormConfig = new OrmConfig();
        boolean multiple = this.isMultiple();
        //parseSqlPathDbtype
        boolean isParseSqlPathDbtype = this.isParseSqlPathDbtype();
        ormConfig.setParseSqlPathDbtype(isParseSqlPathDbtype);

        if (!multiple) {
            dataSourceList.add(checkAndGetSingleNamedDataSource());
        }else {
            dataSourceList.addAll(checkAndGetMultiNamedDataSource());
        }
        setAppConfigs(ormConfig);
        return Tuple.apply(ormConfig,dataSourceList);
    }

    /**
     * Boolean flags default to false and text settings to null; blank postfixes and class names
     * leave whatever OrmConfig already holds, and class names are trimmed.
     */
    private void setAppConfigs(OrmConfig ormConfig) {
        //cache-model-on-start
        boolean cacheModelOnStart = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.cache-model-on-start","false")));
        ormConfig.setCacheModelOnStart(cacheModelOnStart);

        //command-scan-package
        String commandScanPackage = getProperty("horm.config.command-scan-package");
        ormConfig.setCommandScanPackage(commandScanPackage);

        //debug
        boolean debug = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.debug","false")));
        ormConfig.setDebug(debug);

        //cache-key-md5
        boolean cacheKeyMd5 = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.cache-key-md5","false")));
        ormConfig.setCacheKeyMd5(cacheKeyMd5);

        //model-map-strategy
        String modelMapStrategy = getProperty("horm.config.model-map-strategy");
        ormConfig.setModelMapStrategy(modelMapStrategy);

        //model-scan-package
        String modelScanPackage = getProperty("horm.config.model-scan-package");
        ormConfig.setModelScanPackage(modelScanPackage);

        //mapper-scan-package
        String mapperScanPackage = getProperty("horm.config.mapper-scan-package");
        ormConfig.setMapperScanPackage(mapperScanPackage);

        //mapper-postfix
        String mapperPostfix = getProperty("horm.config.mapper-postfix");
        if (!StrKit.isBlank(mapperPostfix)) {
            ormConfig.setMapperPostfix(mapperPostfix);
        }
        //case-sensitive
        boolean caseSensitive = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.case-sensitive","false")));
        ormConfig.setCaseSensitive(caseSensitive);

        //print-sql-use-time
        boolean printSqlUseTime = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.print-sql-use-time","false")));
        ormConfig.setPrintSqlUseTime(printSqlUseTime);

        //optimistic-lock-enable
        boolean optimisticLockEnable = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.optimistic-lock-enable","false")));
        ormConfig.setOptimisticLockEnable(optimisticLockEnable);

        //sql-postfix
        String sqlPostfix = getProperty("horm.config.sql-postfix");
        if (!StrKit.isBlank(sqlPostfix)) {
            ormConfig.setSqlPostfix(sqlPostfix);
        }

        //transaction-isolation
        int transactionIsolation = ExceptionCatcher.call(()->Integer.valueOf(getProperty("horm.config.transaction-isolation",String.valueOf(Connection.TRANSACTION_READ_COMMITTED))));
        ormConfig.setTransactionIsolation(transactionIsolation);

        //sql-stat-open
        boolean sqlStatOpen = ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.sql-stat-open","false")));
        ormConfig.setSqlStatOpen(sqlStatOpen);

        //sql-execute-time-threshold
        String sqlExecuteTimeThresholdStr = getProperty("horm.config.sql-execute-time-threshold",String.valueOf(3000L));
        long sqlExecuteTimeThreshold = ExceptionCatcher.call(()->Long.valueOf(sqlExecuteTimeThresholdStr));
        ormConfig.setSqlExecuteTimeThreshold(sqlExecuteTimeThreshold);

        //interceptor-class
        String interceptorClass = getProperty("horm.config.interceptor-class");
        if (!StrKit.isBlank(interceptorClass)) {
            ormConfig.setInterceptorClass(interceptorClass.trim());
        }
        //mapper-interceptor-class
        String mapperInterceptorClass = getProperty("horm.config.mapper-interceptor-class");
        if (!StrKit.isBlank(mapperInterceptorClass)) {
            ormConfig.setMapperInterceptorClass(mapperInterceptorClass.trim());
        }
        //command-interceptor-class
        String commandInterceptorClass = getProperty("horm.config.command-interceptor-class");
        if (!StrKit.isBlank(commandInterceptorClass)) {
            ormConfig.setCommandInterceptorClass(commandInterceptorClass.trim());
        }
        //function-class
        String functionClass = getProperty("horm.config.function-class");
        if (!StrKit.isBlank(functionClass)) {
            ormConfig.setFunctionClass(functionClass.trim());
        }

    }

    /**
     * Walks indices 0 to count-1, so every index up to the highest must be complete: with only
     * multids[0] and multids[2] keys, index 1 has no url and checkAndGetOneNamedDataSource throws.
     */
    private List<NamedDataSource> checkAndGetMultiNamedDataSource(){
        Set<String> nameUnique = new HashSet<>(8);

        List<NamedDataSource> dsList = new ArrayList<>();
        int count = getMultiDataSourceCount();
        for (int i = 0; i < count; i++) {
            String keyPrefix = String.format(MULTI_DATASOURCE_KEY_TEMPLATE, i);
            NamedDataSource nds = checkAndGetOneNamedDataSource(keyPrefix);
            // Names must be distinct; a repeat throws before the entry is added.
            if (nameUnique.contains(nds.getDataSourceName())) {
                throw new HORMException("datasource name should be unique");
            }
            nameUnique.add(nds.getDataSourceName());
            //primary
            String primaryKey = keyPrefix+"primary";
            boolean isPrimary = ExceptionCatcher.call(()->Boolean.valueOf(getProperty(primaryKey,"false")));

            NamedDataSourcePrimary ndsp = toNamedDataSourcePrimary(nds,isPrimary);
            dsList.add(ndsp);
        }
        return dsList;
    }

    private NamedDataSourcePrimary toNamedDataSourcePrimary(NamedDataSource nds, boolean isPrimary){
        NamedDataSourcePrimary ndsp = new NamedDataSourcePrimary();
        ndsp.setDataSource(nds.getDataSource());
        ndsp.setDataSourceName(nds.getDataSourceName());
        ndsp.setDbType(nds.getDbType());
        ndsp.setPrimary(isPrimary);
        return ndsp;
    }

    /**
     * url, driver and dbtype are required, and blank values throw HORMException; pooltype,
     * username, password and name may be absent and go in as null.
     */
    private NamedDataSource checkAndGetOneNamedDataSource(String prifix){
        boolean isMultiple = this.isMultiple();
        String url = checkAndGetProperty(prifix+"url");
        String driver = checkAndGetProperty(prifix+"driver");
        String dbtype = checkAndGetProperty(prifix+"dbtype");
        DbType dbTypeEnum = DbType.getDbType(dbtype);
        GLog.debug("Use DbType:{}",dbTypeEnum.getValue());

        String pooltype = getProperty(prifix+"pooltype");
        String username = getProperty(prifix+"username");
        String password = getProperty(prifix+"password");
        String name = getProperty(prifix+"name");

        Map<String,Object> dsMap = new HashMap<>();
        dsMap.put("dbtype", dbtype);
        dsMap.put("pooltype", pooltype);
        // In single mode the name key is ignored and the default name is used, so initSqlClient
        // can register it directly.
        dsMap.put("name", (isMultiple)?name:DynamicClient.DEFAULT_DATASOURCE_NAME);
        dsMap.put("url", url);
        dsMap.put("driver", driver);
        dsMap.put("username", username);
        dsMap.put("password", password);

        // Pool settings under <prefix>pool-config. are read from the original properties by
        // RelaxedPropertyResolver, so environment and JVM overrides do not apply to them.
        String extConfigKey = prifix+"pool-config";
        Map<String,Object> extConfig = parseExtConfig(extConfigKey);
        return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
    }

    private boolean isParseSqlPathDbtype(){
        return ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.parse-sql-path-dbtype","false")));
    }

    private boolean isMultiple(){
        return ExceptionCatcher.call(()->Boolean.valueOf(getProperty("horm.config.datasource.multiple","false")));
    }

    /**
     * Scans only the raw file keys, not environment or JVM values, and returns the highest index
     * plus one. Example: keys multids[0].url and multids[2].url give max 2 and count 3. With no
     * indexed key it throws.
     */
    private int getMultiDataSourceCount(){
        int max = -1;
        Set<Object> keySet = this.dbPropertiesReader.getOriginalProperties().keySet();
        for (Object keyObj : keySet) {
            String key = keyObj.toString();
            if (key.startsWith(MULTI_DATASOURCE_PREFIX)) {
                int index = getMultiDataSourceIndex(key);
                if (index > max) {
                    max = index;
                }
            }
        }

        if (max < 0) {
            throw new HORMException("invalid multi datasource config");
        }

        return max+1;
    }

    /**
     * Strips the prefix and reads the text up to the first ']': "multids[ 3 ].url" gives " 3 ",
     * trimmed to 3. An empty index or a missing ']' throws HORMException; non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getMultiDataSourceIndex(String key){
        String keyReplaced = key.replace(MULTI_DATASOURCE_PREFIX, "");
        int index = keyReplaced.indexOf(']');
        if (index < 1) {
            throw new HORMException("invalid multi datasource config");
        }
        String digitStr = keyReplaced.substring(0, index).trim();
        return Integer.parseInt(digitStr);
    }

    private NamedDataSource checkAndGetSingleNamedDataSource(){
        // Single-mode keys are this prefix followed by the field, e.g.
        // horm.config.datasource.default-url.
        return checkAndGetOneNamedDataSource("horm.config.datasource.default-");
    }

    private Map<String, Object> parseExtConfig(String prefix) {
        return new RelaxedPropertyResolver(this.dbPropertiesReader.getOriginalProperties(),prefix).toMap();
    }

    /**
     * Rejects blank values as well as absent ones.
     */
    private String checkAndGetProperty(String key){
        String v = getProperty(key);
        if (StrKit.isBlank(v))
            throw new HORMException("["+key+"]未设置值");
        return v;
    }

    /**
     * The default applies only when no source holds the key; a present but empty value is returned
     * as is.
     */
    private String getProperty(String key, String defaultValue){
        String v = getProperty(key);
        if (v == null) {
            v = defaultValue;
        }
        return v;
    }

    private String getProperty(String key) {
        return this.dbPropertiesReader.getProperty(key);
    }
}
