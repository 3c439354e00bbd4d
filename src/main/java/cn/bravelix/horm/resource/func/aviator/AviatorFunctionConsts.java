/*
 * Holds the shared values the foreach functions pass along: the default open, separator and close
 * symbols, and the quote or empty sixth argument. The private constructor blocks instantiation.
 */
package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

public abstract class AviatorFunctionConsts {

    private AviatorFunctionConsts() {
    }


    static final String SINGLE_QUOTES = "'";
    static final String EMPTY_STR = "";

    static final AviatorString EMPTY = new AviatorString(EMPTY_STR);

    static final AviatorObject OPEN_SYMBOL = new AviatorString("(");
    static final AviatorObject SPLIT_SYMBOL = new AviatorString(",");
    static final AviatorObject CLOSE_SYMBOL = new AviatorString(")");

    static final AviatorObject QUOTE_SYMBOL = new AviatorString(SINGLE_QUOTES);

}
