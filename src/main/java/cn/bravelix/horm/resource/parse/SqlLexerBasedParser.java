/*
 * Turns a SQL template into final SQL and bound parameters. The constructor expands #INC includes
 * and lexes #IF/#ELSIF/#ELSE/#END and #FUNC directives into a node tree. It caches that tree,
 * together with the expanded text, under the SQL key in a static map shared by every instance.
 * apply then reads the cached entry and walks the nodes against the caller's parameters, copying
 * literal text between node offsets and evaluating the chosen branches and functions. The result
 * goes through OriginalContentPlaceholderParser and then PlaceholderParser to form the returned
 * Pair. Node offsets index into the expanded text, so rendering must use the cached SQL rather
 * than the original.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.ReadableClasspathSqlResourceManager;
import cn.bravelix.horm.resource.lexer.ELSEToken;
import cn.bravelix.horm.resource.lexer.ELSIFToken;
import cn.bravelix.horm.resource.lexer.ENDToken;
import cn.bravelix.horm.resource.lexer.FUNCToken;
import cn.bravelix.horm.resource.lexer.IFToken;
import cn.bravelix.horm.resource.lexer.INCToken;
import cn.bravelix.horm.resource.lexer.SqlLexer;
import cn.bravelix.horm.resource.lexer.Token;
import cn.bravelix.horm.resource.liquor.eval.Exprs;
import cn.bravelix.horm.util.CacheKeyGenerator;
import cn.bravelix.horm.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * < SQL解析器(兼容占位符)  >
 *
 */
public class SqlLexerBasedParser {
	
	/**
	 * [Pair([List<ParsedNode>], String)]
	 * 
	 *   List<ParsedNode> : 缓存了解析后的节点列表
	 *   String : 缓存处理#INC标签后的SQL内容
	 */
	private static final Map<String, Pair> LEXERME_CACHE = new ConcurrentHashMap<>();
	
	// SQL资源Key
	private final String sqlKey;
	// 原始SQL内容
	private final String originalUnparsedSql;
	// 当前SQL内容
	private String unparsedSql;
	// 用于标记第几个Token是否已经被解析了.
	private BitSet bitSet;
	
	/**
	 * A null key is replaced by a key generated from the SQL text, so identical inline statements
	 * share one cache entry. Parsing runs only when the key is absent; otherwise the instance
	 * relies on the cached pair, and unparsedSql and bitSet stay unset until apply.
	 */
	public SqlLexerBasedParser(String sqlKey, String unparsedSql) {
		this.sqlKey = sqlKey == null ? CacheKeyGenerator.generateCacheKey(unparsedSql) : sqlKey;
		this.originalUnparsedSql = unparsedSql;
		
		if(!LEXERME_CACHE.containsKey(this.sqlKey)) {
			doParseLexerme();
		}
	}

	/**
	 * A null map becomes an empty one so condition tests and #FUNC evaluation receive a map.
	 * Directive blocks are resolved first, then the text passes through
	 * OriginalContentPlaceholderParser and finally the ?-style placeholder step.
	 */
	public Pair apply(Map<String, Object> params) {
		if(params == null) {
			params = new HashMap<>(8);
		}
		
		String sql = parsePlaceholderSql(params);
		String sqlReplaced = OriginalContentPlaceholderParser.INSTANCE.parseSql(sql, params);
		return parseSqlAndParameters(sqlReplaced, params);
	}
	
	/**
	 * 根据SQL原始内容, 解析出词法节点
	 */
	private void doParseLexerme() {
		// Locks on the interned key string so threads parsing the same key run one at a time. The
		// containsKey check in the constructor is outside this lock, so two threads can both get
		// here, and the later put replaces the earlier entry.
		synchronized (sqlKey.intern()) {
			// Offsets from the scan below must refer to the text with includes already
			// substituted, which is the text cached alongside the nodes.
			this.unparsedSql = parseIncSql(originalUnparsedSql);	// 必须先处理#INC标签
			List<Token> lexerList = parseLexerScan();
			if(!lexerList.isEmpty()) {
				// One bit per token marks tokens already consumed, so tokens taken inside a nested
				// #IF walk are not added again at top level.
				this.bitSet = new BitSet(lexerList.size());
			}
			LEXERME_CACHE.put(sqlKey, Pair.apply(parseLexerme(lexerList), unparsedSql));
		}
	}
	
