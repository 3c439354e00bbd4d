/*
 * Wraps the ELSIFToken of one #ELSIF branch as a ConditonBlock; the token is set once at
 * construction and only read back.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.resource.lexer.ELSIFToken;

/**
 * #ELSIF(condition)
 */
final class ELSIFConditionBlock extends ConditonBlock {

    private final ELSIFToken token;

    ELSIFConditionBlock(ELSIFToken token) {
        this.token = token;
    }

    ELSIFToken getElsifToken() {
        return token;
    }
}
