package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.ELSEToken;

/**
 * #ELSE
 */
final class ELSEConditionBlock extends ConditonBlock {

    private final ELSEToken token;

    ELSEConditionBlock(ELSEToken token) {
        this.token = token;
    }

    ELSEToken getElseToken() {
        return token;
    }
}
