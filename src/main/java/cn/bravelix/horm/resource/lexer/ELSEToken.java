package cn.bravelix.horm.resource.lexer;

/**
 * #ELSE
 */
public final class ELSEToken extends Token {

    public ELSEToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
