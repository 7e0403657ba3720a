// Stand-in for Play services' Result (obfuscated d.c.a.d.d.n.m).
package d.c.a.d.d.n;

public interface m {
}
