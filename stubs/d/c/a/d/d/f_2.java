// Stand-in for Play services' version constant (obfuscated d.c.a.d.d.f_2): the Play services version the app needs.
package d.c.a.d.d;

public final class f_2 {
    public static final int a = 12451000;
}
