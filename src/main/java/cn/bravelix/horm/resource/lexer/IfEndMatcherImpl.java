/*
 * Finds where the first #IF in a string is closed and returns the string from its beginning
 * through the 'D' of the matching #END, or null if it never closes. Each #IF pushes onto a stack
 * and each #END pops, while ELSIF, ELSE, FUNC and '#{' candidates only clear the buffer.
 */
package cn.bravelix.horm.resource.lexer;

import java.util.Stack;

/**
 * 从一段字符串中找到一个if-end sql语句块
 */
public class IfEndMatcherImpl implements IfEndMatcher {

	private Stack<String> stackIfend = new Stack<>();
	private StringBuilder sbIfend = new StringBuilder();
	private char keyword = '#';
	
    private boolean preCheck(String kw) {
    	return Tags.isSeeminglyKeyworld(kw);
    }
	
    @Override
    public String findMatchIfEnd(String partStatement) {
    	stackIfend.clear();
    	sbIfend.setLength(0);
    	int len = partStatement.length();
    	boolean meetKeyWord = false;
    	String node = null;
    	for(int i=0; i<len; i++) {
    		char c = partStatement.charAt(i);
    		if (keyword == c) {
    			meetKeyWord = true;
    			sbIfend.append(c);
			} else if (meetKeyWord){
				sbIfend.append(c);
				node = sbIfend.toString();
				if (!preCheck(node)) {
					sbIfend.setLength(0);
					meetKeyWord = false;
					
				} else if (node.startsWith(Tags.VAR_PREFIX) || node.equals(Tags.KW_ELSIF) || node.equals(Tags.KW_ELSE) || node.equals(Tags.KW_FUNC)) {
					sbIfend.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_IF)) {
					stackIfend.push(sbIfend.toString());
					sbIfend.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_END)) {
					stackIfend.pop();
					if (stackIfend.empty()) {
						// Example: "a#IF[x]b#ENDc" returns "a#IF[x]b#END"; any text before the
						// first #IF is kept.
						return partStatement.substring(0, i+1); 
					}
					sbIfend.setLength(0);
					meetKeyWord = false;
				}
			}
    	}
    	return null;
    }
    
    
}
