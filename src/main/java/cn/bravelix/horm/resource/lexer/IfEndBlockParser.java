/*
 * Contract for turning if-end block text into the executable text its conditions select.
 */
package cn.bravelix.horm.resource.lexer;

//IF嵌套语句块解析接口
public interface IfEndBlockParser {

	String parse(String ifendContent);
}
