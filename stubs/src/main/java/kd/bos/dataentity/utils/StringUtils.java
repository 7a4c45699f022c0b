// Stand-in for the Kingdee platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] array, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            s.append(i > 0 ? separator : "").append(array[i] == null ? "" : array[i]);
        }
        return s.toString();
    }
}
