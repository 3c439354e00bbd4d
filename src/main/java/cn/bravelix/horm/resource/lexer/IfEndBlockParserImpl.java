/*
 * Turns the text of one #IF...#END block into the text of the branch its conditions select, nested
 * blocks included. parse first scans the statement once, pushing IF, ELSIF and ELSE nodes on a
 * stack and grouping each chain an END closes into an IfEndBlock attached to its enclosing branch.
 * parseContent then walks that tree, asking the TokenHandler to test each condition and stitching
 * the chosen branch's text around the rendered nested blocks. The stack, keyword buffer and result
 * field are instance state used by both passes, so calls to parse on one instance must not
 * overlap.
 */
package cn.bravelix.horm.resource.lexer;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.parse.TokenHandler;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.Tuple;

import java.util.List;
import java.util.Stack;

public class IfEndBlockParserImpl implements IfEndBlockParser{

    /**
     * Backslash that, placed before ']', keeps that bracket inside a condition; escapeClose is the
     * same two-character pair as written in the statement.
     */
    private static char escape = '\\';
    private static char keyword = '#';
    private static String escapeClose = "\\]";
	/**
	 * Open nodes of blocks whose #END has not been reached yet; the innermost open branch is on
	 * top.
	 */
	private Stack<Node> stack = new Stack<>();
	/**
	 * Characters collected since the last '#', checked against the keywords as they grow.
	 */
	private StringBuilder sb = new StringBuilder();
	/**
	 * Set by outStack whenever an outermost block closes, so with several top-level blocks only
	 * the last one is kept.
	 */
	private IfEndBlock ifEndBlockForResult = null;
	/**
	 * Evaluates each branch condition during parseContent.
	 */
	private TokenHandler handler;
	public IfEndBlockParserImpl(TokenHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public String parse(String statement) {
		// Clearing all three fields first lets one instance parse statements one after another;
		// otherwise nodes left open by an unbalanced earlier statement would leak into this one.
		stack.clear();
		sb.setLength(0);
		ifEndBlockForResult = null;
    	IfEndBlock ifEndBlock = parseIfEndBlock(statement);
    	return parseContent(statement, ifEndBlock);
	}

    private boolean preCheck(String kw) {
    	return Tags.isSeeminglyKeyworld(kw);
    }
    
    /**
     * Scans left to right and recognises a keyword the moment its last character arrives, so the
     * index passed to each with* method is that last character. Returns null when some #IF is left
     * unclosed, which makes parse return an empty string.
     */
    private IfEndBlock parseIfEndBlock(String statement) {
    	int len = statement.length();
    	boolean meetKeyWord = false;
    	String node = null;
    	for(int i=0; i<len; i++) {
    		char c = statement.charAt(i);
    		if (keyword == c) {
    			meetKeyWord = true;
    			sb.append(c);
			} else if (meetKeyWord){
				sb.append(c);
				node = sb.toString();
				// Any character that stops the buffer from being a prefix of a keyword or '#{'
				// drops the candidate, e.g. '#X' or '#EN1'.
				if (!preCheck(node)) {
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.startsWith(Tags.KW_FUNC)) {
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.startsWith(Tags.VAR_PREFIX)) {
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_IF)) {
					// Matching on equality at the final character means '#I' keeps collecting, and
					// '#E' stays open until '#ELSE', '#ELSIF' or '#END' completes.
					withIf(statement, i);
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_ELSIF)) {
					withElsif(statement, i);
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_ELSE)) {
					withElse(statement, i);
					sb.setLength(0);
					meetKeyWord = false;
					
				} else if (node.equals(Tags.KW_END)) {
					withEnd(statement, i);
					sb.setLength(0);
					meetKeyWord = false;
				}
			}
    	}
    	return stack.empty() ? ifEndBlockForResult : null; 
    }
    
    /**
     * Closes the innermost chain: the top node's content runs from its nextIndex to the '#' of
     * #END, found as index minus the keyword length plus one. For "#IF[a]x#END" the 'D' is at 10,
     * so the content is substring(6, 7) = "x"; outStack then gathers the chain.
     */
    private void withEnd(String statement, int index) {
    	Node node = stack.peek();
    	if (node == null) {
    		throw new RuntimeException("end prenode not exist.");
    	}
    	END end = new END();
    	end.setIndex(index); //end.index持有'#END'最后一个字符的位置
    	end.setNextIndex(index+1);
    	if (node instanceof IF) {
    		IF ifnode = (IF)node;
    		ifnode.setFollowNode(end);
    		String contentPattern = statement.substring(ifnode.getNextIndex(), end.getIndex()-Tags.KW_END.length()+1);
    		ifnode.setContentPattern(contentPattern);
    		end.setPreNode(ifnode);
    		
    	} else if (node instanceof ELSIF) {
    		ELSIF preElsif = (ELSIF)node;
    		preElsif.setFollowNode(end);
    		String contentPattern = statement.substring(preElsif.getNextIndex(), end.getIndex()-Tags.KW_END.length()+1);
    		preElsif.setContentPattern(contentPattern);
    		end.setPreNode(preElsif);
    		
    	} else if (node instanceof ELSE) {
    		// ELSE keeps its END as endNode rather than as a follow node, and
    		// parseFollowNodeContent reads it from there.
    		ELSE preElse = (ELSE)node;
    		String contentPattern = statement.substring(preElse.getNextIndex(), end.getIndex()-Tags.KW_END.length()+1);
    		preElse.setContentPattern(contentPattern);
    		end.setPreNode(preElse);
    		preElse.setEndNode(end);
    	}
		outStack(statement, end);
    }
    
    /**
     * Pops the chain that END closes, down to and including its IF. The finished block becomes the
     * result when no open node remains, or else is appended to the enclosing branch; because inner
     * blocks finish left to right, each branch lists its nested blocks in source order.
     */
    private void outStack(String statement, END end) {
    	IfEndBlock block = new IfEndBlock();
    	block.setEndNode(end);
    	
    	Node popped = null;
    	while (true) {
			popped = stack.pop();
			if (popped instanceof IF) {
				block.setIfNode((IF)popped);
			}
			if (popped instanceof ELSIF) {
				block.addElsifNode((ELSIF)popped);
			}
			if (popped instanceof ELSE) {
				block.setElseNode((ELSE)popped);
			}
			// Stopping at the first IF leaves the enclosing chain's nodes on the stack; any ELSIF
			// or ELSE popped before it belongs to this block.
			if (popped instanceof IF) {
				break;
			}
		}
    	//最外层语句块
    	if (stack.empty()) {
    		ifEndBlockForResult = block;
    		return;
    	}
    	Node node = stack.peek();
    	if (node instanceof IF) {
    		IF ifnode = (IF)node;
    		ifnode.addIfEndBlock(block);
    		
    	} else if (node instanceof ELSIF) {
    		ELSIF preElsif = (ELSIF)node;
    		preElsif.addIfEndBlock(block);
    		
    	} else if (node instanceof ELSE) {
    		ELSE preElse = (ELSE)node;
    		preElse.addIfEndBlock(block);
    	}
    }

    /**
     * Chooses the output once the IF, or an earlier ELSIF, has failed: END gives nothing, an ELSIF
     * whose condition holds is rendered like a true IF branch, a false ELSIF passes on to its own
     * follow node, and ELSE is rendered without a test.
     */
    private String parseFollowNodeContent(String statement, FollowNode fn) {
    	if (fn instanceof END) {
    		return "";
    		
    	} else if (fn instanceof ELSIF) {
    		ELSIF elsifTmp = (ELSIF)fn;
    		if (handler.condition(elsifTmp.getCondition())) {
    			List<IfEndBlock> list = elsifTmp.getIfEndBlockList();
    			if (list.isEmpty()) {
    				return elsifTmp.getContentPattern();
    			}
    			int index = elsifTmp.getNextIndex();
				// Each pair marks a span to replace: from the nested #IF's '#' to just after its
				// #END, with contentList holding that block's own rendering.
				Tuple[] indexList = new Tuple[list.size()];
				String[] contentList = new String[list.size()];
				for(int i=0; i<list.size(); i++) {
					IfEndBlock iebBlcok = list.get(i);
					// Stepping back from the #IF's last character by the node name's length
					// reaches its '#' when that name is the keyword text.
					indexList[i] = Tuple.apply(iebBlcok.getIfNode().getIndex()+1-iebBlcok.getIfNode().getNodeName().length(), iebBlcok.getEndNode().getNextIndex());
					contentList[i] = parseContent(statement, iebBlcok);
				}
				// Stitching: branch text up to the first nested block, each rendering with the
				// gaps between blocks, then the text after the last block up to the '#' of the
				// next keyword.
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<indexList.length; i++) {
					if (i == 0) {
						Tuple t = indexList[i];
						int endIndex = (int)t.getObject(0);
						sb.append(statement.substring(index, endIndex)).append(contentList[i]);
					} else {
						Tuple t = indexList[i];
						Tuple t1 = indexList[i-1];
						int beginIndex = (int)t1.getObject(1);
						int endIndex = (int)t.getObject(0);
						sb.append(statement.substring(beginIndex, endIndex)).append(contentList[i]);
					}
					if (i == indexList.length-1) {
						Tuple t = indexList[indexList.length-1];
						int beginIndex = (int)t.getObject(1);
						int endIndex = elsifTmp.getFollowNode().getIndex()+1-elsifTmp.getFollowNode().getNodeName().length();
						sb.append(statement.substring(beginIndex, endIndex));
					}
				}
				return sb.toString();
    		}
			// Recursion walks the chain one ELSIF at a time until a condition holds, an ELSE is
			// reached, or END ends it with an empty string.
			return parseFollowNodeContent(statement, ((ELSIF)fn).getFollowNode());
    		
    	} else if (fn instanceof ELSE) {
    		ELSE elseTmp = (ELSE)fn;
			List<IfEndBlock> list = elseTmp.getIfEndBlockList();
			if (list.isEmpty()) {
				return elseTmp.getContentPattern();
			}
			int index = elseTmp.getNextIndex();
			Tuple[] indexList = new Tuple[list.size()];
			String[] contentList = new String[list.size()];
			for(int i=0; i<list.size(); i++) {
				IfEndBlock iebBlcok = list.get(i);
				indexList[i] = Tuple.apply(iebBlcok.getIfNode().getIndex()+1-iebBlcok.getIfNode().getNodeName().length(), iebBlcok.getEndNode().getNextIndex());
				contentList[i] = parseContent(statement, iebBlcok);
			}
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<indexList.length; i++) {
				if (i == 0) {
					Tuple t = indexList[i];
					int endIndex = (int)t.getObject(0);
					sb.append(statement.substring(index, endIndex)).append(contentList[i]);
				} else {
					Tuple t = indexList[i];
					Tuple t1 = indexList[i-1];
					int beginIndex = (int)t1.getObject(1);
					int endIndex = (int)t.getObject(0);
					sb.append(statement.substring(beginIndex, endIndex)).append(contentList[i]);
				}
				if (i == indexList.length-1) {
					Tuple t = indexList[indexList.length-1];
					int beginIndex = (int)t.getObject(1);
					// ELSE has no follow node, so its text ends at the '#' of the END that withEnd
					// stored.
					int endIndex = elseTmp.getEndNode().getIndex()+1-elseTmp.getEndNode().getNodeName().length();
					sb.append(statement.substring(beginIndex, endIndex));
				}
			}
			return sb.toString();
    	}
    	return "";
    }
    
    /**
     * Renders one block: a true IF yields its text with nested blocks replaced by their own
     * renderings, otherwise the follow chain decides. Example: for "#IF[a]x#IF[b]y#ENDz#END" the
     * outer IF has nextIndex 6 and one nested block spanning 7 to 18, so the result is "x", then
     * "y" if b holds or nothing, then substring(18, 19) = "z" before the outer #END.
     */
    private String parseContent(String statement, IfEndBlock block) {
    	if (block == null) {
    		return "";
    	}
    	IF ifnode = block.getIfNode();
    	List<IfEndBlock> list = ifnode.getIfEndBlockList();
    	String condition = ifnode.getCondition();
    	if (handler.condition(condition)) {
			// Without nested blocks the content pattern already holds the whole branch text, so no
			// stitching is needed.
			if (list.isEmpty()) {
				return ifnode.getContentPattern();
			}
			int index = ifnode.getNextIndex();
			Tuple[] indexList = new Tuple[list.size()];
			String[] contentList = new String[list.size()];
			for(int i=0; i<list.size(); i++) {
				IfEndBlock iebBlcok = list.get(i);
				indexList[i] = Tuple.apply(iebBlcok.getIfNode().getIndex()+1-iebBlcok.getIfNode().getNodeName().length(), iebBlcok.getEndNode().getNextIndex());
				contentList[i] = parseContent(statement, iebBlcok);
			}
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<indexList.length; i++) {
				if (i == 0) {
					Tuple t = indexList[i];
					int endIndex = (int)t.getObject(0);
					sb.append(statement.substring(index, endIndex)).append(contentList[i]);
				} else {
					Tuple t = indexList[i];
					Tuple t1 = indexList[i-1];
					int beginIndex = (int)t1.getObject(1);
					int endIndex = (int)t.getObject(0);
					sb.append(statement.substring(beginIndex, endIndex)).append(contentList[i]);
				}
				if (i == indexList.length-1) {
					Tuple t = indexList[indexList.length-1];
					int beginIndex = (int)t.getObject(1);
					int endIndex = ifnode.getFollowNode().getIndex()+1-ifnode.getFollowNode().getNodeName().length();
					sb.append(statement.substring(beginIndex, endIndex));
				}
			}
			return sb.toString();
		}
    	FollowNode fn = ifnode.getFollowNode();
		return parseFollowNodeContent(statement, fn);
    }
    
    /**
     * ELSE takes no condition, so its text starts at index+1, right after the keyword; the branch
     * before it now ends at the '#' of #ELSE.
     */
    private void withElse(String statement, int index) {
    	Node node = stack.peek();
    	if (node == null) {
    		throw new RuntimeException("else prenode not exist.");
    	}
    	ELSE elseNode = new ELSE();
    	elseNode.setIndex(index);
    	elseNode.setNextIndex(index+1);
    	if (node instanceof IF) {
    		IF ifnode = (IF)node;
    		ifnode.setFollowNode(elseNode);
    		elseNode.setPreNode(ifnode);
    		String contentPattern = statement.substring(ifnode.getNextIndex(), elseNode.getIndex()-Tags.KW_ELSE.length()+1);
    		ifnode.setContentPattern(contentPattern);

    	} else if (node instanceof ELSIF) {
    		ELSIF preElsif = (ELSIF)node;
    		preElsif.setFollowNode(elseNode);
    		elseNode.setPreNode(preElsif);
    		String contentPattern = statement.substring(preElsif.getNextIndex(), elseNode.getIndex()-Tags.KW_ELSE.length()+1);
    		preElsif.setContentPattern(contentPattern);
    	} 
		stack.push(elseNode);
    }
    
    /**
     * Works like withIf, but also closes the preceding IF or ELSIF by giving it this node as
     * follow node and cutting its content to end at the '#' of #ELSIF.
     */
    private void withElsif(String statement, int index) {
       	Node node = stack.peek();
    	if (node == null) {
    		throw new RuntimeException("elsif prenode not exist.");
    	}
    	// index+2 skips the keyword's last character and the one after it; that skipped character
    	// is not compared to '['.
    	String left = statement.substring(index+2);
    	Pair pair = parseCondtionContent(left);
    	int conEndIndex = (int)pair.getFirst();
    	String condition = (String)pair.getSecond();
    	ELSIF elsifNode = new ELSIF();
    	elsifNode.setCondition(condition);
    	elsifNode.setIndex(index);
    	elsifNode.setNextIndex(index+2+conEndIndex+1);
    	if (node instanceof IF) {
    		IF ifnode = (IF)node;
    		ifnode.setFollowNode(elsifNode);
    		elsifNode.setPreNode(ifnode);
    		String contentPattern = statement.substring(ifnode.getNextIndex(), elsifNode.getIndex()-Tags.KW_ELSIF.length()+1);
    		ifnode.setContentPattern(contentPattern);
    		
    	} else if (node instanceof ELSIF) {
    		ELSIF preElsif = (ELSIF)node;
    		preElsif.setFollowNode(elsifNode);
    		elsifNode.setPreNode(preElsif);
    		String contentPattern = statement.substring(preElsif.getNextIndex(), elsifNode.getIndex()-Tags.KW_ELSIF.length()+1);
    		preElsif.setContentPattern(contentPattern);
    	} 
		stack.add(elsifNode);
	}

    /**
     * Starts a new block by reading the condition and pushing the IF; its follow node and content
     * are filled in later by the next ELSIF, ELSE or END at the same depth.
     */
    private void withIf(String statement, int index) {
    	String left = statement.substring(index+2);
    	Pair pair = parseCondtionContent(left);
    	int conEndIndex = (int)pair.getFirst();
    	String condition = (String)pair.getSecond();
    	IF ifnode = new IF();
    	ifnode.setCondition(condition);
    	ifnode.setIndex(index);
    	// nextIndex is the position after ']': for "#IF[a]x" the index is 2, left is "a]x" and the
    	// close offset is 1, so 2+2+1+1 = 6, which is the 'x'.
    	ifnode.setNextIndex(index+2+conEndIndex+1);
		stack.add(ifnode);
    }

    
    //content endIndex, content
    private Pair parseCondtionContent(String left) {
    	// Returns the offset of the closing ']' and the unescaped condition. A ']' after one
    	// backslash is escaped, and after two it closes. A ']' at offset 0 is passed over.
    	// Throws HORMException when no close is found.
    	int len = left.length();
    	// Example: for left "a\]b]c" the ']' at offset 2 follows one backslash and is skipped; the
    	// ']' at 4 closes, giving offset 4 and condition "a]b".
    	for(int i=0; i<len; i++) {
    		if (Tags.TOKEN_CON_END_CHAR == left.charAt(i) && i>0) {
    			int pre1 = left.charAt(i-1);
    			if (escape != pre1) {
    				return Pair.apply(i, convertEscapeCondition(left.substring(0, i)));
    			}
    			// At offset 1 there is no second preceding character, so 0 is used and a '\]'
    			// there counts as escaped.
    			int pre2 = i>1 ? left.charAt(i-2) : 0;
    			if (escape == pre1 && escape == pre2) {
    				return Pair.apply(i, convertEscapeCondition(left.substring(0, i)));
    			}
    		}
    	}
    	throw new HORMException("not found close symbol ]");
    }
    
    /**
     * Turns each escaped '\]' back into a plain ']' so the handler gets the condition without
     * escapes; text with no such pair comes back unchanged.
     */
    private String convertEscapeCondition(String con) {
    	if (con.contains(escapeClose)) {
    		return con.replace(escapeClose, Tags.TOKEN_CON_END);
    	}
    	return con;
    }
    
}
