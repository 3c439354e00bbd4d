/*
 * Builds ORM clients for a Spring Boot setup whose connections and transactions go through the
 * library's own JDBC provider rather than through Spring. create() first publishes the boot config
 * through OrmConfigHolder. parseDataSource then turns either the default single-source settings or
 * the multids list into NamedDataSource objects via Utils.build, and initSqlClient configures one
 * TransactionSupportOrmClient per entry. In multi-source mode one primary is chosen and repeated
 * under DynamicClient.DEFAULT_DATASOURCE_NAME. setBootConfig must be called before create(), and
 * isMultiple is read twice, so the config must not change between parsing and initialisation.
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
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.DialectFactory;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.starter.CommonStarter;
import cn.bravelix.horm.starter.Utils;
import cn.bravelix.horm.transaction.jdbc.JdbcTransactionalConnectionProvider;
import cn.bravelix.horm.util.GLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * springboot 方式整合原生事务连接池
 */
class SqlClientInitByNative {

    //整合配置
    private HORMBootConfig bootConfig;

    /**
     * 创建并初始化SQLClient
     * @return
     */
    public SqlClient create(){

        // 共享配置
        OrmConfigHolder.init(ServiceEnvironment.SPRINGBOOT, bootConfig);

        // Parsing finishes, including the name and primary checks, before any client is
        // configured, so a bad multi-source list fails before any client is built.
        initSqlClient(parseDataSource());

        // The helpers return no client; the result is whatever SqlClient reports as its default
        // client once initialisation has run.
        return SqlClient.getDefaultClient();
    }

    /**
     * Returns this so the caller can chain straight into create().
     */
    public SqlClientInitByNative setBootConfig(HORMBootConfig bootConfig) {
        this.bootConfig = bootConfig;
        return this;
    }

    /**
     * 是否多数据源
     * @return
     */
    private boolean isMultiple(){
        return bootConfig.getDatasource().isMultiple();
    }


    private SqlParser getSqlParser(DbType dbTypeEnum) {
        // When isParseSqlPathDbtype is off, the parser gets null instead of the database type, so
        // the type plays no part in SQL path parsing.
        return new SqlParser(bootConfig.isParseSqlPathDbtype()?dbTypeEnum:null);
    }


    /**
     * 数据源解析
     * @return
     */
    private List<NamedDataSource> parseDataSource(){
        //数据源封装解析
        List<NamedDataSource> dataSourceList = new ArrayList<>();
        // The single branch yields exactly one entry built from the default* settings; the multi
        // branch yields one NamedDataSourcePrimary per multids entry.
        if (!isMultiple()){//单数据源
            dataSourceList.add(checkAndGetSingleNamedDataSource());
        }else{//多数据源
            dataSourceList.addAll(checkAndGetMultiNamedDataSource());
        }
        return dataSourceList;
    }

    /**
     * 检查并获取多数据源
     * @return
     */
    private List<NamedDataSource> checkAndGetMultiNamedDataSource(){
        // 唯一性校验
        Set<String> nameUnique = new HashSet<>(8);

        // 返回值
        List<NamedDataSource> dsList = new ArrayList<>();

        //获取多数据源配置
        DataSourceConfig datasource = bootConfig.getDatasource();
        List<SingleDataSourceConfig> multids = datasource.getMultids();

        // A null or empty multids list throws rather than producing an empty result, so
        // parseDataSource never hands back an empty list in multi mode.
        if (multids!=null && !multids.isEmpty()){
            //逐个解析每个数据源
            for (int i = 0; i < multids.size(); i++) {
                SingleDataSourceConfig sds = multids.get(i);
                NamedDataSource nds = checkAndGetOneNamedDataSource(multids.get(i));
                // Names are checked only after Utils.build has run for an entry, so a duplicate is
                // detected late; for example, names [a, b, a] fail on the third entry.
                if (nameUnique.contains(nds.getDataSourceName())){
                    throw new HORMException("datasource name should be unique");
                }
                // When wrapping below, a null primary flag counts as false, so only an explicit
                // true marks a primary.
                nameUnique.add(nds.getDataSourceName());

                //将其封装成NamedDataSourcePrimary对象
                CommonStarter.NamedDataSourcePrimary ndsp = toNamedDataSourcePrimary(nds,
                        sds.getPrimary() != null && sds.getPrimary());

                //添加至结果中
                dsList.add(ndsp);
            }


        }else{
            throw new HORMException("请设置最少一个数据源");
        }

        return dsList;
    }

    /**
     * 将NamedDataSource转换为NamedDataSourcePrimary对象
     * @param nds 命名数据源对象
     * @param primary 是否主数据源
     * @return NamedDataSourcePrimary 命名数据源对象，决定了是否是主数据源
     */
    private CommonStarter.NamedDataSourcePrimary toNamedDataSourcePrimary(NamedDataSource nds, boolean primary) {
        // Copies the reference to the DataSource along with the name and db type, so the wrapper
        // and the original share one DataSource object.
        CommonStarter.NamedDataSourcePrimary ndsp = new CommonStarter.NamedDataSourcePrimary();
        ndsp.setDataSource(nds.getDataSource());
        ndsp.setDataSourceName(nds.getDataSourceName());
        ndsp.setDbType(nds.getDbType());
        ndsp.setPrimary(primary);
        return ndsp;
    }