	/**
	 * 依据Token解析出扫描(Scan)结果
	 */
	private List<Token> parseLexerScan() {
		List<Token> lexerList = new ArrayList<>();
		
		// Text with neither #IF nor #FUNC yields an empty list, which later makes rendering return
		// the cached SQL unchanged. Null results from the scanner are dropped.
		if(unparsedSql.contains("#IF") || unparsedSql.contains("#FUNC")) {
			SqlLexer sqlLexer = new SqlLexer(unparsedSql);
			while(!sqlLexer.isEnd()) {
				Token token = sqlLexer.scan();
				if(token != null) {
					lexerList.add(token);
				}
			}
		}
		
		return lexerList;
	}
	
	/**
	   递归处理#INC标签
	 */
	private String parseIncSql(String incSql) {
		if(!incSql.contains("#INC")) {
			return incSql;
		}
		
		// Only the first #INC token is replaced per pass, and the result is rescanned recursively,
		// because the replacement shifts every later offset; an included text that itself contains
		// #INC is expanded on the next pass. Example: in a 12-character string with a token
		// spanning [2,9) that resolves to 'C', the builder becomes the first 2 characters, 'C',
		// then the last 3.
		StringBuilder sb = new StringBuilder(incSql);
		SqlLexer sqlLexer = new SqlLexer(incSql);
		while(!sqlLexer.isEnd()) {
			Token token = sqlLexer.scan();
			if(token instanceof INCToken) {
				INCToken incToken = (INCToken) token;
				String innerSql = parseInc(incToken);
				sb.replace(incToken.getStartIndex(), incToken.getEndIndex(), innerSql);
				return parseIncSql(sb.toString());
			}
		}
		
		// Reached when the text contains "#INC" but the lexer produces no INCToken; the text is
		// returned unchanged.
		return sb.toString();
	}
	
	private String parseInc(INCToken incToken) {
		// The trimmed token content is the resource path of the included statement.
		return ReadableClasspathSqlResourceManager.getStatement(incToken.getContent().trim());
	}
	
	/**
	 * 解析词法节点
	 */
	private List<ParsedNode> parseLexerme(List<Token> lexerList) {
		List<ParsedNode> nodeList = new ArrayList<>();
		if(lexerList.isEmpty()) {
			return nodeList;
		}
		
		// Tokens whose bit is set were already consumed by a nested block walk. ELSIF, ELSE and
		// END tokens are only consumed inside parseIfElseBlockNode, so only IF, FUNC and INC
		// tokens can start a top-level node.
		for(int i=0; i<lexerList.size(); i++) {
			Token token = lexerList.get(i);
			Class<?> tokenClass = token.getClass();
			
			if(tokenClass == IFToken.class) {
				if(!bitSet.get(i)) {
					nodeList.add(parseIfElseBlockNode((IFToken) token, i, lexerList));
					bitSet.set(i);
				}
			}

			if(tokenClass == FUNCToken.class) {
				if(!bitSet.get(i)) {
					nodeList.add(new FUNCNode((FUNCToken) token));
					bitSet.set(i);
				}
			}
			
			if(tokenClass == INCToken.class) {
				if(!bitSet.get(i)) {
					nodeList.add(new INCNode((INCToken) token));
					bitSet.set(i);
				}
			}
		}
		
		return nodeList;
	}


