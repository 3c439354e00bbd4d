/*
 * Wraps the ENDToken that closes an #IF chain; IfElseBlockNode takes its end index from this
 * token.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.ENDToken;

/**
 * #END
 */
final class ENDConditionBlock extends ConditonBlock {

    private final ENDToken token;

    ENDConditionBlock(ENDToken token) {
        this.token = token;
    }

    ENDToken getEndToken() {
        return token;
    }
}
