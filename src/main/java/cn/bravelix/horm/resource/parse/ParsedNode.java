package cn.bravelix.horm.resource.parse;

/**
 * A parsed part of a template: where it starts (its '#') and where it ends (exclusive).
 */
interface ParsedNode {

    int getStartIndex();

    int getEndIndex();
}