	/**
		递归处理#IF ... #END块之间的内容
	 */
	private IfElseBlockNode parseIfElseBlockNode(IFToken ifToken, int indexIfToken, List<Token> lexerList) {
		IfElseBlockNode ifElseBlockNode = new IfElseBlockNode();
		IFConditionBlock ifConditionBlock = new IFConditionBlock(ifToken);			//#IF()
		ifConditionBlock.setIfElseBlockNode(ifElseBlockNode);
		ifElseBlockNode.setIfConditionBlock(ifConditionBlock);
		List<ELSIFConditionBlock> elsifConditionBlock = new ArrayList<>();			//[#ELSIF()]
		ifElseBlockNode.setElsifConditionBlock(elsifConditionBlock);
		
		ConditonBlock preConditonBlock = ifConditionBlock;
		
		// preConditonBlock is the branch currently collecting children and is switched by each
		// #ELSIF or #ELSE. A nested #IF recurses and marks its tokens through its matching #END,
		// so this loop skips them afterwards. Example: for tokens IF0 FUNC1 IF2 END3 ELSE4 END5,
		// FUNC1 and the IF2 block become children of the IF branch, END3 is already marked, ELSE4
		// opens the else branch and END5 returns.
		for(int i=indexIfToken+1; i<lexerList.size(); i++) {
			Token token = lexerList.get(i);
			Class<?> tokenClass = token.getClass();
			
			if(tokenClass == IFToken.class && !bitSet.get(i)) {
				preConditonBlock.addParsedNode(parseIfElseBlockNode((IFToken) token, i, lexerList));
				bitSet.set(i);
			} 
			else if(tokenClass == ELSIFToken.class && !bitSet.get(i)){
				ELSIFConditionBlock elsifCondtionBlock = new ELSIFConditionBlock((ELSIFToken) token);
				elsifCondtionBlock.setIfElseBlockNode(ifElseBlockNode);
				elsifConditionBlock.add(elsifCondtionBlock);
				
				bitSet.set(i);
				preConditonBlock = elsifCondtionBlock;
			}
			else if(tokenClass == ELSEToken.class && !bitSet.get(i)) {
				ELSEConditionBlock elseConditionBlock = new ELSEConditionBlock((ELSEToken) token); //#ELSE()
				elseConditionBlock.setIfElseBlockNode(ifElseBlockNode);
				ifElseBlockNode.setElseConditionBlock(elseConditionBlock);
				
				bitSet.set(i);
				preConditonBlock= elseConditionBlock;
			}
			else if(tokenClass == ENDToken.class && !bitSet.get(i)) {
				ENDConditionBlock endConditionBlock = new ENDConditionBlock((ENDToken) token); //#END
				endConditionBlock.setIfElseBlockNode(ifElseBlockNode);
				ifElseBlockNode.setEndConditionBlock(endConditionBlock);
				
				bitSet.set(i);
				return ifElseBlockNode;
			} 
			// 区块中的Token
			else if(tokenClass == FUNCToken.class && !bitSet.get(i)) {
				preConditonBlock.addParsedNode(new FUNCNode((FUNCToken) token));
				bitSet.set(i);
			}
		}
		
		// Reached when no unconsumed #END follows; the block has no end branch, and rendering then
		// throws a RuntimeException.
		return ifElseBlockNode;
	}
	

	/**
	 *   处理传入SQL中的占位符(使用?号作占位符的).
	 * 
	 */
	private Pair parseSqlAndParameters(String sql, Map<String, Object> params) {
		return PlaceholderParser.INSTANCE_DEFAULT.parseSql(sql, params);
	}

	
	/**
	   处理#IF...#END块为SQL, 这里的SQL还是包含?号占位符; 内部本质上是处理#IF...#END块(调用parseNodeList(...))
	 */
	private String parsePlaceholderSql(Map<String, Object> params) {
		Pair cached = LEXERME_CACHE.get(sqlKey);
		@SuppressWarnings("unchecked")
		List<ParsedNode> nodeList = (List<ParsedNode>)cached.getObject(0);
		String sql = (String)cached.getObject(1);
		
		if(nodeList.isEmpty()) {
			return sql; 
		}
		
		// 使用缓存中的SQL内容
		this.unparsedSql = sql;
		// unparsedSql is set to the cached expanded text because node offsets index into it; an
		// instance built while the key was already cached has no other text set.
		return parseNodeList(nodeList, params);
	}
	
	/**
	 * 递归方式处理节点列表
	 */
	private String parseNodeList(List<ParsedNode> nodeList, Map<String, Object> params) {
		// Interleaves literal slices with rendered nodes. Example: nodes at [5,12) and [20,30) in
		// a 40-character string give [0,5), node one, [12,20), node two, then [30,40). Nodes of
		// other classes, such as INCNode, add no text for their own span.
		int size = nodeList.size();
		StringBuilder sb = new StringBuilder();
		ParsedNode first = nodeList.get(0);
		ParsedNode lastParsedNode = nodeList.get(size-1);
		
		// 处理第一个解析节点之前的SQL非解析内容
		sb.append(unparsedSql, 0, first.getStartIndex());
		for(int i=0; i<size; i++) {
			ParsedNode node = nodeList.get(i);
			if(node.getClass() == FUNCNode.class) { //处理#FUNC()
				sb.append(parseFUNCNodeContent((FUNCNode)node, params));
			}
			else if(node.getClass() == IfElseBlockNode.class) { //处理#IF #ELSIF #ELSE #END
				sb.append(parseIfElseBlockNodeContent((IfElseBlockNode)node, params));
			}
			
			int j = i+1;
			if(j < size) {
				ParsedNode nextNode = nodeList.get(j);
				// 截取两个解析节点之内的内容
				sb.append(unparsedSql, node.getEndIndex(), nextNode.getStartIndex());
			}
		}
		
		// 处理最后一个解析节点之后的SQL非解析内容
		sb.append(unparsedSql.substring(lastParsedNode.getEndIndex()));
		return sb.toString();
	}
	
