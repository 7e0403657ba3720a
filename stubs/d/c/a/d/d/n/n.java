// Stand-in for Play services' ResultCallback (obfuscated d.c.a.d.d.n.n).
package d.c.a.d.d.n;

public interface n {
    void a(m result);
}
