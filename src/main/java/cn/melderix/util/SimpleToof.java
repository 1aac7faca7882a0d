package cn.melderix.util;

public class SimpleToof {

    public static boolean checkNotNull(Object value) {
        return value != null && !value.toString().isEmpty();
    }
}
