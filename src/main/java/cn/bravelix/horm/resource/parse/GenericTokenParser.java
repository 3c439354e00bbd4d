/*
 * Rewrites a raw SQL-like statement in four passes and returns the final SQL with its parameters.
 * First, #IF blocks are resolved by IfEndBlockParserImpl. Next, ${name} fragments are replaced
 * with the handler's values. Then FunctionParser rewrites functions, and PlaceholderParser splits
 * out placeholders. One TokenHandler serves every pass, and the last pass reads that handler's
 * parameter map.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.func.FunctionParser;
import cn.bravelix.horm.resource.lexer.IfEndBlockParser;
import cn.bravelix.horm.resource.lexer.IfEndBlockParserImpl;
import cn.bravelix.horm.resource.lexer.IfEndMatcher;
import cn.bravelix.horm.resource.lexer.IfEndMatcherImpl;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.Tuple;

/**
 * 通用的标记解析器
 */
public class GenericTokenParser {
    /** 动态片段标记开始/结束，如：${param} */
    private static final String TOKEN_DY_BEGIN = "${";
    /**
     * The first "}" after "${" closes the fragment.
     */
    private static final String TOKEN_DY_END = "}";

    /**
     * Only blocks whose text starts with "#IF[" are accepted.
     */
    private static final String TOKEN_IF_BEGIN = "#IF";

    /** 标记实际处理器 */
    private TokenHandler handler;

    /**
     * 构造器
     * 
     * @param handler 标记实际处理器
     */
    public GenericTokenParser(TokenHandler handler) {
        this.handler = handler;
    }

    /**
     * Each CR, LF and tab becomes one space, one for one, so "a\r\nb" gives "a  b"; runs of spaces
     * are not collapsed.
     */
    protected String formatPreStatement(String preSt) {
        return preSt.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
    }

    /**
     * With format false, line breaks and tabs reach the #IF pass untouched.
     */
    public Pair parse(String preSt, boolean format) {
        String formattedSt = format ? formatPreStatement(preSt) : preSt;
        // 首先处理动态条件SQL如#IF
        String ifParsedSt = parseIfDynamicSql(formattedSt);
        // 动态片段SQL处理，来自参数
        String partParsedSt = parseDynamicPartSql(ifParsedSt);
        // 处理特殊函数，比如concat(concat('%',? )),'%'))
        String st = parseFunctions(partParsedSt);
        // 处理占位符
        return parseSqlAndParameters(st);
    }

    private Pair parseSqlAndParameters(String st) {
        return PlaceholderParser.INSTANCE_DEFAULT.parseSql(st, handler.getParameterMap());
    }

    /**
     * Always formats whitespace first; the Pair result is returned as a Tuple.
     */
    public Tuple parse(String preSt) {
        return parse(preSt, true);
    }

    protected String parseFunctions(String st) {
        return new FunctionParser(handler).parse(st);
    }

    protected String parseIfDynamicSql(String st) {
        StringBuilder sb = new StringBuilder();
        parseDynamicSqlNext(st, sb);
        return sb.toString();
    }

    protected String parseDynamicPartSql(String st) {
        StringBuilder sb = new StringBuilder();
        parseDynamicPartSqlNext(st, sb);
        return sb.toString();
    }

    private void parseDynamicPartSqlNext(String st, StringBuilder sb) {
        if (st == null) {
            throw new HORMException("statment is null");
        }
        // Each call handles the first "${" and recurses on the rest. For example, "a=${x} or ${y}"
        // with x giving 5 and y giving null yields "a=5 or ".
        int is = st.indexOf(TOKEN_DY_BEGIN);
        if (is == -1) {
            sb.append(st);
            return;
        } else {
            String rest = st.substring(is);
            int endOffset = rest.indexOf(TOKEN_DY_END);
            // endOffset is relative to rest, so adding is gives the absolute index of the closing
            // "}".
            int ie = endOffset + is;
            if (endOffset == -1) {
                throw new HORMException("illegal statement");
            } else {
                String split = st.substring(is + TOKEN_DY_BEGIN.length(), ie);
                String dynamicSql = null;
                Object dynamicObject = handler.handle(split);
                if (dynamicObject != null) {
                    dynamicSql = dynamicObject.toString();
                }
                // A null value from the handler inserts nothing rather than "null".
                String before = st.substring(0, is) + (dynamicSql == null ? "" : dynamicSql);
                sb.append(before);
                String after = st.substring(ie + TOKEN_DY_END.length());
                parseDynamicPartSqlNext(after, sb);
            }
        }
    }

    /**
     * Recurses once per top-level #IF block, appending the text around each block.
     */
    private void parseDynamicSqlNext(String st, StringBuilder sb) {
        if (st == null) {
            throw new HORMException("statment is null");
        }
        int is = st.indexOf(TOKEN_IF_BEGIN);
        if (is == -1) {
            // The trimmed remainder is followed by one space, so the result always ends with a
            // space.
            sb.append(st.trim()).append(" ");
            return;
        } else {
            String left = st.substring(is);
            String split = findMatchIfEnd(left);
            if (split == null) {
                throw new HORMException("#IF without matching #END");
            }
            // split runs from #IF through its matching #END, so its length marks where the block
            // ends in st.
            int ie = is + split.length();
            boolean startsWithIf = split.startsWith("#IF[");
            if (!startsWithIf) {
                throw new HORMException("illegal condition statement");
            }
            String before = st.substring(0, is);
            // Text before the block is trimmed and joined with a single space, which normalizes
            // the whitespace around blocks.
            sb.append(before.trim()).append(" ");

            IfEndBlockParser blockParser = new IfEndBlockParserImpl(handler);
            sb.append(blockParser.parse(split));
            String after = st.substring(ie);
            parseDynamicSqlNext(after, sb);
        }
    }

    private String findMatchIfEnd(String left) {
        IfEndMatcher matcher = new IfEndMatcherImpl();
        return matcher.findMatchIfEnd(left);
    }
}
