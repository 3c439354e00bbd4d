/*
 * Package-private FSBuilder implementation that adds no members of its own.
 */
package cn.bravelix.horm.dialect.fs.builder;

class DefaultFSBuilder implements FSBuilder {
}