	/**
	 * Same walk as parseNodeList, but bounded to one branch body. startIndex is the end of the
	 * branch's opening token, and endIndex is the start of the next branch token or #END, so only
	 * the children and the literal text inside that branch are copied.
	 */
	private String parseNodeListPart(int startIndex, int endIndex, List<ParsedNode> nodeList, Map<String, Object> params) {
		int size = nodeList.size();
		StringBuilder sb = new StringBuilder();
		ParsedNode first = nodeList.get(0);
		ParsedNode lastParsedNode = nodeList.get(size-1);

		// 处理第一个解析节点之前的SQL非解析内容
		sb.append(unparsedSql, startIndex, first.getStartIndex());
		for(int i=0; i<size; i++) {
			ParsedNode node = nodeList.get(i);
			if(node.getClass() == FUNCNode.class) {
				sb.append(parseFUNCNodeContent((FUNCNode)node, params));
			}
			else if(node.getClass() == IfElseBlockNode.class) {
				sb.append(parseIfElseBlockNodeContent((IfElseBlockNode)node, params));
			}
			
			int j = i+1;
			if(j < size) {
				ParsedNode nextNode = nodeList.get(j);
				// 截取两个解析节点之内的内容
				sb.append(unparsedSql, node.getEndIndex(), nextNode.getStartIndex());
			}
		}
		
		// 处理最后一个解析节点之后的SQL非解析内容
		sb.append(unparsedSql, lastParsedNode.getEndIndex(), endIndex);
		return sb.toString();
	}
	
	private String parseIfElseBlockNodeContent(IfElseBlockNode ifElseBlockNode, Map<String, Object> params) {

		IFConditionBlock ifCondition = ifElseBlockNode.getIfConditionBlock();
		IFToken ifToken = ifCondition.getIfToken();
		List<ELSIFConditionBlock> elsifConditionBlockList = ifElseBlockNode.getElsifConditionBlock();
		ELSEConditionBlock elseConditionBlock = ifElseBlockNode.getElseConditionBlock();
		ENDConditionBlock endConditionBlock = ifElseBlockNode.getEndConditionBlock();
		
		// Without #END the last branch has no end offset.
		if(endConditionBlock == null) {
			throw new RuntimeException("invalid sql"); // SQL格式有问题.
		}
		
		StringBuilder sb = new StringBuilder();
		// Branches are tried in order: #IF, each #ELSIF in source order, then #ELSE. The first
		// match is rendered; if none matches, the whole block contributes an empty string. A
		// branch body runs from its token's end to the next branch token's start and is copied
		// verbatim when it has no child nodes.
		if(matchCondition(ifToken, params)) {
			List<ParsedNode> nodes = ifCondition.getNodes();
			int toIndex = getIfTokenNextIndex(ifElseBlockNode);
			if(nodes != null && !nodes.isEmpty()) {
				sb.append(parseNodeListPart(ifToken.getEndIndex(), toIndex, nodes, params));
			} else {
				sb.append(unparsedSql, ifToken.getEndIndex(), toIndex);
			}
		} else {
			ELSIFConditionBlock elseifConditionBlock = getMatchedELSIFToken(elsifConditionBlockList, params);
			if(elseifConditionBlock != null) {
				ELSIFToken elsifToken = elseifConditionBlock.getElsifToken();
				int toIndex = getElsifTokenNextIndex(ifElseBlockNode, elseifConditionBlock);
				
				List<ParsedNode> nodes = elseifConditionBlock.getNodes();
				if(nodes != null && !nodes.isEmpty()) {
					sb.append(parseNodeListPart(elsifToken.getEndIndex(), toIndex, nodes, params));
				} else {
					sb.append(unparsedSql, elsifToken.getEndIndex(), toIndex);
				}
			} else if(elseConditionBlock != null) {
				ELSEToken elseToken = elseConditionBlock.getElseToken();
				int toIndex = getElseTokenNextIndex(ifElseBlockNode);
				
				List<ParsedNode> nodes = elseConditionBlock.getNodes();
				if(nodes != null && !nodes.isEmpty()) {
					sb.append(parseNodeListPart(elseToken.getEndIndex(), toIndex, nodes, params));
				} else {
					sb.append(unparsedSql, elseToken.getEndIndex(), toIndex);
				}
			} 
		}
		
		return sb.toString();
	}

