package cn.bravelix.horm.resource.lexer;

/**
 * #FUNC(java expression)
 */
public final class FUNCToken extends Token {

    public FUNCToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