    /**
     * 检查数据源
     * @return
     */
    private NamedDataSource checkAndGetSingleNamedDataSource(){
        //获取配置
        DataSourceConfig dataSourceConfig = bootConfig.getDatasource();

        //封装单个数据源的配置
        SingleDataSourceConfig singleDataSourceConfig = new SingleDataSourceConfig();
        // Maps the default* fields onto a one-off config so the single source goes through the
        // same Utils.build path as each multi-source entry.
        singleDataSourceConfig.setDbtype(dataSourceConfig.getDefaultDbtype());
        singleDataSourceConfig.setDriver(dataSourceConfig.getDefaultDriver());
        // The single source is registered under the library's default name and flagged primary;
        // initSqlClient never reads that flag in single mode.
        singleDataSourceConfig.setName(DynamicClient.DEFAULT_DATASOURCE_NAME);
        singleDataSourceConfig.setPassword(dataSourceConfig.getDefaultPassword());
        singleDataSourceConfig.setPoolConfig(dataSourceConfig.getDefaultPoolConfig());
        singleDataSourceConfig.setPooltype(dataSourceConfig.getDefaultPooltype());
        singleDataSourceConfig.setPrimary(true);//单数据源默认就是主数据源
        singleDataSourceConfig.setUrl(dataSourceConfig.getDefaultUrl());
        singleDataSourceConfig.setUsername(dataSourceConfig.getDefaultUsername());

        //封装
        return checkAndGetOneNamedDataSource(singleDataSourceConfig);

    }

    /**
     * 检查并获取单个数据源
     * @param singleDataSourceConfig 单个数据源配置
     * @return 命名数据源
     */
    private NamedDataSource checkAndGetOneNamedDataSource(SingleDataSourceConfig singleDataSourceConfig) {
        // Building the NamedDataSource from one config is delegated entirely to Utils.build; this
        // method adds nothing of its own.
        return Utils.build(singleDataSourceConfig);
    }


    /**
     *  初始化单个sqlclient并保存
     * @param signleNamedDataSource
     */
    private void initOneSqlClient(NamedDataSource signleNamedDataSource){

        // new sqlClient
        OrmClient ormClient = new TransactionSupportOrmClient();

        // dialect
        ormClient.setDialect(DialectFactory.createDialect(signleNamedDataSource.getDbType()));

        //sqlParser
        ormClient.setSqlParser(getSqlParser(signleNamedDataSource.getDbType()));

        //ormClient connectionprovider
        ormClient.setConnectionProvider(new JdbcTransactionalConnectionProvider(signleNamedDataSource));

    }

    /**
     * 初始化sqlclient
     * @param dataSourceList
     */
    private void initSqlClient(List<NamedDataSource> dataSourceList){
        // parseDataSource either adds one entry or throws, so this guard only matters if the
        // method is called some other way.
        if (dataSourceList == null || dataSourceList.isEmpty()){
            throw new HORMException("数据源信息丢失");
        }

        // Single mode configures just the first entry, with no primary bookkeeping and no
        // default-name copy.
        if (!isMultiple()){
            GLog.debug("初始化单数据源 ==>> By HORM");
            // 初始化一个单数据源
            initOneSqlClient(dataSourceList.get(0));
        } else{
            GLog.debug("初始化多数据源 ==>> By HORM");
            //初始化多数据源
            //找到主数据源(主数据源可能不存在，不存在则默认第一个数据源为主数据源)
            //要求：主数据源只有一个，不允许多个数据源被设为主数据源

            //结果集合数据
            List<CommonStarter.NamedDataSourcePrimary> transferdNdsp = new ArrayList<CommonStarter.NamedDataSourcePrimary>();
            // The check sits inside the loop, so it throws as soon as a second primary appears;
            // for example, flags [false, true, true] fail at the third entry.
            int primaryMult = 0;//主数据源计数
            CommonStarter.NamedDataSourcePrimary primaryed = null;
            // Each entry is cast to NamedDataSourcePrimary, which holds because
            // checkAndGetMultiNamedDataSource wraps every multi-source entry that way.
            for (NamedDataSource namedDataSource : dataSourceList) {
                //逐个数据源向结果集合中放置
                CommonStarter.NamedDataSourcePrimary ndsp = (CommonStarter.NamedDataSourcePrimary) namedDataSource;
                if (ndsp.isPrimary()){
                    primaryed = ndsp;
                    primaryMult++;
                }
                if(primaryMult>1){
                    throw new HORMException("primary datasource should be only one!");
                }
                transferdNdsp.add(ndsp);
            }

            CommonStarter.NamedDataSourcePrimary primaryJumpQueue = null;
            //主数据源不存在则默认第一个
            if (primaryed==null){
                // With no explicit primary, the first configured source becomes the default.
                primaryed = transferdNdsp.get(0);
            }

            // 指定主数据源插队(_DEFAULT_DS_NAME_FOR_HORM_)
            // 这里有浅拷贝，只能拷贝datasource对象(DataSource)，这并不是问题，因为这是同一个对象，无需拷贝
            primaryJumpQueue = new CommonStarter.NamedDataSourcePrimary();
            // The extra entry reuses the primary's DataSource and db type under
            // DynamicClient.DEFAULT_DATASOURCE_NAME, so the primary is configured twice. For
            // example, sources A and B with B primary give clients for A, B and the default name,
            // and the last two share B's DataSource.
            primaryJumpQueue.setDataSource(primaryed.getDataSource());
            primaryJumpQueue.setDataSourceName(DynamicClient.DEFAULT_DATASOURCE_NAME);
            primaryJumpQueue.setDbType(primaryed.getDbType());
            primaryJumpQueue.setPrimary(true);
            GLog.info("default SqlClient --> ["+primaryed.getDataSourceName()+"]");

            // Appended last, so the default-name entry is configured after every named source.
            transferdNdsp.add(primaryJumpQueue);
            // 插队结束

            // 逐个数据源初始化并注册SqlClient
            transferdNdsp.forEach(this::initOneSqlClient);
        }
    }
}
