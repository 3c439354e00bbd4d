/*
 * Builds ORM clients for a Spring Boot setup whose DataSource objects are Spring beans looked up
 * in the ApplicationContext. create() publishes the boot config through OrmConfigHolder. It then
 * builds either one client from the single default bean or one client per multids entry, where
 * each entry's name serves both as bean name and as data source name. The isTransactionNative flag
 * decides the client class and the connection provider together. Both setters must be called
 * before create(), since every bean lookup uses the stored context.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.config.DataSourceConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.ServiceEnvironment;
import cn.bravelix.horm.config.SingleDataSourceConfig;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.OrmClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.core.datasource.ConnectionProvider;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.DialectFactory;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.transaction.jdbc.JdbcTransactionalConnectionProvider;
import cn.bravelix.horm.transaction.spring.SpringDataSourceConnectionProvider;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * springboot 方式整合spring的数据源
 */
class SqlClientInitBySpring {

    //整合配置
    private HORMBootConfig bootConfig;

    //spring 上下文
    private ApplicationContext applicationContext;

    public SqlClient create(){

        // 共享配置
        OrmConfigHolder.init(ServiceEnvironment.SPRINGBOOT, bootConfig);

        return parseSpringDatasource(bootConfig);
    }

    /**
     * Stores the context used for every DataSource bean lookup, and returns this for chaining.
     */
    public SqlClientInitBySpring setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        return this;
    }

    public SqlClientInitBySpring setBootConfig(HORMBootConfig bootConfig) {
        this.bootConfig = bootConfig;
        return this;
    }

    /**
     * 解析spring的数据源
     * @param bootConfig
     * @return
     */
    private SqlClient parseSpringDatasource(HORMBootConfig bootConfig){
        // isSingle throws when the datasource section is missing, so no client is built without
        // it.
        if (isSingle(bootConfig)){
            GLog.debug("初始化单数据源 ==>> By Spring");
            getSingleSqlClient(bootConfig);
        }else{
            GLog.debug("初始化多数据源 ==>> By Spring");
            getMultiSqlClient(bootConfig);
        }
        // The clients returned by the helpers are not used here; the caller gets whatever
        // SqlClient reports as its default once they are configured.
        return SqlClient.getDefaultClient();
    }

    /**
     * 初始化单数据源
     * @param bootConfig
     * @param dbtype
     * @return
     */
    private SqlClient getSingleSqlClient(HORMBootConfig bootConfig, String dbtype, String qualifier,String dataSourceName) {
        // The same dbtype string becomes an enum for the NamedDataSource and the parser, and is
        // passed as a string to DialectFactory for the dialect.
        DbType dbTypeEnum = DbType.getDbType(dbtype);

        DataSource dataSource = null;
        // A blank qualifier means lookup by type alone, which in Spring needs exactly one matching
        // DataSource bean; otherwise the qualifier is used as the bean name.
        if (StrKit.isBlank(qualifier)){
            dataSource = applicationContext.getBean(DataSource.class);
        }else{
            //多数据源
            dataSource = applicationContext.getBean(qualifier, DataSource.class);
        }

        if (dataSource == null){
            // The log message includes the qualifier only for the named-lookup case.
            GLog.error(StrKit.isBlank(qualifier)?"Default DataSource NOT FOUND":"DataSource NOT FOUND, qualifier:{}", qualifier);
            throw new HORMException("DataSource NOT FOUND");
        }

        NamedDataSource namedDataSource = new NamedDataSource();
        namedDataSource.setDataSource(dataSource);
        namedDataSource.setDbType(dbTypeEnum);
        namedDataSource.setDataSourceName(dataSourceName);

        // Client and connection provider are both chosen by isTransactionNative, so a
        // TransactionSupportOrmClient always gets the JDBC provider and a plain OrmClient gets the
        // Spring-backed one.
        OrmClient sqlClient = getSqlClient(bootConfig);
        sqlClient.setConnectionProvider(getConnectionProvider(bootConfig, namedDataSource));
        sqlClient.setDialect(DialectFactory.createDialect(dbtype));
        sqlClient.setSqlParser(getSqlParser(bootConfig, dbTypeEnum));

        return sqlClient;
    }

    /**
     * 初始化单个数据源
     * @param bootConfig
     * @param singleDataSourceConfig
     * @return
     */
    private SqlClient initOneDatasource(HORMBootConfig bootConfig, SingleDataSourceConfig singleDataSourceConfig){
        // The configured name is passed twice, as the Spring bean name to look up and as the data
        // source name, so each multids name must match a DataSource bean.
        return getSingleSqlClient(bootConfig,
                singleDataSourceConfig.getDbtype(),
                singleDataSourceConfig.getName(),
                singleDataSourceConfig.getName());
    }

    /**
     * 判断是单数据源还是多数据源
     * @param bootConfig
     * @return
     */
    private boolean isSingle(HORMBootConfig bootConfig){
        DataSourceConfig dataSourceConfig = bootConfig.getDatasource();

        if (dataSourceConfig==null){
            throw new HORMException("数据源配置丢失");
        }

        return !dataSourceConfig.isMultiple();
    }

    /**
     * 获取连接提供器
     * @param bootConfig
     * @param namedDataSource
     * @return
     */
    private ConnectionProvider getConnectionProvider(HORMBootConfig bootConfig, NamedDataSource namedDataSource) {
        return bootConfig.isTransactionNative()?new JdbcTransactionalConnectionProvider(namedDataSource): new SpringDataSourceConnectionProvider(namedDataSource);
    }

    /**
     * 获取SqlClient
     * @param bootConfig
     * @return
     */
    private OrmClient getSqlClient(HORMBootConfig bootConfig) {
        return bootConfig.isTransactionNative()?new TransactionSupportOrmClient():new OrmClient();
    }

    /**
     * 获取sqlParser
     * @param bootConfig
     * @param dbTypeEnum
     * @return
     */
    private SqlParser getSqlParser(HORMBootConfig bootConfig, DbType dbTypeEnum) {
        // Without isParseSqlPathDbtype, the parser receives null instead of the db type.
        return new SqlParser(bootConfig.isParseSqlPathDbtype()?dbTypeEnum:null);
    }

    /**
     * 获取单一客户端,这个时候多数据源等于单一数据源
     * @param bootConfig  启动配置
     * @return
     */
    private SqlClient getSingleSqlClient(HORMBootConfig bootConfig) {
        // A null qualifier forces lookup by type, and the resulting source is named
        // DynamicClient.DEFAULT_DATASOURCE_NAME.
        return getSingleSqlClient(bootConfig,
                bootConfig.getDatasource().getDefaultDbtype(),
                null,
                DynamicClient.DEFAULT_DATASOURCE_NAME);
    }

    /**
     * 获取多数据源客户端
     * @param bootConfig 启动配置
     */
    private SqlClient getMultiSqlClient(HORMBootConfig bootConfig) {

        //获取多数据源配置
        List<SingleDataSourceConfig> multids = bootConfig.getDatasource().getMultids();


        if (multids!=null && !multids.isEmpty()){
            //逐个解析每个数据源
            List<SqlClient> sqlClientList = new ArrayList<>();
            SqlClient defaultSqlClient = null;

            // Sources are built in list order, and the first failing bean lookup stops the loop
            // with an exception.
            for (SingleDataSourceConfig c: multids) {
                SqlClient sqlClientOne = initOneDatasource(bootConfig, c);
                sqlClientList.add(sqlClientOne);

                //如果当前数据源是主数据源
                if (c.getPrimary()!=null && c.getPrimary()){
                    // A later primary overwrites an earlier one, so flags [true, false, true] pick
                    // the third client; a null flag counts as false.
                    defaultSqlClient = sqlClientOne;
                }
            }

            // 主数据源不存在，则默认第一个做为主数据源
            if (defaultSqlClient == null){
                // With no primary, the first configured source is chosen; this path builds no
                // extra default-name client.
                defaultSqlClient = sqlClientList.get(0);
            }

            return defaultSqlClient;
        }else{
            // An absent or empty multids list is rejected before any bean lookup.
            throw new HORMException("多数据源初始化异常");
        }
    }
}
