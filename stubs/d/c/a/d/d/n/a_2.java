// Stand-in for Play services' Api (obfuscated d.c.a.d.d.n.a_2): builds its client from the options and names their implied scopes (a.a).
package d.c.a.d.d.n;

import java.util.List;

public final class a_2 {
    public interface ClientBuilder {
        List a(Object options);

        Object build(Object options);
    }

    public static final class Key<C> {
    }

    public final ClientBuilder a;
    public final Key<?> key;

    public a_2(ClientBuilder builder, Key<?> key) {
        this.a = builder;
        this.key = key;
    }
}
