package cn.bravelix.horm.proxy.mapper.parse;

/**
 * The kind of a mapper SQL item, named as the element that holds it in the mapper file.
 */
public enum SqlType {
	select, insert, update, delete, execute;
}
