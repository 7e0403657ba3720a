// Stand-in for Play services' GoogleSignInApi (obfuscated d.c.a.d.b.a.d.a_2); its calls live in d.d.h_2.
package d.c.a.d.b.a.d;

public final class a_2 {
}
