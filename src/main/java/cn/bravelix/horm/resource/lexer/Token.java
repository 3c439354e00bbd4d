package cn.bravelix.horm.resource.lexer;

/**
 * A tag found in a template: where it starts (its '#'), where it ends (exclusive) and the text
 * between its brackets.
 */
public abstract class Token {

    private final int startIndex;
    private final int endIndex;
    private final String content;

    protected Token(int startIndex, int endIndex, String content) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.content = content;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getContent() {
        return content;
    }
}
