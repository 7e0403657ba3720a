// Stand-in for Play services' Preconditions (obfuscated d.c.a.d.d.o.u).
package d.c.a.d.d.o;

public final class u {
    public static String n(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return value;
    }

    public static void i(boolean expression, Object message) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(message));
    }

    public static <T> T r(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    public static <T> T q(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }
}
