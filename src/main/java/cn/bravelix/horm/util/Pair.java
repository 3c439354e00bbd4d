/*
 * Two-element tuple created only through the factories, with named access to its two positions.
 */
package cn.bravelix.horm.util;

/**
 * A tuple of two values.
 */
public class Pair extends Tuple {

    private Pair(Object first, Object second) {
        super(first, second);
    }

    public static Pair apply(Object first, Object second) {
        return new Pair(first, second);
    }

    public static Pair of(Object first, Object second) {
        return new Pair(first, second);
    }

    /**
     * Both getters return untyped Objects, so callers cast, for example to String for the SQL half
     * of a parser result.
     */
    public Object getFirst() {
        return getObject(0);
    }

    public Object getSecond() {
        return getObject(1);
    }
}
