/*
 * A parsed #FUNC node that keeps its FUNCToken and uses that token's start and end indexes as its
 * own span in the template.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.FUNCToken;

/**
 * #FUNC(java expression)
 */
final class FUNCNode implements ParsedNode {

    private final FUNCToken funcToken;

    FUNCNode(FUNCToken funcToken) {
        this.funcToken = funcToken;
    }

    FUNCToken getFuncToken() {
        return funcToken;
    }

    /**
     * Both indexes come from the token, so the node covers exactly the token's text.
     */
    @Override
    public int getStartIndex() {
        return funcToken.getStartIndex();
    }

    @Override
    public int getEndIndex() {
        return funcToken.getEndIndex();
    }
}
