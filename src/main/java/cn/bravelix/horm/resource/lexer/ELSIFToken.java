package cn.bravelix.horm.resource.lexer;

/**
 * #ELSIF(condition)
 */
public final class ELSIFToken extends Token {

    public ELSIFToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
