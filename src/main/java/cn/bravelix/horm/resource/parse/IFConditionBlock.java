/*
 * Wraps the IFToken that opens an #IF chain; IfElseBlockNode takes its start index from this
 * token.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.IFToken;

/**
 * #IF(condition)
 */
final class IFConditionBlock extends ConditonBlock {

    private final IFToken token;

    IFConditionBlock(IFToken token) {
        this.token = token;
    }

    IFToken getIfToken() {
        return token;
    }
}
