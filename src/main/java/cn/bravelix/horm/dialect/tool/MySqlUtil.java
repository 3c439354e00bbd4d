/*
 * Builds MySQL CREATE TABLE statements from model classes. The constructor pulls the cached
 * metadata for a class from ModelCacheUtil: its fields, table name and description,
 * attribute-to-column names and Column annotations. generateSql() writes the header, then one
 * column line per field with id first, then a fixed primary key clause and the engine clause. Each
 * column type comes from looking up the field's Java type name in a static map, then adjusting it
 * from the field's Column annotation.
 */
package cn.bravelix.horm.dialect.tool;

import cn.bravelix.horm.model.anno.BlobType;
import cn.bravelix.horm.model.anno.Column;
import cn.bravelix.horm.model.anno.TextType;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;
import cn.bravelix.horm.util.StrKit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySqlUtil {

    public static final String MYSQL_SINGLE_QUOTES = "`";

    public  static final String MYSQL_DROP_TEMPLATE = "DROP TABLE IF EXISTS `%s`" ;

    public  static final String MYSQL_CREATE_TEMPLATE = "CREATE TABLE IF NOT EXISTS `%s` (" ;

    public  static final String MYSQL_ROW_PK = " PRIMARY KEY (`id`) " ;

    public  static final String MYSQL_ENGINE =  ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";


    public static final String MYSQL_ALTER_TABLE = "ALTER TABLE `%s`" ;
    public static final String MYSQL_ALTER_TABLE_ADD_COL = "ADD COLUMN" ;
    public static final String MYSQL_ALTER_TABLE_MODIFY_COL = "MODIFY COLUMN" ;



    /**
     * Keys are Class.getName() names, plus keys ending in .MIN, .MEDIUM or .LONG that are built
     * from a type name and a BlobType or TextType constant name; a key with no entry yields null.
     */
    protected static final Map<String, String> MYSQL_JAVA_JDBC_MAP = new HashMap<String, String>();

    protected Class<? extends Object> clz ;
    protected List<Field> fields;
    protected String tableName;
    protected String tableDesc;
    /**
     * Keyed by property name and giving the column name; a blank entry falls back to the property
     * name.
     */
    protected Map<String, String> attrMapping;
    /**
     * Column annotation per property name; a property with no entry gets the annotation's own
     * defaults.
     */
    protected  Map<String, Column> fieldDesc;
    protected  Map<String, Field> fieldMap;

    /*JAVA 类型 转 数据库类型*/
    static {
        //字符串类型
        MYSQL_JAVA_JDBC_MAP.put("java.io.Serializable", "varchar");
        //日期类型
        MYSQL_JAVA_JDBC_MAP.put("java.util.Date", "datetime");
        MYSQL_JAVA_JDBC_MAP.put("java.sql.Date", "datetime");
        //字符串类型
        MYSQL_JAVA_JDBC_MAP.put("java.lang.String", "varchar");
        // Used only when Column.text() is true, e.g. a String with TextType.MEDIUM builds the key
        // "java.lang.String.MEDIUM" and gets mediumtext.
        MYSQL_JAVA_JDBC_MAP.put("java.lang.String.MIN", "text");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.String.MEDIUM", "mediumtext");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.String.LONG", "longtext");
        //对象类型
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Long", "bigint");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Byte", "tinyint");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Short", "smallint");
        MYSQL_JAVA_JDBC_MAP.put("java.math.BigInteger", "bigint(20) unsigned");
        MYSQL_JAVA_JDBC_MAP.put("java.math.BigDecimal", "decimal");

        MYSQL_JAVA_JDBC_MAP.put("java.lang.Integer", "int");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Float", "float");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Double", "double");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Boolean", "bit(1)");
        MYSQL_JAVA_JDBC_MAP.put("byte", "tinyint");
        MYSQL_JAVA_JDBC_MAP.put("short", "smallint");
        MYSQL_JAVA_JDBC_MAP.put("int", "int");
        MYSQL_JAVA_JDBC_MAP.put("long", "bigint");
        MYSQL_JAVA_JDBC_MAP.put("float", "float");
        MYSQL_JAVA_JDBC_MAP.put("double", "double");
        MYSQL_JAVA_JDBC_MAP.put("boolean", "bit(1)");
        //二进制数据
        MYSQL_JAVA_JDBC_MAP.put("[B", "blob");
        MYSQL_JAVA_JDBC_MAP.put("[B.MIN", "blob");
        MYSQL_JAVA_JDBC_MAP.put("[B.MEDIUM", "mediumblob");
        MYSQL_JAVA_JDBC_MAP.put("[B.LONG", "longblob");

        // getFieldType reports every enum as java.lang.Enum, so all enums become varchar columns.
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Enum", "varchar");
    }

    public MySqlUtil(Class<? extends Object> clz){
        this.clz=clz;
        if(clz == null ){
            throw new RuntimeException("clz is null or path is null");
        }

        // All metadata is read once here, so later calls work on this snapshot.
        ModelFabric modelFabric = ModelCacheUtil.getModelFabric(this.clz);
        this.fields=modelFabric.getFields();
        this.tableName = modelFabric.getTableName();
        // Without @Table the table name becomes the description; with @Table and its empty default
        // desc, the description is blank and no table COMMENT is written.
        this.tableDesc = modelFabric.getTable() == null ? modelFabric.getTableName() : modelFabric.getTable().desc();

        this.attrMapping =modelFabric.getAttrMapping();
        this.fieldDesc =  modelFabric.getFieldDesc();
        this.fieldMap = modelFabric.getFieldMap();
    }


    /**
     * Returns "" for null or empty input; otherwise each class's statement is followed by a
     * newline, and a failure for any class stops the whole call.
     */
    public  static  String generateSql(Class<?>... clzArray){
        if(clzArray == null || clzArray.length == 0){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(Class<?> clz : clzArray){
            sb.append(new MySqlUtil(clz).generateSql()).append("\n");
        }
        return sb.toString();
    }

    public String generateSql(){
        StringBuilder  sb = new StringBuilder();
        // 表名
        sb.append(String.format(MYSQL_CREATE_TEMPLATE, tableName)).append("\n");
        // 字段
        // 排序处理
        List<Field> sortField = new ArrayList<Field>();
        // A field named id is moved to the front; the other fields keep their order.
        for(Field field : fields){
            if(field.getName().equals("id")){
                sortField.add(0,field);
            }else{
                sortField.add(field);
            }
        }
        // Every column line ends with a comma, so the PRIMARY KEY clause that follows completes
        // the list.
        for(Field field : sortField){
            sb.append(generateSingleColumn(field)).append("\n");
        }
        // 通过默认主键处理的 主键
        sb.append(MYSQL_ROW_PK).append("\n");
        // For example, description "User table" gives ") ENGINE=InnoDB ... COMMENT='User table';".
        sb.append(MYSQL_ENGINE).append(StrKit.isBlank(this.tableDesc) ? "" : " COMMENT='" + this.tableDesc + "'").append(";\n");

        return sb.toString();
    }

    private String generateSingleColumn(Field field) {
        StringBuilder  sb = new StringBuilder();
        String propertyName = field.getName();
        Column cd = this.fieldDesc.get(propertyName);
        String javaType = getFieldType(field);
        String jdbcType = toJdbcType(javaType);
        String columName = this.attrMapping.get(propertyName);
        if(StrKit.isBlank(columName)){
            columName = propertyName;
        }
        String column_template = "`%s` %s,";
        int len =0;
        int precision =0;
        boolean blob = false;
        boolean text = false;
        BlobType bt = BlobType.MIN;
        TextType tt = TextType.MIN;
        String dv = Column.DEFAULT_VALUE_NULL;
        String comment=null;
        boolean nullable = true;
        if (cd != null) {
            len = cd.len();
            precision = cd.precision();
            comment = cd.value();
            nullable = cd.nullable();
            blob = cd.blob();
            text = cd.text();
            bt = cd.blobType();
            tt = cd.textType();
            dv = cd.defaultValue();
        }
        // Blob takes precedence over text; either one ignores len and precision, e.g. byte[] with
        // BlobType.LONG looks up "[B.LONG" and gets longblob.
        if(blob){
            String key = javaType+ "." + bt.name();
            jdbcType = toJdbcType(key);
        }else if(text){
            String key = javaType+ "." + tt.name();
            jdbcType = toJdbcType(key);
        }else{
            // With no length set a String becomes varchar(50); len 100 gives varchar(100).
            if("varchar".equals(jdbcType) ){
                jdbcType = jdbcType + "(" + (len > 0 ? len : 50) +")";
            }else if("decimal".equals(jdbcType)){
                // Defaults to (10,0); len 12 with precision 2 gives decimal(12,2), and a negative
                // precision becomes 0.
                int truelyLen = len > 0 ? len : 10;
                int truelyPrcision = precision >= 0 ? precision : 0;
                jdbcType = jdbcType + "(" + truelyLen +"," + truelyPrcision +")";
            }else if(len > 0){
                jdbcType = jdbcType + (precision == 0 ? "(" + len +")" : "(" + len + "," + precision + ")");
            }
        }

        // A non-blank default is inserted as written, e.g. "0" gives "int DEFAULT 0", and nullable
        // is then not used.
        if(StrKit.isNotBlank(dv)){
            jdbcType = jdbcType + " DEFAULT " + dv ;
        }else{
            jdbcType = jdbcType +  (nullable ? " DEFAULT NULL" :  " NOT NULL");
        }
        if(StrKit.isNotBlank(comment)){
            jdbcType = jdbcType + " COMMENT '" + comment + "'";
        }

        // The id field's type, nullability and comment are fixed here, whatever its annotation
        // says; its column name still comes from the mapping.
        if( "id".equals(field.getName())){
            jdbcType = "bigint(20) unsigned NOT NULL AUTO_INCREMENT COMMENT '主键'";
        }


        // Produces lines such as "`user_name` varchar(50) DEFAULT NULL,".
        sb.append(String.format(column_template, columName, jdbcType) );
        return sb.toString();
    }



    protected  String toJdbcType(String javaType){
        return MYSQL_JAVA_JDBC_MAP.get(javaType);
    }

    /**
     * Primitives give names such as "int", and arrays give names such as "[B", matching the map
     * keys.
     */
    protected String getFieldType(Field field) {
        Class<?> clz = field.getType();
        if(clz.isEnum()){
            return "java.lang.Enum";
        }
        return clz.getName();
    }


    public List<Field> getFields() {
        return fields;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Changes only the table name used by later generateSql() calls; the column data is unchanged.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