	private int getElseTokenNextIndex(IfElseBlockNode ifElseBlockNode) {
		return ifElseBlockNode.getEndConditionBlock().getEndToken().getStartIndex();
	}

	/**
	 * Locates the given branch in the list by identity and returns the start of the following
	 * #ELSIF, otherwise the #ELSE, otherwise the #END. Example: for the second of two #ELSIF
	 * branches targetIndex is 2, equal to size, so the #ELSE or #END start is used.
	 */
	private int getElsifTokenNextIndex(IfElseBlockNode ifElseBlockNode, ELSIFConditionBlock elseifConditionBlock) {
		List<ELSIFConditionBlock> elsifConditionBlockList = ifElseBlockNode.getElsifConditionBlock();
		int targetIndex = 0;
		int size = elsifConditionBlockList.size();
		for(int i=0; i<size; i++) {
			if(elsifConditionBlockList.get(i) == elseifConditionBlock) {
				targetIndex = i + 1;
				break;
			}
		}
		
		if(targetIndex < size) {
			return elsifConditionBlockList.get(targetIndex).getElsifToken().getStartIndex();
		}
		
		ELSEConditionBlock elseConditionBlock = ifElseBlockNode.getElseConditionBlock();
		if(elseConditionBlock != null) {
			return elseConditionBlock.getElseToken().getStartIndex();
		}
		
		return ifElseBlockNode.getEndConditionBlock().getEndToken().getStartIndex();
	}

	/**
	 * The #IF body ends where the first #ELSIF starts, otherwise at #ELSE, otherwise at #END.
	 */
	private int getIfTokenNextIndex(IfElseBlockNode ifElseBlockNode) {
		List<ELSIFConditionBlock> elsifConditionBlockList = ifElseBlockNode.getElsifConditionBlock();
		if(!elsifConditionBlockList.isEmpty()) {
			return elsifConditionBlockList.get(0).getElsifToken().getStartIndex();
		}
		
		ELSEConditionBlock elseConditionBlock = ifElseBlockNode.getElseConditionBlock();
		if(elseConditionBlock != null) {
			return elseConditionBlock.getElseToken().getStartIndex();
		}
		
		return ifElseBlockNode.getEndConditionBlock().getEndToken().getStartIndex();
	}

	/**
	 * Returns the first #ELSIF whose condition holds, so later true conditions are ignored; null
	 * sends rendering to #ELSE.
	 */
	private ELSIFConditionBlock getMatchedELSIFToken(List<ELSIFConditionBlock> elsifConditionBlockList, Map<String, Object> params) {
		for(ELSIFConditionBlock elsifConditionBlock : elsifConditionBlockList) {
			if(matchCondition(elsifConditionBlock.getElsifToken(), params)) {
				return elsifConditionBlock;
			}
		}
		
		return null;
	}

	private boolean matchCondition(ELSIFToken elsifToken, Map<String, Object> params) {
		return testCondition(elsifToken.getContent(), params);
	}

	private boolean matchCondition(IFToken ifToken, Map<String, Object> params) {
		return testCondition(ifToken.getContent(), params);
	}

	/**
	 * 测试条件表达式
	 */
	private boolean testCondition(String express, Map<String, Object> params) {
		return SystemConditionParser.testCondition(express, params);
	}
	
	private String parseFUNCNodeContent(FUNCNode funcNode, Map<String, Object> params) {
		FUNCToken funcToken = funcNode.getFuncToken();
		return parseFUNCContent(funcToken.getContent(), params);
	}

	/**
	  分析执行#FUNC()表达式
	 */
	private String parseFUNCContent(String express, Map<String, Object> params) {
		try {
			// The expression result is cast to String and replaces the #FUNC token's span in the
			// output. An exception thrown inside the invoked code is rethrown wrapped in
			// HORMException.
			return (String)Exprs.eval(express, params);
		} catch (InvocationTargetException e) {
			throw new HORMException(e);
		}
	}
}
