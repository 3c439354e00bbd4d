/*
 * Holds a varargs array and hands its values back by zero-based index. get and getObject do the
 * same lookup, and a null array becomes an empty tuple of size 0.
 */
package cn.bravelix.horm.util;

import java.util.Arrays;

/**
 * An immutable group of values, read back by position.
 */
public class Tuple {

    private final Object[] values;

    protected Tuple(Object... values) {
        this.values = values == null ? new Object[0] : values;
    }

    public static Tuple apply(Object... values) {
        return new Tuple(values);
    }

    public Object getObject(int index) {
        // An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    public Object get(int index) {
        return getObject(index);
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(values);
    }
}
