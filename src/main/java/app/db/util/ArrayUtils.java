package app.db.util;

/**
 * Helpers for the argument arrays handed to SQL queries.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** Each value's text form, null staying null. */
    public static String[] toStringArray(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? null : values[i].toString();
        }
        return result;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    public static String[] toArgs(String[] values) {
        return values;
    }

    @SafeVarargs
    public static <T> T[] asArray(T... values) {
        return values;
    }
}
