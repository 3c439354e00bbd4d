/*
 * Shared position contract for the nodes of the if-end parse tree.
 */
package cn.bravelix.horm.resource.lexer;

interface Node {

	//当前节点关键字最后一个字符的位置
	int getIndex();
	
	//当前节点之后内容的开始位置
	int getNextIndex();
	
	String getNodeName();
	
}
