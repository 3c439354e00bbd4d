package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns named bind markers into ? and gives the SQL with the values in marker order:
 * Pair(String sql, Object[] args). A name without a value binds null.
 */
public final class PlaceholderParser {

    /** #{name}, in system templates */
    public static final PlaceholderParser INSTANCE_DEFAULT = new PlaceholderParser("#{");

    /** ?{name}, in Aviator scripts, where Aviator itself fills in #{..} inside strings */
    public static final PlaceholderParser INSTANCE_QM = new PlaceholderParser("?{");

    private static final String CLOSE_TOKEN = "}";

    private final String openToken;

    private PlaceholderParser(String openToken) {
        this.openToken = openToken;
    }

    public Pair parseSql(String sql, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int open;
        while ((open = sql.indexOf(openToken, from)) >= 0) {
            int close = sql.indexOf(CLOSE_TOKEN, open + openToken.length());
            if (close < 0) {
                throw new HORMException("not found close symbol } of " + openToken + " in: " + sql);
            }
            String name = sql.substring(open + openToken.length(), close).trim();
            args.add(params == null ? null : params.get(name));
            sb.append(sql, from, open).append('?');
            from = close + CLOSE_TOKEN.length();
        }
        sb.append(sql, from, sql.length());
        return Pair.apply(sb.toString(), args.toArray());
    }
}
