/*
 * Replaces each ${name} in one left-to-right pass and copies the text between markers unchanged;
 * names are trimmed before lookup, and a null params map acts like an empty one.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.exception.HORMException;

import java.util.Map;

/**
 * Puts the values of ${name} into the SQL text as they are (not escaped); a name without a value
 * gives "".
 */
public final class OriginalContentPlaceholderParser {

    public static final OriginalContentPlaceholderParser INSTANCE = new OriginalContentPlaceholderParser();

    private static final String OPEN_TOKEN = "${";
    private static final String CLOSE_TOKEN = "}";

    private OriginalContentPlaceholderParser() {
    }

    public String parseSql(String sql, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int open;
        while ((open = sql.indexOf(OPEN_TOKEN, from)) >= 0) {
            // The search for } starts after the opening token, so in "${a}" it finds the brace at
            // index 3; a missing brace fails the whole call.
            int close = sql.indexOf(CLOSE_TOKEN, open + OPEN_TOKEN.length());
            if (close < 0) {
                throw new HORMException("not found close symbol } of ${ in: " + sql);
            }
            Object value = params == null ? null : params.get(sql.substring(open + OPEN_TOKEN.length(), close).trim());
            sb.append(sql, from, open).append(value == null ? "" : value);
            // Scanning resumes after the brace, so text that came from a substituted value is
            // never scanned again.
            from = close + CLOSE_TOKEN.length();
        }
        // Appends the tail after the last marker, or the whole sql when it has no marker.
        sb.append(sql, from, sql.length());
        return sb.toString();
    }
}
