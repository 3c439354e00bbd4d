package cn.bravelix.horm.resource.lexer;

/**
 * #INC(class-path of another SQL file)
 */
public final class INCToken extends Token {

    public INCToken(int startIndex, int endIndex, String content) {
        super(startIndex, endIndex, content);
    }
}
