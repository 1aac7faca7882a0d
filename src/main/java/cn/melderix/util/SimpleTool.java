/*
 * True only for a non-null value whose toString is non-empty, so a whitespace-only string still
 * counts as present.
 */
package cn.melderix.util;

public class SimpleTool {

    public static boolean checkNotNull(Object value) {
        return value != null && !value.toString().isEmpty();
    }
}
