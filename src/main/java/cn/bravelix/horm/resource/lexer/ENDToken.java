package cn.bravelix.horm.resource.lexer;

/**
 * #END
 */
public final class ENDToken extends Token {

    public ENDToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
