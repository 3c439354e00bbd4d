package cn.bravelix.horm.resource.lexer;

/**
 * #IF(condition)
 */
public final class IFToken extends Token {

    public IFToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
