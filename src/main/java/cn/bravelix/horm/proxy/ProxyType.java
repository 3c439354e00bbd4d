/*
 * Tags a proxy as built for command or for mapper use.
 */
package cn.bravelix.horm.proxy;

public enum ProxyType {
	command,mapper;
}
