/*
 * Marker subtype of Node; the parser holds each branch's successor node as one.
 */
package cn.bravelix.horm.resource.lexer;

interface FollowNode extends Node{

}
