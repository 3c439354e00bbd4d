/*
 * Null-tolerant string checks: blank also counts text of only white space, while empty does not.
 */
package cn.bravelix.horm.util;

public final class StrKit {

    private StrKit() {
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isBlank(String str) {
        // trim() drops characters up to U+0020 from both ends, so a string of tabs and spaces
        // counts as blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
