/*
 * Keyword and bracket constants shared by the if-end scanners.
 */
package cn.bravelix.horm.resource.lexer;

public interface Tags {

	String KW_IF = "#IF";
	String KW_ELSIF = "#ELSIF";
	String KW_ELSE = "#ELSE";
	String KW_END = "#END";
	String KW_FUNC = "#FUNC";
	String TOKEN_CON_BEGIN = "[";
	String TOKEN_CON_END = "]";
	char TOKEN_CON_END_CHAR = ']';
    String VAR_PREFIX = "#{";
	
    /**
     * True when kw is a prefix of any keyword or '#{', so a scanner keeps collecting; '#', '#EL'
     * and '#{' pass, while '#X' fails.
     */
    public static boolean isSeeminglyKeyworld (String kw) {
    	if ((KW_IF.startsWith(kw))
    			|| KW_ELSIF.startsWith(kw)
	    		|| KW_ELSE.startsWith(kw)
	    		|| KW_END.startsWith(kw)
	    		|| KW_FUNC.startsWith(kw)
	    		|| VAR_PREFIX.startsWith(kw)
	    		){
    		return true;
		}
    	return false;
    }
}
