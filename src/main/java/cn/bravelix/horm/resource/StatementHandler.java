package cn.bravelix.horm.resource;

/**
 * 语句处理接口
 */
public interface StatementHandler {

	/**
	 * 处理sql,返回可执行sql语句
	 * @return
	 */
	String handle(String sql);
}
