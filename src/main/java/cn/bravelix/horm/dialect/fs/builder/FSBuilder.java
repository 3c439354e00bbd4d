package cn.bravelix.horm.dialect.fs.builder;

/**
 * The builder of fluent statements; FS.of and PlainFS.of create them, so it declares nothing yet.
 */
public interface FSBuilder {
}
