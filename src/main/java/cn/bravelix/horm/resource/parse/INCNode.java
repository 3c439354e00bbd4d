/*
 * A parsed #INC node whose span in the template is exactly that of its INCToken, which is fixed at
 * construction.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.INCToken;

/**
 * #INC(path)
 */
final class INCNode implements ParsedNode {

    private final INCToken incToken;

    INCNode(INCToken incToken) {
        this.incToken = incToken;
    }

    @Override
    public int getStartIndex() {
        return incToken.getStartIndex();
    }

    @Override
    public int getEndIndex() {
        return incToken.getEndIndex();
    }
}
