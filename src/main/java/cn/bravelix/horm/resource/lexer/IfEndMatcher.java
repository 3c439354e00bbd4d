package cn.bravelix.horm.resource.lexer;

/**
 * Finds the first balanced #IF ... #END block in a text.
 */
public interface IfEndMatcher {

	/**
	 * partStatement 要发现的if-end-sql语句块
	 * @return if-end-sql
	 */
	String findMatchIfEnd(String partStatement);
	
}
